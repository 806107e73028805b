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
        String shortDate;

        if (mmddyyyy == null) {
            shortDate = "";
        }
        else if (mmddyyyy.length() > 6) {
            try {
                DateFormat simpleDateFormat = new SimpleDateFormat("MMddyy");
                shortDate = simpleDateFormat.format(new SimpleDateFormat("MMddyyyy").parse(mmddyyyy));
            }
            catch (Exception e) {
                shortDate = mmddyyyy.substring(0, 6);
            }
        }
        else {
            shortDate = mmddyyyy;
        }

        return shortDate;
    }

    /**
     * Null gives an empty string. Longer names keep only their first 17 characters.
     */
    public static String truncateName(String value) {
        String name;

        if (value == null) {
            name = "";
        }
        else if (value.length() > 17) {
            name = value.substring(0, 17);
        }
        else {
            name = value;
        }

        return name;
    }

    /**
     * Null or unparsable text gives "0.00". Anything else is printed with two decimals and a dot,
     * whatever the device's locale, for example "5" becomes "5.00".
     */
    public static String formatAmount(String amountText) {
        String amount = "0.00";

        try {
            amount = (amountText != null) ? String.format(Locale.US, "%.2f", Double.parseDouble(amountText)) : "0.00";
        }
        catch (NumberFormatException e) {
            amount = "0.00";
        }

        return amount;
    }

}
