/*
 * Holds the shared vocabulary of the EMV flow: the events a reader reports, how a card is to be
 * presented, the integer card modes a reader is asked about, and how the card data was obtained.
 * Only constants live here, and every constructor is private, so no instance can be made.
 */
package com.telvofen.openedgemobile.emv.device;

/**
 * Card, entry and reader types shared by EmvController, the card readers and the transaction
 * handlers.
 */
public final class CardType {

    private CardType() {
    }

    /**
     * What a card reader reports to the controller.
     */
    public enum DeviceResponse {
        BT_DEVICE_CONNECTED,
        BT_DEVICE_DISCONNECTED,
        BT_CONNECTION_TIMEOUT,
        SWIPE,
        INSERT,
        SWIPE_INSERT,
        NO_CARD,
        BAD_SWIPE,
        COULDNT_READ_CARD,
        MAX_TRIES_REACHED,
        KEY_FALL_BACK,
        USE_ICC,
        CARD_REMOVED,
        CARD_BLOCKED,
        MSR,
        EMV,
        EMV_FINISH,
        EMV_DECLINED_BY_CARD,
        EMV_FALLBACK,
        APP_SELECTION_TIMEOUT,
        FINAL_CARD_CONFIRM,
        CHECK_CARD_CANCELLED,
        DEVICE_FAILURE,
        DEVICE_INIT_ERROR
    }

    /**
     * How the card is to be presented to the reader.
     */
    public enum EntryMode {
        NONE,
        SWIPE,
        INSERT,
        SWIPE_OR_INSERT,
        TAP,
        SWIPE_OR_INSERT_OR_TAP
    }

    /**
     * Card modes a reader answers for in CardReader.supportsMode.
     */
    public static final class AbstractCardMode {
        /**
         * Values 1 to 5 are the only modes defined; ReaderCapability reuses them rather than
         * adding its own.
         */
        public static final int EMV_CHIP = 1;
        public static final int MAGNETIC_STRIPE = 2;
        public static final int CONTACTLESS = 3;
        public static final int MANUAL_ENTRY = 4;
        public static final int LEGACY_MAG_STRIPE = 5;

        private AbstractCardMode() {
        }
    }

    /**
     * Reader capabilities asked through CardReader.supportsMode, so each one is the card mode that
     * shows it: a credit reader takes keyed entry, an EMV (connected) reader reads chips, a reader
     * with default processing reads stripes, and only the Bluetooth reader takes legacy stripes.
     */
    public static final class ReaderCapability {
        /**
         * Several capabilities share one value: INSERT, EMV_SUPPORTED and CONNECTED are all 1, and
         * SWIPE and DEFAULT_PROCESSING are both 2. A reader that answers for one of them therefore
         * answers for all its aliases, and two aliases cannot be separate labels in one switch.
         */
        public static final int INSERT = AbstractCardMode.EMV_CHIP;
        public static final int SWIPE = AbstractCardMode.MAGNETIC_STRIPE;
        public static final int TAP = AbstractCardMode.CONTACTLESS;
        public static final int CREDIT = AbstractCardMode.MANUAL_ENTRY;
        public static final int EMV_SUPPORTED = AbstractCardMode.EMV_CHIP;
        public static final int CONNECTED = AbstractCardMode.EMV_CHIP;
        public static final int DEFAULT_PROCESSING = AbstractCardMode.MAGNETIC_STRIPE;
        public static final int BLUETOOTH = AbstractCardMode.LEGACY_MAG_STRIPE;

        private ReaderCapability() {
        }
    }

    /**
     * How the card data of the transaction was obtained.
     */
    public enum CardKind {
        /**
         * These constant names are mixed case, unlike the other enums here, so name() gives for
         * example FallbackSwiped.
         */
        Swiped,
        FallbackSwiped,
        FallbackManuallyEntered,
        ChipReader,
        ManuallyEntered,
        Unknown
    }
}
