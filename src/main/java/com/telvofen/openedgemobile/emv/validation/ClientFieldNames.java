/*
 * Holds one shared static array of seven mixed-case request field names, from Client_Operation
 * through Amount.
 */
package com.telvofen.openedgemobile.emv.validation;

public final class ClientFieldNames {
    public static String[] requiredFields = new String[] {"Client_Operation", "Client_Mode", "SpecVersion", "TransactionType",
                                                          "XWebID", "TerminalID", "Amount"};
}
