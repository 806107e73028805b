package com.telvofen.openedgemobile.emv.transaction;

/**
 * Converts a boolean to the text TRUE or FALSE.
 */
public final class BooleanText {

    /**
     * Produces the same text as the YesNo constant names.
     */
    public static String booleanText(boolean value) {
        String text;

        if (value) {
            text = "TRUE";
        }
        else {
            text = "FALSE";
        }

        return text;
    }

}
