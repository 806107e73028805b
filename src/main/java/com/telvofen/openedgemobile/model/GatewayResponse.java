/*
 * Holds a gateway reply as string values keyed by field name in a ContentValues map, which callers
 * read and write through getValue and setValue using the key constants. A new instance starts with
 * every listed field name set to "N/A", while an instance rebuilt from a Parcel carries exactly
 * the map that was written. CardBrand maps a brand name string to a display name and a logo
 * resource.
 */
package com.telvofen.openedgemobile.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.telvofen.openedgemobile.R;

public final class GatewayResponse implements Parcelable {
    /**
     * Ordered list of field names; each key constant below takes its name by index here, so
     * inserting or reordering entries shifts which name a constant holds. Example: index 1 gives
     * TransactionID for transactionIdKey.
     */
    public static final String[] fieldNames = {
            "TrackingID", "TransactionID", "BatchNum", "BatchAmount", "BatchCount",
            "CCSalesAmount", "CCReturnsAmount", "CCSalesCount", "CCReturnsCount",
            "DCSalesCount", "DCReturnsCount", "APPROVE_CODE", "CARD_DETAIL", "AMOUNT",
            "INVOICE", "RESPONSE_DESCRIPTION", "CUSTOMER_NAME", "PHONE", "BILLING_ADDRESS",
            "CITY", "POSTAL_CODE", "EMAIL_ADDRESS", "AVS_RESPONSE", "CVV2_RESPONSE",
            "RESPONSE_CODE", "DATE", "TIME", "CARD_BRAND", "CARD_TYPE", "ACCOUNT_NUMBER",
            "EXPIRATION_DATE", "TRANSACTION_TYPE", "STATE", "USER_ID"
    };

    public static final String transactionIdKey = fieldNames[1];
    public static final String batchNumKey = fieldNames[2];
    public static final String approveCodeKey = fieldNames[11];
    public static final String cardDetailKey = fieldNames[12];
    public static final String amountKey = fieldNames[13];
    public static final String invoiceKey = fieldNames[14];
    public static final String responseDescriptionKey = fieldNames[15];
    public static final String customerNameKey = fieldNames[16];
    public static final String phoneKey = fieldNames[17];
    public static final String billingAddressKey = fieldNames[18];
    public static final String cityKey = fieldNames[19];
    public static final String postalCodeKey = fieldNames[20];
    public static final String emailAddressKey = fieldNames[21];
    public static final String avsResponseKey = fieldNames[22];
    public static final String cvv2ResponseKey = fieldNames[23];
    public static final String responseCodeKey = fieldNames[24];
    public static String dateKey = fieldNames[25];
    public static final String timeKey = fieldNames[26];
    public static final String cardBrandKey = fieldNames[27];
    public static final String cardTypeKey = fieldNames[28];
    public static final String accountNumberKey = fieldNames[29];
    public static final String expirationDateKey = fieldNames[30];
    public static final String transactionTypeKey = fieldNames[31];
    public static final String stateKey = fieldNames[32];
    public static final String userIdKey = fieldNames[33];

    /**
     * Created lazily by setValue; stays null until the first put, or when a Parcel held no map.
     */
    protected ContentValues values = null;


    /**
     * Returns null when no map exists or the key is absent, otherwise the stored value as text.
     */
    public String getValue(String fieldName) {
        String result = null;
        if (null != values) {
            result = values.getAsString(fieldName);
        }
        return result;
    }


    public void setValue(String fieldName, String fieldValue) {
        if (null == values) {
            values = new ContentValues();
        }
        values.put(fieldName, fieldValue);
    }

    /**
     * Seeds every name in fieldNames with N/A, so a reply missing a field reads as that
     * placeholder rather than null.
     */
    public GatewayResponse() {
        for (String key : fieldNames) {
            setValue(key, "N/A");
        }
    }

    /**
     * Reads back the single ContentValues written by writeToParcel, using this class's loader to
     * resolve it.
     */
    public GatewayResponse(Parcel source) {
        ClassLoader classLoader = getClass().getClassLoader();
        values = source.readParcelable(classLoader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(values, flags);
    }

    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new GatewayResponse(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new GatewayResponse[size];
        }
    };

    public enum CardBrand {
        VISA("Visa", R.drawable.logo_visa),
        MASTERCARD("MasterCard", R.drawable.logo_mc),
        DISCOVER("Discover", R.drawable.logo_discover),
        JCB("JCB", R.drawable.logo_jcb),
        DINERS("Diners", R.drawable.logo_diners),
        DINERS_CLUB("DinersClub", R.drawable.logo_diners),
        PAYPAL("Paypal", R.drawable.logo_paypal),
        AMERICAN_EXPRESS("American Express", R.drawable.logo_amex),
        AMEX("Amex", R.drawable.logo_amex),
        UNKNOWN("Unknown", R.mipmap.openedgemobile_logo);

        public int logoResId;
        private String displayName;

        private CardBrand(String displayName, int logoResId) {
            this.displayName = displayName;
            this.logoResId = logoResId;
        }

        /**
         * Linear, case-insensitive match against each brand's display name in declaration order; a
         * null or unmatched name yields UNKNOWN. Example: "amex" matches AMEX, not
         * AMERICAN_EXPRESS, though both use the same logo.
         */
        public static CardBrand fromDisplayName(String name) {
            for (CardBrand brand : CardBrand.values()) {
                if (brand.displayName.equalsIgnoreCase(name)) {
                    return brand;
                }
            }
            return UNKNOWN;
        }

        /**
         * Returning the display name lets fromDisplayName(brand.toString()) give back the same
         * brand, since no two display names match even ignoring case.
         */
        @Override
        public String toString() {
            return displayName;
        }
    }
}
