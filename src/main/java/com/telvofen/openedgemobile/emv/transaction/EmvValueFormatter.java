package com.telvofen.openedgemobile.emv.transaction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Methods for formatting EMV data.
 */
public final class EmvValueFormatter {

    /**
     * Null gives an empty string, and input of six characters or fewer is returned unchanged.
     * Longer input is read as MMddyyyy and written as MMddyy ("12252015" gives "122515"); input
     * that does not parse is cut to its first six characters.
     */
    public static String formatDate(String mmddyyyy) {
        String d;

        if (mmddyyyy == null) {
            d = "";
        }
        else if (mmddyyyy.length() > 6) {
            try {
                DateFormat simpleDateFormat = new SimpleDateFormat("MMddyy");
                d = simpleDateFormat.format(new SimpleDateFormat("MMddyyyy").parse(mmddyyyy));
            }
            catch (Exception e) {
                d = mmddyyyy.substring(0, 6);
            }
        }
        else {
            d = mmddyyyy;
        }

        return d;
    }

    /**
     * Null gives an empty string. Longer names keep only their first 17 characters.
     */
    public static String truncateName(String value) {
        String s;

        if (value == null) {
            s = "";
        }
        else if (value.length() > 17) {
            s = value.substring(0, 17);
        }
        else {
            s = value;
        }

        return s;
    }

    /**
     * Null or unparsable text gives "0.00". Anything else is printed with two decimals and a dot,
     * whatever the device's locale, for example "5" becomes "5.00".
     */
    public static String formatAmount(String amountText) {
        String s = "0.00";

        try {
            s = (amountText != null) ? String.format(Locale.US, "%.2f", Double.parseDouble(amountText)) : "0.00";
        }
        catch (NumberFormatException e) {
            s = "0.00";
        }

        return s;
    }

}
