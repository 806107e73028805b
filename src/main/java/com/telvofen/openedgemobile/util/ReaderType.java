/*
 * Lists the card reader kinds, each with a display name and a connection type; fromName maps a
 * display name back to its constant.
 */
package com.telvofen.openedgemobile.util;

public enum ReaderType {

    NONE("None", "UNKNOWN"),
    BULLET("BULLET", "BLUETOOTH"),
    UDYNAMO("UDYNAMO", "AUDIO"),
    SHUTTLE("SHUTTLE", "AUDIO"),
    ANYWHERE_COMMERCE("ANYWHERE_COMMERCE", "BLUETOOTH");

    private String name;
    private String connectionType;

    ReaderType(String name, String connectionType) {
        this.name = name;
        this.connectionType = connectionType;
    }

    /**
     * The match is exact and case-sensitive against toString. For example, "UDYNAMO" returns
     * UDYNAMO, while "udynamo", null or an unknown name all fall through to NONE.
     */
    public static ReaderType fromName(String name) {
        for (ReaderType e : values()) {
            if (e.toString().equals(name)) {
                return e;
            }
        }
        return NONE;
    }

    @Override
    public String toString() {
        return name;
    }
}
