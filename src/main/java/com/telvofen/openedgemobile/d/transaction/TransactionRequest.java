/*
 * Holds the values of one card request to the gateway and turns them into a GatewayRequest XML
 * string. Each constructor that takes data first runs the Context constructor, so the field
 * defaults below apply, and then copies what its source provides. The string constructor parses
 * the text into a map and passes it to populateFromMap. toXml reads the fields and picks the
 * element set from transactionType. For sale and auth it also writes cardPresent and
 * customerPresent, so deviceEncryptedData must be set before it is called.
 */
package com.telvofen.openedgemobile.d.transaction;

import android.content.Context;

import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.model.TransactionData;
import com.telvofen.openedgemobile.xweb.XWebConfig;
import com.telvofen.openedgemobile.payment.request.PaymentRequest;
import com.telvofen.openedgemobile.util.AppUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Builds the XML request for the gateway. It is filled from a PaymentRequest, from a "
 * /"-separated key:value string or from TransactionData, then serialised by toXml.
 */
public final class TransactionRequest extends XWebConfig implements Serializable {

    public String terminalId;
    /**
     * Only a non-null, non-empty authKey counts. An empty string falls back to userId and
     * password, and each of those is sent only when it is itself non-empty.
     */
    public String authKey;
    public String xWebId;
    /**
     * userId and password are filled only from a PaymentRequest, because neither the params string
     * nor TransactionData has a key for them.
     */
    public String userId;
    public String password;
    public String alias;
    /**
     * Kept as text. The PaymentRequest and TransactionData paths store it with two decimals or
     * leave it null, while the AMOUNT key copies the text unchanged.
     */
    public String amount;
    public String invoiceNumber;
    public String customerName;
    public String customerComments;
    public String customerPhone;
    public String customerEmail;
    public String billingAddress;
    public String billingCity;
    public String billingState;
    /**
     * Sent only when deviceEncryptedData is null.
     */
    public String encryptedData;
    public String deviceName;
    /**
     * These flags are sent as text. toXml overwrites customerPresent and cardPresent for sale
     * and auth requests.
     */
    public String customerPresent = "TRUE";
    public String transactionId;
    /**
     * The PaymentRequest constructor replaces this default with req.duplicateMode, even when that
     * value is null.
     */
    public String duplicateMode = "CHECKING_ON";
    /**
     * Both capability flags are sent in sale, auth and public key requests, and none of the
     * constructors here change them.
     */
    public String trackCapabilities = "BOTH";
    public String pinCapabilities = "TRUE";
    public String cardPresent = "TRUE";
    /**
     * Sent as text. The PaymentRequest constructor writes "TRUE" or "FALSE", while the CREATEALIAS
     * key stores whatever text follows the colon.
     */
    public String createAlias = "FALSE";
    public String billingPostalCode;
    /**
     * Both are read from TransactionSettings once, when the object is built, and appear only in
     * sale and auth requests.
     */
    public String applicationName = TransactionSettings.getAppName();
    public String applicationVersion = TransactionSettings.version;

    /**
     * Set only from the CLIENT_* keys in the params string, and toXml does not include them.
     */
    public String clientMode;
    public String clientOperation;
    public String promptForTip;

    /**
     * The receipt fields and orderId come from a PaymentRequest or the params string, and toXml
     * sends none of them.
     */
    public String receiptHeader;
    public String receiptFooter;
    public String receiptPolicy;
    public String receiptLineItems;
    public String receiptAddress;
    public String receiptPhone;
    public String orderId;

    /**
     * Set here only from LOCK* keys in the params string; toXml does not send them.
     */
    public Boolean lockInvoiceNumber = true;
    public Boolean lockBillingAddress = false;
    public Boolean lockAmount = true;
    public Boolean lockBillingPostalCode = false;

    /**
     * Sent as "TRUE" or "FALSE" in EnablePartialApprovals for sale and auth requests.
     */
    public boolean enablePartialApprovals = true;

