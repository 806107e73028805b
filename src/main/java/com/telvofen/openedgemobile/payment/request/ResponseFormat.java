package com.telvofen.openedgemobile.payment.request;

/**
 * Enum used for the Payment Request to set variable for CLIENT_RESPONSEFORMAT
 * */
public enum ResponseFormat {
    UNKNOWN(-1, "UNKNOWN"),
    ITEMIZED(0, "ITEMIZED"),
    XML(1, "XML");

     public final String toString() {
        return  label;
    }

    int code;
    private String label;

    /**
     * @param code int code for the ResponseFormat Enum
     * @param label String label returned when toString is called
     */
    ResponseFormat(int code, String label) {
        this.code = code;
        this.label = label;
    }

    /**
     * @param code int value of the Enum
     */
    public static  ResponseFormat fromCode(int code) {
        for (ResponseFormat responseFormat : values()) {
            if (code == responseFormat.code) {
                return responseFormat;
            }
        }
        return UNKNOWN;
    }

    /**
     * @param name Name of the Enum
     */
    public static  ResponseFormat fromName(String name) {
        for (ResponseFormat responseFormat : values()) {
            if (name.contentEquals(responseFormat.toString())) {
                return responseFormat;
            }
        }
        return UNKNOWN;
    }
}
