/*
 * Enumerates modes, each storing a display string equal to its constant name; toString returns
 * that stored string.
 */
package com.telvofen.openedgemobile.util;

/**
 * toString returns the plain name, for example "QA", which is shown in the processing title.
 */
public enum ServerMode {
    NONE("NONE"),
    DEV("DEV"),
    CERT("CERT"),
    G2("G2"),
    QA("QA"),
    TEST("TEST"),
    PROD("PROD");

    private String name;

    ServerMode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