    /**
     * "0.00" forces exactly two decimals: 7 becomes "7.00" and 12.5 becomes "12.50". The decimal
     * separator is always a dot, whatever the device's default locale, as the gateway reads it.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    public String deviceEncryptedData;

    public boolean offlineMode = false;
    public boolean swipeEnabled = false;
    /**
     * Set from a PaymentRequest or from the CLIENT_PROMPTFORSIGNATURE key, and toXml does not send
     * it.
     */
    public boolean promptForSignature = true;

    /**
     * Left at UNKNOWN, toXml returns only an empty GatewayRequest element, so a request that never
     * gets a type carries no data.
     */
    public TransactionType transactionType = TransactionType.UNKNOWN;

    /**
     * Leaves every field at its default. Each of the other constructors delegates here before
     * copying its own values.
     */
    public TransactionRequest(Context context) {
        super(context);
    }

    /**
     * Fields copied without a check take req's value even when it is null. Invoice number, billing
     * address and postal code are copied only when non-empty, and comments only when non-null, so
     * otherwise they stay null.
     */
    public TransactionRequest(PaymentRequest req, Context context) {
        this(context);

        this.userId = req.userId;
        this.password = req.password;
        this.authKey = req.authKey;
        this.xWebId = req.xWebId;
        this.terminalId = req.terminalId;
        this.deviceName = req.industry;
        this.duplicateMode = req.duplicateMode;

        // Turns the boolean into the text form that toXml sends.
        this.createAlias = req.createAlias ? "TRUE" : "FALSE";

        // amount must include cents value "2.00" instead of "2"
        if (req.amount != null) {

            // If not, then amount needs the .00 appended to the end...
            if (req.amount.contains(".") == false) { req.amount = req.amount + ".00"; }

            // Extended Edition allows 0 for auth transactions
            if (TransactionSettings.extendedEdition && Double.parseDouble(req.amount) >= 0 && req.transactionType == TransactionType.CreditAuthTransaction) {
                // Zero gets through only on this branch: for a credit auth with
                // TransactionSettings.extendedEdition set, "0" becomes "0.00" and is formatted as
                // "0.00".
                this.amount = mDecimalFormat.format(Double.parseDouble(req.amount));
            } else if (Double.parseDouble(req.amount) > 0) {
                // Every other case needs a positive amount. "7" becomes "7.00", parses to 7.0 and
                // formats as "7.00", while "0" or "-3" leave amount null.
                this.amount = mDecimalFormat.format(Double.parseDouble(req.amount));
            }
        }

        if (req.customerComments != null) { this.customerComments = req.customerComments; }
        if (req.invoiceNumber != null && req.invoiceNumber.length() > 0) { this.invoiceNumber = req.invoiceNumber; }
        this.customerName = req.customerName;
        this.customerEmail = req.customerEmailAddress;
        this.customerPhone = req.customerMobilePhone;
        if (req.billingAddress != null && req.billingAddress.length() > 0) { this.billingAddress = req.billingAddress; }
        this.billingCity = req.billingCity;
        this.billingState = req.billingState;
        if (req.billingPostalCode != null && req.billingPostalCode.length() > 0) { this.billingPostalCode = req.billingPostalCode; }

        // The type decides what toXml builds. Only sale, auth and public key retrieval produce
        // a non-empty request.
        this.transactionType = req.transactionType;

        this.enablePartialApprovals = req.enablePartialApprovals;
        this.promptForSignature = req.promptForSignature;

        this.receiptHeader = req.receiptHeader;
        this.receiptFooter = req.receiptFooter;
        this.receiptPolicy = req.receiptPolicy;

        this.receiptLineItems = req.receiptLineItems;
        this.receiptAddress = req.receiptAddress;
        this.receiptPhone = req.receiptPhone;

        this.orderId = req.orderId;
    }

