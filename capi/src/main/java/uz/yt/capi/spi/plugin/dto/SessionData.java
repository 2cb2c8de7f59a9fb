/*
 * Every method locks the instance, so the underlying HashMap is never used by two threads at once.
 */
package uz.yt.capi.spi.plugin.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Значения, которые плагин хранит в менеджере сессий под идентификатором.
 */
public class SessionData {

    /**
     * Null values are allowed, so get returns null both for a missing key and for a stored null;
     * containsKey tells the two apart.
     */
    private final Map<String, Object> values = new HashMap<>();

    public synchronized Object put(String key, Object value) {
        return values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized Object remove(String key) {
        return values.remove(key);
    }
}
