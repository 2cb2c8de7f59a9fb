/*
 * Stores SessionData under random 32-character ids and hands each id back. Callers then look the
 * data up by id, read its type from the "$TYPE" value, or remove it. Expiry is lazy: data with a
 * TTL is deleted only when a later setSessionData or getSessionData runs removeExpired. Every
 * public method locks the manager, so the two maps change together.
 */
package uz.yt.capi.spi.plugin.manager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import uz.yt.capi.spi.plugin.dto.SessionData;

/**
 * Хранит данные плагинов (ключи, сертификаты, хранилища, файлы) под идентификаторами,
 * которые возвращаются клиенту и передаются им в последующих вызовах.
 * Данные со значением "$$TTL_MINUTES" (Integer) удаляются через указанное число минут.
 */
public class SessionManager {

    public enum Type {
        CERTIFICATE_AND_PRIVATE_KEY,
        YTKS_KEY_STORE,
        PFX_KEY_STORE,
        TOKEN_KEY_STORE,
        KEY_PAIR,
        TRUST_STORE,
        CRL,
        FILE
    }

    private static final String TYPE = "$TYPE";
    private static final String TTL_MINUTES = "$$TTL_MINUTES";

    private final Map<String, SessionData> sessions = new HashMap<>();
    private final Map<String, Long> expiresAt = new HashMap<>();

    public synchronized String setSessionData(SessionData data) {
        removeExpired();
        // A random UUID with its four hyphens removed leaves 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, data);
        // The TTL is read only here, so changing it in the data later does not move the expiry. A
        // value that is not a Number fails the cast with ClassCastException, after the data has
        // already been stored.
        Object ttl = data.get(TTL_MINUTES);
        if (ttl != null) {
            // Minutes are turned into milliseconds: a TTL of 5 expires 300000 ms after now. Data
            // without a TTL never expires.
            expiresAt.put(id, System.currentTimeMillis() + ((Number) ttl).longValue() * 60000L);
        }
        return id;
    }

    public synchronized SessionData getSessionData(String id) {
        removeExpired();
        return sessions.get(id);
    }

    public synchronized Type getSessionDataType(String id) {
        SessionData data = getSessionData(id);
        if (data == null) {
            return null;
        }
        // A missing "$TYPE" value makes valueOf throw NullPointerException, and a name that is not
        // in Type makes it throw IllegalArgumentException.
        return Type.valueOf((String) data.get(TYPE));
    }

    public synchronized void unsetSessionData(String id) {
        sessions.remove(id);
        expiresAt.remove(id);
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = expiresAt.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // An entry whose time equals now already counts as expired.
            if (entry.getValue() <= now) {
                sessions.remove(entry.getKey());
                it.remove();
            }
        }
    }
}