    /**
     * Parses text such as "AMOUNT:7.00 /INVOICENUMBER:1001" into the fields its keys name. Null or
     * empty text leaves every field at its default.
     */
    public TransactionRequest(String params, Context context) {
        this(context);

        if (params != null && params.length() != 0) {
            HashMap data = new HashMap<>();
            // Pairs are separated by a space followed by a slash, so a slash without the space
            // stays inside the value. A pair with no colon is skipped, and because split drops
            // trailing empty strings, "KEY:" with nothing after the colon is skipped too.
            for (String param : params.split(" /")) {
                String[] parts = param.split(":");
                if (parts.length >= 2) {
                    String key = parts[0].trim();

                    String value = "";
                    // A value that holds colons is rejoined. For example "RECEIPTHEADER: Open 9 :
                    // 00" splits into three parts and becomes "Open 9:00", because each part is
                    // trimmed before the colons are put back.
                    if (parts.length >= 3) {
                        for (int i = 1; i < parts.length; i++) {
                            value += parts[i].trim();
                            if (i != parts.length - 1) { value += ":"; }
                        }
                    } else {
                        value = parts[1].trim();
                    }

                    // The first occurrence of a key wins, but the check is case-sensitive. So
                    // "amount" and "AMOUNT" both reach populateFromMap, which maps them to the
                    // same field in HashMap iteration order.
                    if (!data.containsKey(key)) {
                        data.put(key, value);
                    }
                }
            }

            this.populateFromMap(data);
        }
    }

    /**
     * Fields are copied in a fixed mapping. invoiceNumber, billingAddress and billingPostalCode
     * must be non-null because their length is read. An amount of zero or less leaves amount null.
     */
    public TransactionRequest(TransactionData data, Context context) {
        this(context);

        if (data.amount > 0) {
            // For example 12.5 becomes "12.50".
            this.amount = mDecimalFormat.format(data.amount);
        }

        if (data.invoiceNumber.length() > 0) {
            this.invoiceNumber = data.invoiceNumber;
        }

        // The description becomes customerComments.
        this.customerComments = data.description;

        if (data.billingAddress.length() > 0) {
            this.billingAddress = data.billingAddress;
        }

        this.billingCity = data.billingCity;

        this.billingState = data.billingState;

        if (data.billingPostalCode.length() > 0) {
            this.billingPostalCode = data.billingPostalCode;
        }

        this.customerName = data.customerName;
        this.customerPhone = data.customerPhone;
        this.customerEmail = data.customerEmail;
    }

