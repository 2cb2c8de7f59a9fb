/*
 * Maps the numeric PIN type codes 0 to 2 to a display description and the matching token service
 * PIN type. fromType finds a constant by scanning all of them for a matching code.
 */
package uz.yt.capi.plugin.ftjc.dto;

import uz.yt.token.service.Service;

public enum PinTypeDesc {
    INIT_PIN(0, "ПИН код Инициализации", Service.PinType.INIT_PIN),
    USER_PIN(1, "Пользовательский ПИН код", Service.PinType.USER_PIN),
    RESET_PIN(2, "ПИН код для сброса", Service.PinType.RESET_PIN);

    private int type;
    private String desc;
    private Service.PinType pinType;

    PinTypeDesc(int type, String desc, Service.PinType pinType) {
        this.type = type;
        this.desc = desc;
        this.pinType = pinType;
    }

    /**
     * Returns null for any code outside 0 to 2, so callers must check the result. For example,
     * fromType(1) gives USER_PIN and fromType(5) gives null.
     */
    public static PinTypeDesc fromType(int type) {
        PinTypeDesc result = null;
        for (PinTypeDesc p : PinTypeDesc.values()) {
            if (p.type == type) {
                result = p;
                break;
            }
        }
        return result;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public Service.PinType getPinType() {
        return pinType;
    }
}
