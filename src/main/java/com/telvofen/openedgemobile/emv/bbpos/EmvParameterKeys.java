/*
 * Supplies the parameter keys, fixed values and tag codes that the handler puts into its parameter
 * tables for card checks, EMV transactions and online results. All fields are public, static and
 * not final, so any code can change them, and every later transaction uses the changed value.
 */
package com.telvofen.openedgemobile.emv.bbpos;

public final class EmvParameterKeys {

    //Parameters keys
    public static String emvOptionKey = "emvOption";
    public static String checkCardModeKey = "checkCardMode";
    public static String terminalTimeKey = "terminalTime";
    public static String amountKey = "amount";
    public static String currencyCodeKey = "currencyCode";
    public static String currencyCharactersKey = "currencyCharacters";
    public static String transactionTypeKey = "transactionType";
    public static String cashbackAmountKey = "cashbackAmount";
    public static String checkCardTimeoutKey = "checkCardTimeout";
    public static String finalConfirmTimeoutKey = "finalConfirmTimeout";
    public static String onlineProcessTimeoutKey = "onlineProcessTimeout";
    public static String selectApplicationTimeoutKey = "selectApplicationTimeout";


    //Parameters values
    public static String dateTimeFormat = "yyMMddHHmmss";
    public static String defaultCurrencyCode = "840";
    /**
     * The timeout values are strings placed into the table as they are; no unit is stated here.
     */
    public static String checkCardTimeoutValue = "20";
    public static String finalConfirmTimeoutValue = "20";
    public static String onlineProcessTimeoutValue = "20";
    public static String selectApplicationTimeoutValue = "40";

    //BBPOS tags
    public static String authResponseCodeTag = "8A";
    public static String issuerAuthDataTag = "91";
    public static String issuerScriptTag1 = "71";
    public static String issuerScriptTag2 = "72";
    /**
     * Not a tag: the hex form of the response code that onFailure of GatewayTransactionHandler
     * gives the card when the gateway cannot be reached.
     */
    public static String offlineResponseCode = "5A33";

}
