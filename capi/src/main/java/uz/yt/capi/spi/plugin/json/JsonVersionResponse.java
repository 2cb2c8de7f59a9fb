/*
 * Version answer with major and minor as strings; success is set to true by the superclass
 * constructor.
 */
package uz.yt.capi.spi.plugin.json;

/**
 * Версия программы: {"success":true,"major":"3","minor":"37"}
 */
public class JsonVersionResponse extends JsonSuccessfulResponse {

    private final String major;
    private final String minor;

    public JsonVersionResponse(String major, String minor) {
        this.major = major;
        this.minor = minor;
    }
}
