package com.telvofen.openedgemobile.emv;

/**
 * Models Transaction statuses  enumerable.
 */
public final class TransactionStatuses {
    /**
     * Defines possible statuses of a transaction.
     */
    public static enum TransactionStatus {
        /**
         * Represents invalid input incoming
         */
        INVALID_INPUT_DATA,

        /**
         * Represents no device configured
         */
        NO_DEVICE_CONFIGURED,

        /**
         * Represents bluetooth not activated for device pairing
         */
        ENABLE_BLUETOOTH,

        /**
         * Represents bluetooth connecting
         */
        CONNECTING,

        /**
         * Represents bluetooth not able to connect to a device
         */
        COULDNT_CONNECT,

        /**
         * Represents bluetooth device disconnected
         */
        DISCONNECTED,

        /**
         * Represents device is being disconnected
         */
        DISCONNECT,

        /**
         * Represents bluetooth devive connected successfully
         */
        CONNECTED,

        /**
         * Represents device is waiting for Mag swipe
         */
        SWIPE,

        /**
         * Represents devise is waiting for EMV insert
         */
        INSERT,

        /**
         * Represents device is waiting for EMV tap
         */
        TAP,

        /**
         * Represents device is waiting for Mag swipe or EMV insert
         */
        SWIPE_OR_INSERT,

        /**
         * Represents device is waiting for Mag swipe or EMV tap
         */
        SWIPE_OR_TAP,

        /**
         * Represents device is waiting for EMV insert or tap
         */
        INSERT_OR_TAP,

        /**
         * Represents device is waiting for Mag swipe or EMV insert or EMV tap
         */
        SWIPE_OR_INSERT_OR_TAP,

        /**
         * Represents device is reading the card.
         */
        READING_CARD,

        /**
         * Represents that no card has been swiped/inserted/tapped.
         */
        CARD_TIMEOUT,

        /**
         * Represents maximum tries for EMV after an unsuccessful attempt has been reached.
         */
        MAXIMUM_TRIES_FOR_EMV_REACHED,

        /**
         * Represents device has failed to read the card.
         */
        CARD_READ_ERROR,

        /**
         * Represents device has failed to read the card and the possible fallback to mag swipe.
         */
        CARD_READ_ERROR_FALLBACK,

        /**
         * Represents that the key fallback limit has been reached.
         */
        KEY_FALL_BACK_REACHED,

        /**
         * Represents indication to the user that either the magstripe is unreadable or another reader should be used.
         */
        USE_ICC,

        /**
         * Represents an attempt to swipe the card that was rejected.
         */
        BAD_SWIPE,

        /**
         * Represents card data being processed.
         */
        PROCESSING_DATA,

        /**
         * Represents communication with the gateway in progress.
         */
        GATEWAY_COM,

        /**
         * Represents some exceptional or unexpected state
         */
        UNKNOWN,

        /**
         * Represents connection to the BT device is interrupted
         */
        BLUETOOTH_INTERRUPTED,

        /**
         * Represents that the gateway has successfully returned the authorization processing request.
         */
        GATEWAY_SUCCESS,

        /**
         * Represents that the gateway has unsuccessfully returned the authorization processing request.
         */
        GATEWAY_FAIL,

        /**
         * Represents that the gateway has successfully returned the authorization processing request
         * but not for the full amount requested.
         */
        GATEWAY_PARTIAL_APPROVAL,

        /**
         * Represents that the gateway could not be reached.
         */
        GATEWAY_NOT_REACHABLE,

        /**
         * Represents that the transaction has been approved
         */
        TRANSACTION_APPROVED,

        /**
         * Represents that the zero dollar authorization has been approved
         */
        ZERO_DOLLAR_AUTH_APPROVED,

        /**
         * Represents check card was cancelled
         */
        CHECK_CARD_CANCELLED,

        /**
         * Represents a temporary message shown on emv fallback
         */
        EMV_FALLBACK_TEMPORARY_MESSAGE,

        /**
         * Represents that the transaction was cancelled, e.g. the card was removed or blocked
         */
        TRANSACTION_CANCELED,

        /**
         * Represents that initialization error occured
         */
        DEVICE_INIT_ERROR,

        /**
         * Represents that the transaction is declined by card
         */
        EMV_DECLINED_BY_CARD,

        /**
         * Represents that transaction can't go online
         */
        UNABLE_TO_GO_ONLINE,

        /**
         * Represents a default or unknown failure
         */
        DEFAULT_FAILURE,

        /**
         * Represents that no internet was found for online transactions.
         */
        NO_INTERNET,

        /**
         * Represents that no application has been selected in time.
         */
        APP_SELECTION_TIMEOUT
    }
}
