/*
 * Turns gateway constants into the text codes written into requests, using static arrays indexed
 * by enum ordinal or by value minus one, plus if and switch maps for plain ints. The arrays depend
 * on declaration order in GatewayTypes: transactionNames follows TransactionKind, checkingNames
 * follows CheckingMode, and booleanNames follows the values 1 and 2 of BooleanOption. No method
 * writes to the arrays, so each call is a pure lookup.
 */
package com.telvofen.openedgemobile.emv.transaction;

/**
 * Methods to transform constants.
 */
public final class TransactionLookup {

    // Indexed by TransactionKind ordinal
    private static String[] transactionNames = new String[] {
            "CreditSaleTransaction",
            "CreditAuthTransaction",
            "CreditCaptureTransaction",
            "CreditVoidTransaction",
            "CreditReturnTransaction",
            "CreditUpdateTransaction",
            "DebitSaleTransaction",
            "DebitReturnTransaction",
            "DebitVoidTransaction",
            "EBTSaleTransaction",
            "EBTReturnTransaction",
            "EBTVoucherClearTransaction",
            "BatchRequestTransaction",
            "AliasCreateTransaction",
            "AliasUpdateTransaction",
            "AliasLookupTransaction",
            "AliasDeleteTransaction",
            "RecurringCreateTransaction",
            "RecurringUpdateTransaction",
            "RecurringLookupTransaction",
            "RecurringCancelTransaction",
            "RecurringPaymentsReportTransaction",
            "PublicKeyRetrievalTransaction",
            "DebitKeyChangeTransaction",
            "BatchRequestTransaction",
            "EMVCAKeyRetrievalTransaction",
            "DebitUpdateTransaction",
            "OfflineHealthAuditTransaction",
            "GatewayHealthCheckTransaction",
            "BINLookupTransaction",
            "TransactionStatusUpdate",
            "CheckSaleTransaction",
            "CheckCreditTransaction",
            "CheckVerificationTransaction",
            "CheckAliasCreateTransaction",
            "CheckAliasDeleteTransaction",
            "CheckAliasLookupTransaction",
            "Unknown"
    };

    private static String[] industryNames = new String[] {
            "RETAIL",
            "RESTAURANT",
            "ECOMMERCE",
            "MOTO",
            "PETROLEUM"
    };

    private static String[] checkingNames = new String[] {
            "CHECKING_ON",
            "CHECKING_OFF"
    };

    private static String[] booleanNames = new String[] {
            "TRUE",
            "FALSE"
    };

    /**
     * Looks the name up by ordinal, so the array must keep one entry per TransactionKind in the
     * same order. A constant without an entry throws ArrayIndexOutOfBoundsException, and a null
     * kind throws NullPointerException. Most names equal the constant name, but DebitKeyChange
     * gives "DebitKeyChangeTransaction", BatchTransaction gives "BatchRequestTransaction", and
     * EmvCAKeyRetrievalTransaction gives "EMVCAKeyRetrievalTransaction".
     */
    public static String transactionTypeName(GatewayTypes.TransactionKind kind) {
        return transactionNames[kind.ordinal()];
    }

    /**
     * CHECKING_ON, ordinal 0, gives "CHECKING_ON" and CHECKING_OFF, ordinal 1, gives
     * "CHECKING_OFF"; null throws NullPointerException.
     */
    public static String checkingState(GatewayTypes.CheckingMode checking) {
        return checkingNames[checking.ordinal()];
    }

    public static String currencyCodeOf(int currencyCode) {
        String code;

        // Only canadaCode 2 gives "124"; usCode 1 and any other value, such as 0 or 99, fall
        // through to "840".
        if (currencyCode == GatewayTypes.CurrencyCode.canadaCode) {
            code = "124";
        }
        else {
            code = "840";
        }

        return code;
    }

    public static String countryCodeOf(int kind) {
        String code;

        // Compares against CountryType, not CurrencyCode, though both define Canada as 2.
        if (kind == GatewayTypes.CountryType.canadaKind) {
            code = "124";
        }
        else {
            code = "840";
        }

        return code;
    }

    /**
     * The TrackSource constants are already upper case, so TRACK1 gives "TRACK1"; null throws
     * NullPointerException.
     */
    public static String trackSourceName(GatewayTypes.TrackSource source) {
        return source.toString().toUpperCase();
    }

    public static String booleanName(int choice) {
        // The value 1 reads index 0 and gives "TRUE", and 2 gives "FALSE"; any other int throws
        // ArrayIndexOutOfBoundsException.
        return booleanNames[choice - 1];
    }

    public static String reasonCodeOf(int reasonCode) {
        String code;

        // Maps a void reason to the code sent as ReasonCode
        switch (reasonCode) {
            // Several reasons share a code: 1, 4 and 5 give "4000", 2 and 9 give
            // "4002", and 3 and 6 give "4021".
            case GatewayTypes.ReasonCodes.firstCode:
                code = "4000";
                break;
            case GatewayTypes.ReasonCodes.secondCode:
                code = "4002";
                break;
            case GatewayTypes.ReasonCodes.thirdCode:
                code = "4021";
                break;
            case GatewayTypes.ReasonCodes.fourthCode:
                code = "4000";
                break;
            case GatewayTypes.ReasonCodes.fifthCode:
                code = "4000";
                break;
            case GatewayTypes.ReasonCodes.sixthCode:
                code = "4021";
                break;
            case GatewayTypes.ReasonCodes.seventhCode:
                code = "4013";
                break;
            case GatewayTypes.ReasonCodes.eighthCode:
                code = "4007";
                break;
            case GatewayTypes.ReasonCodes.ninthCode:
                code = "4002";
                break;
            // tenthCode and any value outside 1 to 10 both give an empty string, which wrapTag
            // turns into no element.
            case GatewayTypes.ReasonCodes.tenthCode:
                code = "";
                break;
            default:
                code = "";
                break;
        }

        return code;
    }

}
