/*
 * Holds the parameters of a payment request sent by another application and converts them between
 * three forms: a Bundle, a text string of "key:value" pieces separated by " /", and a Parcel. The
 * no-argument constructor sets defaults. The Bundle and string constructors apply those defaults
 * first, then loadFromBundle overwrites fields for recognised keys and checks some of them.
 * Problems are collected in one static message that getErrorMessage returns. writeToParcel and the
 * Parcel constructor carry every field through a Bundle under fixed upper-case keys, store the two
 * enums by numeric code, and do no validation.
 */
package com.telvofen.openedgemobile.payment.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.telvofen.openedgemobile.d.transaction.TransactionType;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.util.AppUtils;

import java.util.Locale;
import java.util.Set;

/**
 * Class representing a transaction request from an external application
 *
 */
public final class PaymentRequest implements Parcelable {
    public boolean promptForSignature;
    public boolean promptForTip;
    /**
     * Set from the CLIENT_RESPONSEFORMAT label in loadFromBundle, but carried as its numeric code
     * when parcelled.
     */
    public ResponseFormat responseFormat;
    public boolean autoSubmit;
    public boolean lockAmount;
    public boolean lockInvoiceNumber;
    public boolean lockBillingAddress;
    public boolean lockBillingPostalCode;
    public boolean enablePartialApprovals;
    public boolean createAlias;
    /**
     * Static, so one value is shared by all instances and reflects whichever constructor or load
     * ran last: the no-argument constructor sets it to null and loadFromBundle rebuilds it.
     */
    private static String errorMessage = null;
    public String clientOperation, clientMode, xWebId, userId, password, authKey, industry;
    public String terminalId, amount, invoiceNumber, customerName, customerComments, customerMobilePhone, customerEmailAddress;
    public String billingAddress, billingState, billingCity, billingPostalCode, duplicateMode;
    /**
     * Parsed as a base-10 integer from CLIENT_LOGLEVEL, falling back to 0; defaults to
     * LogLevel.None.level.
     */
    public int clientLogLevel;
    public TransactionType transactionType;

    public String receiptHeader, receiptFooter, receiptPolicy, receiptLineItems, receiptAddress, receiptPhone, orderId;

    /**
     * Android uses this to rebuild instances from a Parcel; both methods delegate to the Parcel
     * constructor or allocate an empty array of the requested size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() { //NOPMD
        public PaymentRequest createFromParcel(Parcel in) {
            return new PaymentRequest(in);
        }

        public PaymentRequest[] newArray(int size) {
            return new PaymentRequest[size];
        }
    };
    /**
     * Baseline values that the Bundle and string constructors start from: PaymentForm operation,
     * PROD mode, signature prompt on, itemized response, amount and invoice number locked,
     * duplicate mode CHECKING_ON, UNKNOWN transaction type.
     */
    public PaymentRequest() {
        clientOperation = "PaymentForm";
        clientMode = "PROD";
        promptForSignature = true;
        promptForTip = false;
        responseFormat = ResponseFormat.ITEMIZED;
        clientLogLevel = LogLevel.None.level;
        xWebId = null;
        userId = null;
        password = null;
        authKey = null;
        industry = null;
        terminalId = null;
        transactionType = TransactionType.UNKNOWN;
        amount = null;
        lockAmount = true;
        invoiceNumber = null;
        lockInvoiceNumber = true;
        customerComments = null;
        customerName = null;
        customerEmailAddress = null;
        customerMobilePhone = null;
        billingAddress = null;
        lockBillingAddress = false;
        billingCity = null;
        billingState = null;
        billingPostalCode = null;
        lockBillingPostalCode = false;
        enablePartialApprovals = false;
        duplicateMode = "CHECKING_ON";
        createAlias = false;
        errorMessage = null;
        autoSubmit = false;
    }

    /**
     * @param bundle Bundle of payment parameters to use
     */
    public PaymentRequest(Bundle bundle) {
        // Defaults must be set before loading so that any key missing from the bundle keeps its
        // default instead of being left at null, false or 0.
        this();
        loadFromBundle(bundle);
    }

