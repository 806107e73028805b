/*
 * Stand-in for the BBPOS reader SDK, written from the calls that StartTransactionTask makes; not
 * the vendor's code.
 */
package com.bbpos.a;

public final class EmvSwipeTypes {

    private EmvSwipeTypes() {
    }

    public enum TransactionType {
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
        REFUND
    }

    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }

    public enum CheckCardMode {
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_INSERT,
        SWIPE_OR_INSERT_OR_TAP
    }
}
