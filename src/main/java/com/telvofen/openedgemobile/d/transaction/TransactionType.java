package com.telvofen.openedgemobile.d.transaction;

public enum TransactionType {

    UNKNOWN(-1, "UNKOWN"),
    CreditSaleTransaction(0, "CREDITSALETRANSACTION"),
    CreditAuthTransaction(1, "CREDITAUTHTRANSACTION"),
    CreditUpdateTransaction(2, "CREDITUPDATETRANSACTION"),
    CreditVoidTransaction(3, "CREDITVOIDTRANSACTION"),
    CreditReturnTransaction(4, "CREDITRETURNTRANSACTION"),
    CreditOnlineCaptureTransaction(5, "CREDITCAPTURETRANSACTION"),
    PublicKeyRetrievalTransaction(6, "PUBLICKEYRETRIEVALTRANSACTION");

    private String label;
    public int code;

    TransactionType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public static TransactionType fromCode(int code) {
        for (TransactionType transactionType : TransactionType.values()) {
            if (code == transactionType.code) {
                return transactionType;
            }
        }

        return UNKNOWN;
    }

    /**
     * This matches the label, not the constant name, ignoring case, so "creditcapturetransaction"
     * yields CreditOnlineCaptureTransaction. The EdgeExpress names leave out "TRANSACTION", so
     * "CREDITSALE" yields CreditSaleTransaction. text must not be null, and no match gives UNKNOWN.
     */
    public static TransactionType fromName(String text) {
        for (TransactionType transactionType : TransactionType.values()) {
            if (text.equalsIgnoreCase(transactionType.toString()) || (text + "TRANSACTION").equalsIgnoreCase(transactionType.toString())) {
                return transactionType;
            }
        }

        return UNKNOWN;
    }

    @Override
    public String toString() {
        return label;
    }
}