    /**
     * @param in Parcel to be used for payment request
     */
    public PaymentRequest(Parcel in) {
        // Mirrors writeToParcel key for key, but skips this(), so a key absent from the parcelled
        // Bundle yields the Bundle default rather than the constructor default, e.g. a missing
        // CLIENT_PROMPTFORSIGNATURE gives false, not true; no validation runs and errorMessage is
        // left untouched.
        Bundle bundle = in.readBundle();
        amount = bundle.getString("AMOUNT");
        authKey = bundle.getString("AUTHKEY");
        billingPostalCode = bundle.getString("BILLINGPOSTALCODE");
        billingState = bundle.getString("BILLINGSTATE");
        billingCity = bundle.getString("BILLINGCITY");
        billingAddress = bundle.getString("BILLINGADDRESS");
        customerComments = bundle.getString("CUSTOMERCOMMENTS");
        customerMobilePhone = bundle.getString("CUSTOMERMOBILEPHONE");
        customerName = bundle.getString("CUSTOMERNAME");
        clientLogLevel = bundle.getInt("CLIENT_LOGLEVEL");
        clientMode = bundle.getString("CLIENT_MODE");
        clientOperation = bundle.getString("CLIENT_OPERATION");
        promptForSignature = bundle.getBoolean("CLIENT_PROMPTFORSIGNATURE");
        promptForTip = bundle.getBoolean("CLIENT_PROMPTFORTIP");
        // Unmatched codes map to ResponseFormat.UNKNOWN through fromCode.
        responseFormat = ResponseFormat.fromCode(bundle.getInt("CLIENT_RESPONSEFORMAT"));
        createAlias = bundle.getBoolean("CREATEALIAS");
        customerEmailAddress = bundle.getString("CUSTOMEREMAILADDRESS");
        duplicateMode = bundle.getString("DUPLICATEMODE");
        enablePartialApprovals = bundle.getBoolean("ENABLEPARTIALAPPROVALS");
        invoiceNumber = bundle.getString("INVOICENUMBER");
        industry = bundle.getString("INDUSTRY");
        lockInvoiceNumber = bundle.getBoolean("LOCKINVOICENUMBER");
        lockBillingAddress = bundle.getBoolean("LOCKBILLINGADDRESS");
        lockAmount = bundle.getBoolean("LOCKAMOUNT");
        lockBillingPostalCode = bundle.getBoolean("LOCKBILLINGPOSTALCODE");
        password = bundle.getString("PASSWORD");
        terminalId = bundle.getString("TERMINALID");
        // Restores the enum from the numeric code that writeToParcel stored.
        transactionType = TransactionType.fromCode(bundle.getInt("TRANSACTIONTYPE"));
        userId = bundle.getString("USERID");
        xWebId = bundle.getString("");
        receiptHeader = bundle.getString("RECEIPTHEADER");
        receiptFooter = bundle.getString("RECEIPTFOOTER");
        receiptPolicy = bundle.getString("RECEIPTPOLICY");
        receiptLineItems = bundle.getString("RECEIPTLINEITEMS");
        receiptAddress = bundle.getString("RECEIPTADDRESS");
        receiptPhone = bundle.getString("RECEIPTPHONE");
        autoSubmit = bundle.getBoolean("AUTOSUBMIT");
        orderId = bundle.getString("ORDERID");
    }

    /**
     * Returns null when the last load found no problems, "Invalid Parameters." for a null or empty
     * bundle, otherwise the list of failing fields; because the field is static, read it right
     * after constructing the request it belongs to.
     */
    public static String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param requestString String of incoming request to parse
     */
    public PaymentRequest(String requestString) {
        // Defaults are applied even when the string is null; a null string then skips loading
        // entirely, so getErrorMessage stays null.
        this();
        if (requestString != null) {
            Bundle bundle = new Bundle();
            // Pieces are separated by a space followed by a slash, e.g. "Amount: 1.00 /TerminalID:
            // 12345678" gives "Amount: 1.00" and "TerminalID: 12345678".
            for (String currentPart : requestString.split(" /")) {
                String[] parts = currentPart.split(":");
                // Pieces without a colon are dropped, and so is "Key:" with nothing after it,
                // because String.split discards trailing empty strings; "Key: " still yields an
                // empty value.
                if (parts.length >= 2) {
                    String key = parts[0].trim();
                    String value = "";
                    // Values that themselves contain colons are rejoined piece by piece after
                    // trimming, so "Note: a : b" gives key "Note" and value "a:b", losing the
                    // spaces around the inner colon.
                    if (parts.length >= 3) {
                        for (int i = 1; i < parts.length; i++) {
                            value += parts[i].trim();
                            if (i != parts.length - 1) {
                                value += ":";
                            }
                        }
                    } else {
                        value = parts[1].trim();
                    }
                    // The first occurrence of a key wins; this check is case-sensitive, so
                    // "Amount" and "AMOUNT" are both kept and both reach the switch in
                    // loadFromBundle.
                    if (!bundle.containsKey(key)) {
                        bundle.putString(key, value);
                    }
                }
            }
            // Every value here is a String, so all entries pass the getString check in
            // loadFromBundle.
            loadFromBundle(bundle);
        }
    }

