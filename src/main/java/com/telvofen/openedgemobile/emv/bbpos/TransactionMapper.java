package com.telvofen.openedgemobile.emv.bbpos;

import com.bbpos.b.a_2;
import com.telvofen.openedgemobile.d.transaction.TransactionType;
import com.telvofen.openedgemobile.emv.device.CardType;

/**
 * Maps between SDK-neutral transaction values and the BBPOS library's
 * {@link a_2.aa}/{@link a_2.d} enums.
 */
public final class TransactionMapper {

    /**
     * Maps the abstract {@link TransactionType} to the BBPOS {@link a_2.aa}
     * (transaction kind). A zero-amount credit authorization maps to
     * {@link a_2.aa#INQUIRY}; if the amount cannot be parsed, we fall back to
     * {@link a_2.aa#SERVICES}. All other mappings resolve to
     * {@link a_2.aa#SERVICES}.
     *
     * @param transactionType the type of transaction to map
     * @param amount          string representation of the amount
     * @return the {@link a_2.aa} value
     */
    public static a_2.aa resolveKind(TransactionType transactionType, String amount) {
        // Try to parse the amount to double
        try {
            // A zero-amount credit authorization maps to an inquiry; all other
            // types map to the services case.
            if (transactionType == TransactionType.CreditAuthTransaction && Double.valueOf(amount) == 0) {
                // Reached for any amount that parses to zero, such as "0" or "0.00". An amount of
                // "0.01" is not zero and falls through to SERVICES.
                return a_2.aa.INQUIRY;
            }
        } catch (NumberFormatException e) {
            // Unable to determine the kind, so default to the Services category
            return a_2.aa.SERVICES;
        }

        // Guards the switch, since switching on a null enum throws NullPointerException.
        // Zero-amount authorization is the only path that yields INQUIRY.
        if (transactionType != null) {
            switch (transactionType) {
                // Sale and non-zero authorization both map to SERVICES, the same as the default.
                case CreditSaleTransaction:
                case CreditAuthTransaction:
                    return a_2.aa.SERVICES;

                default:
                    // Unable to determine the kind, so default to the Services category
                    return a_2.aa.SERVICES;
            }
        }

        // Reached only when transactionType is null.
        return a_2.aa.SERVICES;
    }

    /**
     * Maps the abstract {@link CardType.EntryMode} to the BBPOS {@link a_2.d}
     * (card-entry channel). A {@code null} entry mode falls back to
     * {@link a_2.d#SWIPE}, and any unmatched value resolves to {@link a_2.d#SWIPE}.
     *
     * @param entryMode the card entry mode to map
     * @return the {@link a_2.d} value
     */
    public static a_2.d resolveEntryMode(CardType.EntryMode entryMode) {
        // A null entry mode falls back to swipe
        if (entryMode != null) {
            // Map each entry mode to its BBPOS counterpart
            switch (entryMode) {
                // Each named entry mode maps one-to-one onto the BBPOS constant of the same name.
                case SWIPE:
                    return a_2.d.SWIPE;

                case INSERT:
                    return a_2.d.INSERT;

                case SWIPE_OR_INSERT:
                    return a_2.d.SWIPE_OR_INSERT;

                case TAP:
                    return a_2.d.TAP;

                case SWIPE_OR_INSERT_OR_TAP:
                    return a_2.d.SWIPE_OR_INSERT_OR_TAP;

                // Reached only by EntryMode values not listed above.
                default:
                    return a_2.d.SWIPE;
            }
        }

        // Reached only for a null entry mode, which the switch could not accept.
        return a_2.d.SWIPE;
    }
}