    /**
     * Applies each map entry to the field its key names and ignores unknown keys. Keys accepted by
     * AppUtils.isSensitiveField are skipped before the switch.
     */
    private void populateFromMap (HashMap params) {
        if (params.keySet() != null) {
            for (String key : (Set<String>) params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    String param = key.trim();
                    if (!AppUtils.isSensitiveField(key)) {
                        value = value == null ? null : ((String) value).trim();

                        // Upper-casing with Locale.US makes key matching case-insensitive whatever
                        // the device locale.
                        switch(param.toUpperCase(Locale.US)) {
                            case "ALIAS":
                                this.alias = (String)value;
                                break;

                            // The text is stored as given, without the two-decimal formatting that
                            // the other constructors apply.
                            case "AMOUNT":
                                this.amount = (String)value;
                                break;

                            case "AUTHKEY":
                                this.authKey = (String)value;
                                break;

                            case "BILLINGADDRESS":
                                this.billingAddress = (String)value;
                                break;

                            case "BILLINGCITY":
                                this.billingCity = (String)value;
                                break;

                            case "BILLINGSTATE":
                                this.billingState = (String)value;
                                break;

                            case "BILLINGPOSTALCODE":
                                this.billingPostalCode = (String)value;
                                break;

                            case "CLIENT_MODE":
                                this.clientMode = (String)value;
                                break;

                            case "CLIENT_OPERATION":
                                this.clientOperation = (String)value;
                                break;

                            case "CLIENT_PROMPTFORTIP":
                                this.promptForTip = (String)value;
                                break;

                            case "CLIENT_PROMPTFORSIGNATURE":
                                // Boolean.valueOf, like the parseBoolean calls below, gives true
                                // only for "true" in any letter case. Any other text, such as
                                // "yes" or "1", gives false.
                                this.promptForSignature = Boolean.valueOf((String)value);
                                break;

                            case "CUSTOMERCOMMENTS":
                                this.customerComments = (String)value;
                                break;

                            case "INVOICENUMBER":
                                this.invoiceNumber = (String)value;
                                break;

                            case "CUSTOMERNAME":
                                this.customerName = (String)value;
                                break;

                            case "CUSTOMEREMAILADDRESS":
                                this.customerEmail = (String)value;
                                break;

                            case "CUSTOMERMOBILEPHONE":
                                this.customerPhone = (String)value;
                                break;

                            case "TERMINALID":
                                this.terminalId = (String)value;
                                break;

                            case "XWEBID":
                                this.xWebId = (String)value;
                                break;

                            case "CREATEALIAS":
                                this.createAlias = (String)value;
                                break;

                            case "TRANSACTIONTYPE":
                                // An unrecognised name gives UNKNOWN, and toXml turns that
                                // into an empty request.
                                this.transactionType = TransactionType.fromName((String)value);
                                break;

                            case "TRANSACTIONID":
                                this.transactionId = (String)value;
                                break;

                            case "DUPLICATEMODE":
                                this.duplicateMode = (String)value;
                                break;

                            case "LOCKINVOICENUMBER":
                                this.lockInvoiceNumber = Boolean.parseBoolean((String)value);
                                break;

                            case "LOCKBILLINGADDRESS":
                                this.lockBillingAddress = Boolean.parseBoolean((String)value);
                                break;

                            case "LOCKAMOUNT":
                                this.lockAmount = Boolean.parseBoolean((String)value);
                                break;

                            case "LOCKBILLINGPOSTALCODE":
                                this.lockBillingPostalCode = Boolean.parseBoolean((String)value);
                                break;

                            case "ENABLEPARTIALAPPROVALS":
                                this.enablePartialApprovals = Boolean.parseBoolean((String)value);
                                break;

                            case "RECEIPTHEADER":
                                this.receiptHeader = (String)value;
                                break;

                            case "RECEIPTFOOTER":
                                this.receiptFooter = (String)value;
                                break;

                            case "RECEIPTPOLICY":
                                this.receiptPolicy = (String)value;
                                break;

                            case "RECEIPTLINEITEMS":
                                this.receiptLineItems = (String)value;
                                break;

                            case "RECEIPTADDRESS":
                                this.receiptAddress = (String)value;
                                break;

                            case "RECEIPTPHONE":
                                this.receiptPhone = (String)value;
                                break;

                            case "ORDERID":
                                this.orderId = (String) value;
                                break;

                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the XML by string concatenation. The order of the wrapTag calls fixes the element
     * order, and the outer switch picks one of three shapes.
     */
    @Override
    public String toXml() {

        String format = null;

        final String SPECVERSION_TAG = "SpecVersion";
        final String XWEBID_TAG = "XWebID";
        final String TERMINALID_TAG = "TerminalID";
        final String AUTHKEY_TAG = "AuthKey";
        final String USERID_TAG = "UserID";
        final String PASSWORD_TAG = "Password";
        final String POSTYPE_TAG = "POSType";
        final String TRANSACTIONTYPE_TAG = "TransactionType";
        final String DEVICEENCRYPTEDDATA_TAG = "DeviceEncryptedData";
        final String ENCRYPTEDDATA_TAG = "EncryptedData";
        final String DUPLICATEMODE_TAG = "DuplicateMode";
        final String CUSTOMERPRESENT_TAG = "CustomerPresent";
        final String CARDPRESENT_TAG = "CardPresent";
        final String CREATEALIAS_TAG = "CreateAlias";
        final String RECEIPTFORMAT_TAG = "ReceiptFormat";
        final String PINCAPABILITIES_TAG = "PinCapabilities";
        final String TRACKCAPABILITIES_TAG = "TrackCapabilities";
        final String AMOUNT_TAG = "Amount";
        final String GRATUITY_TAG = "GratuityAmount";
        final String CUSTOMERCOMMENTS_TAG = "CustomerComments";
        final String INVOICENUMBER_TAG = "InvoiceNumber";
        final String CUSTOMERNAME_TAG = "CustomerName";
        final String CUSTOMERMOBILEPHONE_TAG = "CustomerPhoneNumber";
        final String CUSTOMEREMAILADDRESS_TAG = "CustomerEmailAddress";
        final String BILLINGADDRESS_TAG = "BillingAddress1";
        final String BILLINGADDRESS2_TAG = "Address"; // duplicate address param
        final String BILLINGCITY_TAG = "BillingCity";
        final String BILLINGSTATE_TAG = "BillingState";
        final String ZIP_TAG = "ZipCode";
        final String BILLINGPOSTALCODE_TAG = "BillingPostalCode"; // duplicate version of ZIP_TAG
        final String APPLICATIONNAME_TAG = "ApplicationName";
        final String APPLICATIONVERSION_TAG = "ApplicationVersion";
        final String ENABLEPARTIALAPPROVALS_TAG = "EnablePartialApprovals";

        // Public key retrieval sends credentials, POSType, the type and the two capability flags.
        // Sale and auth also send card data, flags, amount, customer, billing and application
        // elements. Every other type, UNKNOWN included, falls to the empty request.
        switch (this.transactionType) {

            case PublicKeyRetrievalTransaction:
                format = "<GatewayRequest>";
                format += wrapTag(this.version, SPECVERSION_TAG);
                format += wrapTag(this.xWebId, XWEBID_TAG);
                format += wrapTag(this.terminalId, TERMINALID_TAG);
                if (authKey != null && !authKey.isEmpty()) { format += wrapTag(this.authKey, AUTHKEY_TAG); } else {
                    if (userId != null && !userId.isEmpty()) { format += wrapTag(this.userId, USERID_TAG); }
                    if (password != null && !password.isEmpty()) { format += wrapTag(this.password, PASSWORD_TAG); }
                }
                format += wrapTag(TransactionSettings.platform, POSTYPE_TAG);
                format += wrapTag("PublicKeyRetrievalTransaction", TRANSACTIONTYPE_TAG);
                format += wrapTag(this.pinCapabilities, PINCAPABILITIES_TAG);
                format += wrapTag(this.trackCapabilities, TRACKCAPABILITIES_TAG);
                format += "</GatewayRequest>";
                break;

            case CreditSaleTransaction:
            case CreditAuthTransaction:
                format = "<GatewayRequest>";
                format += wrapTag(this.version, SPECVERSION_TAG);
                format += wrapTag(this.xWebId, XWEBID_TAG);
                format += wrapTag(this.terminalId, TERMINALID_TAG);

                // auth key is always preferred over user/password
                if (authKey != null && !authKey.isEmpty()) { format += wrapTag(this.authKey, AUTHKEY_TAG); } else {
                    if (userId != null && !userId.isEmpty()) { format += wrapTag(this.userId, USERID_TAG); }
                    if (this.password != null && !this.password.isEmpty()) { format += wrapTag(this.password, PASSWORD_TAG); }
                }

                format += wrapTag(TransactionSettings.platform, POSTYPE_TAG);

                // Only sale and auth reach this switch, so the default branch stands for
                // CreditAuthTransaction.
                switch (transactionType) {
                    case CreditSaleTransaction:
                        format += wrapTag("CreditSaleTransaction", TRANSACTIONTYPE_TAG);
                        break;
                    default:
                        format += wrapTag("CreditAuthTransaction", TRANSACTIONTYPE_TAG);
                        break;
                }

                // Device-encrypted data is sent in place of encryptedData, and when both are null
                // neither element is sent.
                if (this.hasDeviceEncryptedData()) {
                    format += wrapTag(this.deviceEncryptedData, DEVICEENCRYPTEDDATA_TAG);
                } else if (this.encryptedData != null) {
                    format += wrapTag(this.encryptedData, ENCRYPTEDDATA_TAG);
                }

                format += wrapTag(this.duplicateMode, DUPLICATEMODE_TAG);

                // These assignments change the object's own fields. After toXml the two flags hold
                // what was sent: "TRUE" when deviceEncryptedData is set and "FALSE" otherwise,
                // whatever they held before.
                if (this.hasDeviceEncryptedData()) {
                    this.cardPresent = "TRUE";
                    this.customerPresent = "TRUE";
                } else {
                    this.cardPresent = "FALSE";
                    this.customerPresent = "FALSE";
                }
                format += wrapTag(this.customerPresent, CUSTOMERPRESENT_TAG);
                format += wrapTag(this.cardPresent, CARDPRESENT_TAG);
                format += wrapTag(this.createAlias, CREATEALIAS_TAG);
                format += wrapTag(GatewayTypes.OutputFormat.TEXT_AND_XML.toString(), RECEIPTFORMAT_TAG); // *always* request a plain text receipt
                format += wrapTag(this.pinCapabilities, PINCAPABILITIES_TAG);
                format += wrapTag(this.trackCapabilities, TRACKCAPABILITIES_TAG);
                // Gratuity is always sent as zero.
                format += wrapTag("0.00", GRATUITY_TAG);
                format += wrapTag(enablePartialApprovals ? "TRUE" : "FALSE", ENABLEPARTIALAPPROVALS_TAG);
                // amount passes through stripFormatting before it is wrapped.
                format += wrapTag(stripFormatting(this.amount), AMOUNT_TAG);
                // Comments and invoice number are left out when null, while the customer and
                // billing fields below go to wrapTag even when null.
                if (this.customerComments != null) { format += wrapTag(this.customerComments, CUSTOMERCOMMENTS_TAG); }
                if (this.invoiceNumber != null) { format += wrapTag(this.invoiceNumber, INVOICENUMBER_TAG); }
                format += wrapTag(this.customerName, CUSTOMERNAME_TAG);
                format += wrapTag(this.customerEmail, CUSTOMEREMAILADDRESS_TAG);
                format += wrapTag(this.customerPhone, CUSTOMERMOBILEPHONE_TAG);
                // The one address value fills two elements, and the postal code below does the
                // same.
                format += wrapTag(this.billingAddress, BILLINGADDRESS_TAG);
                format += wrapTag(this.billingAddress, BILLINGADDRESS2_TAG);
                format += wrapTag(this.billingCity, BILLINGCITY_TAG);
                format += wrapTag(this.billingState, BILLINGSTATE_TAG);
                format += wrapTag(this.billingPostalCode, BILLINGPOSTALCODE_TAG);
                format += wrapTag(this.billingPostalCode, ZIP_TAG);
                format += wrapTag(this.applicationName, APPLICATIONNAME_TAG);
                format += wrapTag(this.applicationVersion, APPLICATIONVERSION_TAG);
                format += "</GatewayRequest>";
                break;

            default:
                // Every type without its own branch gets an element with no children.
                format = "<GatewayRequest>";
                format += "</GatewayRequest>";
                break;
        }

        return format;
    }

    /**
     * A value for a request that XWebLauncher sends. It goes as plain text: the gateway XML is
     * built, and escaped once, by GatewayMessages.buildGatewayRequest.
     */
    public static String encodeValue(String value) {
        return value;
    }

    public boolean hasDeviceEncryptedData() {
        // Only a null check is made, so an empty string also counts as device-encrypted data.
        return this.deviceEncryptedData != null;
    }

}