    private void loadFromBundle(Bundle bundle) {
        String key;
        // Key set is only taken for a non-null bundle; the loop below runs only inside the
        // non-null, non-empty branch.
        Set<String> bundleSet = bundle != null ? bundle.keySet() : null;
        // Reset to an empty accumulator so only this call's failures are reported; each failing
        // field appends "Name, ".
        errorMessage = "";
        if (bundle != null && bundle.size() != 0) {
            for (String keyFromSet : bundleSet) {
                // Bundle.getString returns null for absent keys and for non-String values, so
                // entries stored with putBoolean or putInt are ignored here and only string values
                // are applied.
                if (bundle.getString(keyFromSet) != null) {
                    key = keyFromSet.trim();
                    String value;
                    // Keys for which AppUtils.isSensitiveField returns true (checked on the
                    // untrimmed key) are never applied to any field.
                    if (!AppUtils.isSensitiveField(keyFromSet)) {
                        value = (bundle.getString(keyFromSet) != null ? bundle.getString(keyFromSet).trim() : null);
                        // Keys are trimmed and upper-cased with Locale.US so " amount" and
                        // "Amount" both reach AMOUNT regardless of the device locale; keys not
                        // listed below are ignored.
                        switch (key.toUpperCase(Locale.US)) {
                            case "AMOUNT":
                                amount = value;
                                // Amount must be 1 to 7 characters: "1234.56" passes, "12345.67"
                                // adds "Amount, ".
                                if (!isValidField(amount, "", 1, 7)) {
                                    errorMessage += "Amount, ";
                                }
                                break;
                            case "CLIENT_LOGLEVEL":
                                // Starts from 0 so that an empty value ("" becomes "0") or an
                                // unparsable one such as "abc" leaves the level at 0.
                                clientLogLevel = 0;
                                if (value != null) {
                                    if (value.isEmpty()) {
                                        value = "0";
                                    }
                                    try {
                                        clientLogLevel = Integer.parseInt(value);
                                    } catch (NumberFormatException e) {
                                        clientLogLevel = 0;
                                    }
                                }
                                break;
                            case "CLIENT_MODE":
                                clientMode = value;
                                // PROD, DEV, CERT and TEST are accepted in any letter case, so
                                // "test" passes while "LIVE" adds "Client_Mode, ".
                                if (clientMode != null && !clientMode.equalsIgnoreCase("PROD") && !clientMode.equalsIgnoreCase("DEV") && !clientMode.equalsIgnoreCase("CERT") && !clientMode.equalsIgnoreCase("TEST") && !clientMode.equalsIgnoreCase("") &&
                                        !clientMode.equalsIgnoreCase("")) {
                                    errorMessage += "Client_Mode, ";
                                }
                                break;
                            case "CLIENT_OPERATION":
                                clientOperation = value;
                                break;
                            case "CLIENT_PROMPTFORSIGNATURE":
                                // Boolean.parseBoolean yields true only for "true" in any case;
                                // "yes" or "1" give false, and the same holds for every flag
                                // below.
                                promptForSignature = Boolean.parseBoolean(value);
                                break;
                            case "CLIENT_PROMPTFORTIP":
                                promptForTip = Boolean.parseBoolean(value);
                                break;
                            case "CLIENT_RESPONSEFORMAT":
                                // fromName matches labels exactly and case-sensitively, so "xml"
                                // becomes UNKNOWN; unlike TransactionType, no error is recorded
                                // for this.
                                responseFormat = ResponseFormat.fromName(value);
                                break;
                            case "TRANSACTIONTYPE":
                                transactionType = TransactionType.fromName(value);
                                // A name that TransactionType.fromName does not recognise is
                                // reported as "TransactionType".
                                if (transactionType == TransactionType.UNKNOWN) {
                                    errorMessage += "TransactionType, ";
                                }
                                break;
                            case "INVOICENUMBER":
                                invoiceNumber = value;
                                break;
                            case "INDUSTRY":
                                industry = value;
                                // containsKey ignores case and surrounding spaces, so this also
                                // matches the key that led here; Industry must then be 4 to 12
                                // characters.
                                if (containsKey(bundle, "Industry")) {
                                    if (!isValidField(industry, "", 4, 12)) {
                                        errorMessage += "Industry, ";
                                    }
                                }
                                break;
                            case "USERID":
                                userId = value;
                                if (!containsKey(bundle, "AuthKey") && !containsKey(bundle, "UserID") && !containsKey(bundle, "Password")) {
                                    errorMessage += "UserID and Password, or AuthKey, ";
                                } else {
                                    // UserID must be 1 to 20 characters when its key is present.
                                    if (containsKey(bundle, "UserID")) {
                                        if (!isValidField(userId, "", 1, 20)) {
                                            errorMessage += "UserID, ";
                                        }
                                    }
                                }
                                break;
                            case "XWEBID":
                                xWebId = value;
                                if (bundle.containsKey("")) {
                                    if (!isValidField(xWebId, "", 12, 12)) {
                                        errorMessage += "";
                                    }
                                }
                                break;
                            case "PASSWORD":
                                password = value;
                                if (!containsKey(bundle, "AuthKey") && !containsKey(bundle, "UserID") && !containsKey(bundle, "Password")) {
                                    errorMessage += "UserID and Password, or AuthKey, ";
                                } else {
                                    // Password must be 8 to 15 characters, e.g. "abc12345" passes
                                    // and "abc1234" fails.
                                    if (containsKey(bundle, "Password")) {
                                        if (!isValidField(password, "", 8, 15)) {
                                            errorMessage += "Password, ";
                                        }
                                    }
                                }
                                break;
                            case "AUTHKEY":
                                authKey = value;
                                if (!containsKey(bundle, "AuthKey") && !containsKey(bundle, "UserID") && !containsKey(bundle, "Password")) {
                                    errorMessage += "UserID and Password, or AuthKey, ";
                                } else {
                                    // AuthKey must be exactly 32 characters.
                                    if (containsKey(bundle, "AuthKey")) {
                                        if (!isValidField(authKey, "", 32, 32)) {
                                            errorMessage += "AuthKey, ";
                                        }
                                    }
                                }
                                break;
                            case "TERMINALID":
                                terminalId = value;
                                // TerminalID must be exactly 8 characters: "12345678" passes,
                                // "1234567" adds "TerminalID, ". Like the other checks, this only
                                // runs when the key is present in the bundle.
                                if (!containsKey(bundle, "TerminalID") || !isValidField(terminalId, "", 8, 8)) {
                                    errorMessage += "TerminalID, ";
                                }
                                break;
                            case "CUSTOMERNAME":
                                customerName = value;
                                break;
                            case "CUSTOMERCOMMENTS":
                                customerComments = value;
                                break;
                            case "CUSTOMERMOBILEPHONE":
                                customerMobilePhone = value;
                                break;
                            case "CUSTOMEREMAILADDRESS":
                                customerEmailAddress = value;
                                break;
                            case "BILLINGADDRESS":
                                billingAddress = value;
                                break;
                            case "BILLINGCITY":
                                billingCity = value;
                                break;
                            case "BILLINGSTATE":
                                billingState = value;
                                break;
                            case "BILLINGPOSTALCODE":
                                billingPostalCode = value;
                                break;
                            case "LOCKAMOUNT":
                                lockAmount = Boolean.parseBoolean(value);
                                break;
                            case "LOCKINVOICENUMBER":
                                lockInvoiceNumber = Boolean.parseBoolean(value);
                                break;
                            case "LOCKBILLINGADDRESS":
                                lockBillingAddress = Boolean.parseBoolean(value);
                                break;
                            case "LOCKBILLINGPOSTALCODE":
                                lockBillingPostalCode = Boolean.parseBoolean(value);
                                break;
                            case "ENABLEPARTIALAPPROVALS":
                                enablePartialApprovals = Boolean.parseBoolean(value);
                                break;
                            case "CREATEALIAS":
                                createAlias = Boolean.parseBoolean(value);
                                break;
                            case "DUPLICATEMODE":
                                duplicateMode = value;
                                break;
                            case "RECEIPTHEADER":
                                receiptHeader = value;
                                break;
                            case "RECEIPTFOOTER":
                                receiptFooter = value;
                                break;
                            case "RECEIPTPOLICY":
                                receiptPolicy = value;
                                break;
                            case "RECEIPTLINEITEMS":
                                receiptLineItems = value;
                                break;
                            case "RECEIPTADDRESS":
                                receiptAddress = value;
                                break;
                            case "RECEIPTPHONE":
                                receiptPhone = value;
                                break;
                            case "ORDERID":
                                orderId = value;
                                break;
                            case "AUTOSUBMIT":
                                autoSubmit = Boolean.parseBoolean(value);
                                break;
                        }
                    }
                }
            }
            // Trims the accumulator and drops its final comma: "Amount, TerminalID, " becomes
            // "Missing or invalid required fields: Amount, TerminalID."; an empty accumulator
            // becomes null, meaning no errors.
            if (errorMessage.length() > 0) {
                errorMessage = "Missing or invalid required fields: " + errorMessage.trim().substring(0, errorMessage.trim().length() - 1) + ".";
            } else {
                errorMessage = null;
            }
        } else {
            // Reached for a null bundle or one with no entries; no field is changed, so defaults
            // from this() remain.
            errorMessage = "Invalid Parameters.";
        }
    }

    /**
     * Whether the bundle holds the field under its name in any case: EdgeExpress requests name
     * their fields in upper case (TERMINALID, AUTHKEY).
     */
    private static boolean containsKey(Bundle bundle, String name) {
        // Scans every key, so " TerminalID " and "TERMINALID" both match "TerminalID"; cost grows
        // with the bundle size on each call.
        for (String key : bundle.keySet()) {
            if (key.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidField(String field, String removedText, int minChars, int maxChars) {
        // True only for a non-null, non-empty field whose length lies within minChars and maxChars
        // inclusive and which still has characters left after removedText is stripped.
        return (field != null && !field.isEmpty() &&
                (field.length() >= minChars && field.length() <= maxChars) && field.replace(removedText, "").length() > 0);
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The keys written here must match those read by the Parcel constructor; renaming one in
        // only one place loses that field on the round trip.
        Bundle bundle = new Bundle();
        bundle.putString("AMOUNT", amount);
        bundle.putString("AUTHKEY", authKey);
        bundle.putString("BILLINGPOSTALCODE", billingPostalCode);
        bundle.putString("BILLINGSTATE", billingState);
        bundle.putString("BILLINGCITY", billingCity);
        bundle.putString("BILLINGADDRESS", billingAddress);
        bundle.putString("CUSTOMERCOMMENTS", customerComments);
        bundle.putString("CUSTOMERMOBILEPHONE", customerMobilePhone);
        bundle.putString("CUSTOMERNAME", customerName);
        bundle.putInt("CLIENT_LOGLEVEL", clientLogLevel);
        bundle.putString("CLIENT_MODE", clientMode);
        bundle.putString("CLIENT_OPERATION", clientOperation);
        bundle.putBoolean("CLIENT_PROMPTFORSIGNATURE", promptForSignature);
        bundle.putBoolean("CLIENT_PROMPTFORTIP", promptForTip);
        // Enums travel as their numeric codes and are restored with fromCode, which turns an
        // unmatched code into UNKNOWN.
        bundle.putInt("CLIENT_RESPONSEFORMAT", responseFormat.code);
        bundle.putBoolean("CREATEALIAS", createAlias);
        bundle.putString("CUSTOMEREMAILADDRESS", customerEmailAddress);
        bundle.putString("DUPLICATEMODE", duplicateMode);
        bundle.putBoolean("ENABLEPARTIALAPPROVALS", enablePartialApprovals);
        bundle.putString("INVOICENUMBER", invoiceNumber);
        bundle.putString("INDUSTRY", industry);
        bundle.putBoolean("LOCKINVOICENUMBER", lockInvoiceNumber);
        bundle.putBoolean("LOCKBILLINGADDRESS", lockBillingAddress);
        bundle.putBoolean("LOCKAMOUNT", lockAmount);
        bundle.putBoolean("LOCKBILLINGPOSTALCODE", lockBillingPostalCode);
        bundle.putString("PASSWORD", password);
        bundle.putString("TERMINALID", terminalId);
        bundle.putInt("TRANSACTIONTYPE", transactionType.code);
        bundle.putString("USERID", userId);
        bundle.putString("", xWebId);
        bundle.putString("RECEIPTHEADER", receiptHeader);
        bundle.putString("RECEIPTFOOTER", receiptFooter);
        bundle.putString("RECEIPTPOLICY", receiptPolicy);
        bundle.putString("RECEIPTLINEITEMS", receiptLineItems);
        bundle.putString("RECEIPTADDRESS", receiptAddress);
        bundle.putString("RECEIPTPHONE", receiptPhone);
        bundle.putString("ORDERID", orderId);
        bundle.putBoolean("AUTOSUBMIT", autoSubmit);
        // Everything goes into a single Bundle, so the Parcel constructor must read exactly one
        // Bundle with readBundle.
        out.writeBundle(bundle);
    }
}
