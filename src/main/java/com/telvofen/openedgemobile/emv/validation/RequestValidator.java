/*
 * Checks a transaction request's fields against per-type presence lists and per-field format
 * rules, and builds the small XML result documents returned to callers. validateRequest only tests
 * the request string for blankness. It reads the fields from
 * TransactionSettings.getResponseExtras, so that map must already hold this request's values. It
 * first reports every missing required name at once, then runs checkField over the known fields in
 * a fixed order and stops at the first failure, reporting through ActivityResultHelper. The last
 * transaction type seen is kept in shared static state.
 */
package com.telvofen.openedgemobile.emv.validation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

public final class RequestValidator {
    /**
     * Sale and auth requests need these six keys. Only presence is tested against this list;
     * formats are checked later by checkField.
     */
    private static String[] saleRequiredFields = new String[] {"APIVERSION", "XWEBID", "XWEBAUTHKEY",
            "XWEBTERMINALID", "AMOUNT", "TRANSACTIONTYPE"};

    /**
     * Used by return and online capture, which must also carry one of the orderIdFields keys.
     */
    private static String[] returnRequiredFields = new String[] {"APIVERSION", "XWEBID", "XWEBAUTHKEY",
            "XWEBTERMINALID", "AMOUNT", "TRANSACTIONTYPE"};

    /**
     * Either key is enough, and only presence is tested.
     */
    private static String[] orderIdFields = new String[] {"ORDERID", "TRANSACTIONID"};

    private static String[] updateRequiredFields = new String[] {"APIVERSION", "XWEBID", "XWEBAUTHKEY",
            "XWEBTERMINALID", "AMOUNT", "TRANSACTIONTYPE"};

    /**
     * Void leaves out AMOUNT, so a void without an amount passes the presence stage. An AMOUNT
     * that is sent is still format-checked later.
     */
    private static final String[] voidRequiredFields = new String[] {"APIVERSION", "XWEBID", "XWEBAUTHKEY",
            "XWEBTERMINALID", "TRANSACTIONTYPE"};

    /**
     * Setup needs only APIVERSION among the listed keys. TRANSACTIONTYPE must still be present to
     * reach this list.
     */
    private static String[] setupRequiredFields = new String[] {"APIVERSION"};

    /**
     * Set from each request that carries TRANSACTIONTYPE and read by the zero-amount rule. It is
     * static, so it is shared by all callers and persists between calls.
     */
    private static String lastTransactionType = "";

    /**
     * For example, ("0", "OK") yields <?xml
     * version='1.0'?><RESPONSE><RESULT>0</RESULT><RESULTMSG>OK</RESULTMSG></RESPONSE>. An empty
     * message drops the RESULTMSG element.
     */
    public static String buildResultXml(String parValue, String msgValue) {
        LinkedHashMap<String, String> responseHash = new LinkedHashMap<>();

        responseHash.put("RESULT", parValue);
        responseHash.put("RESULTMSG", msgValue);
        return toXml(responseHash);
    }

    /**
     * LinkedHashMap keeps insertion order, so elements appear in the order the caller put them.
     */
    private static String toXml(LinkedHashMap<String, String> responseHash) {
        StringBuilder sb = new StringBuilder();
        Set<String> set = responseHash.keySet();

        sb.append("<?xml version='1.0'?>");
        sb.append("<RESPONSE>");
        for (String tag : set) {
            String value = responseHash.get(tag);
            String xmlEntry = "";

            // An entry with a null or empty tag or value is dropped rather than written as an
            // empty element. Values are trimmed and tags are not.
            if (tag != null && value != null && !tag.isEmpty() && !value.isEmpty()) {
                xmlEntry = String.format("<%s>%s</%s>", tag, value.trim(), tag);
            }
            sb.append(xmlEntry);
        }
        sb.append("</RESPONSE>");
        return sb.toString();
    }

    /**
     * Returns either the empty string or a message ending in ", ", so callers can cut the same
     * two-character separator they use for field lists.
     */
    private static String orderIdMessage(Map<String, String> requestHash) {
        boolean orderIdMissing = true;
        String message = "";

        for (String orderIdField : RequestValidator.orderIdFields) {
            if (requestHash.containsKey(orderIdField)) {
                orderIdMissing = false;
            }
        }
        if (orderIdMissing) {
            message = message + "Either ORDERID or TRANSACTIONID must be sent, ";
        }
        return message;
    }

    public static boolean validateRequest(String xmlRequest) {
        // A null or blank string stops here with an empty-request report, before the field map is
        // read.
        if (TransactionUtils.isBlank(xmlRequest)) {
            ActivityResultHelper.reportEmptyRequest(null);
            return false;
        }

        // The map is raw, so values are cast to String where they are read.
        HashMap requestHash = TransactionSettings.getResponseExtras();

        // A null or empty map falls through to the final return false without any report.
        if (requestHash != null && !requestHash.isEmpty()) {
            if (requestHash.containsKey("TRANSACTIONTYPE")) {
                // This is assigned before the type is checked, so an unrecognised type still
                // replaces the stored one.
                lastTransactionType = (String) requestHash.get("TRANSACTIONTYPE");
                String fieldsError;
                switch (lastTransactionType) {
                    case "CREDITSALE":
                    case "CREDITAUTH":
                        fieldsError = "";
                        for (String saleRequiredField : RequestValidator.saleRequiredFields) {
                            if (!requestHash.containsKey(saleRequiredField)) {
                                fieldsError = fieldsError + saleRequiredField + ", ";
                            }
                        }
                        // Missing names are joined as "NAME, ". For example, missing XWEBID and
                        // AMOUNT gives "XWEBID, AMOUNT, ", and cutting two characters leaves
                        // "XWEBID, AMOUNT".
                        if (!TransactionUtils.isBlank(fieldsError)) {
                            fieldsError = String.copyValueOf(fieldsError.toCharArray(), 0,
                                    fieldsError.length() - ", ".length());
                        }
                        break;
                    case "CREDITRETURN":
                    case "CREDITONLINECAPTURE":
                        fieldsError = "";
                        for (String returnRequiredField : RequestValidator.returnRequiredFields) {
                            if (!requestHash.containsKey(returnRequiredField)) {
                                fieldsError = fieldsError + returnRequiredField + ", ";
                            }
                        }
                        // If AMOUNT is missing and neither order key is sent, the list becomes
                        // "AMOUNT, Either ORDERID or TRANSACTIONID must be sent, ", which the cut
                        // below ends at "must be sent".
                        fieldsError = fieldsError + RequestValidator.orderIdMessage(requestHash);
                        if (!TransactionUtils.isBlank(fieldsError)) {
                            fieldsError = String.copyValueOf(fieldsError.toCharArray(), 0,
                                    fieldsError.length() - ", ".length());
                        }
                        break;
                    case "PPDEDITSETUP":
                        fieldsError = "";
                        for (String setupRequiredField : RequestValidator.setupRequiredFields) {
                            if (!requestHash.containsKey(setupRequiredField)) {
                                fieldsError = fieldsError + setupRequiredField + ", ";
                            }
                        }
                        break;
                    case "CREDITUPDATE":
                        // missingUpdateFields already appends the order-id message, so only the
                        // separator cut remains here.
                        fieldsError = missingUpdateFields(requestHash);
                        if (!TransactionUtils.isBlank(fieldsError)) {
                            fieldsError = String.copyValueOf(fieldsError.toCharArray(), 0,
                                    fieldsError.length() - ", ".length());
                        }
                        break;
                    case "CREDITVOID":
                        fieldsError = missingVoidFields(requestHash);
                        if (!TransactionUtils.isBlank(fieldsError)) {
                            fieldsError = String.copyValueOf(fieldsError.toCharArray(), 0,
                                    fieldsError.length() - ", ".length());
                        }
                        break;
                    default:
                        // Any type not listed above is reported as an invalid TRANSACTIONTYPE.
                        ActivityResultHelper.reportInvalidField("TRANSACTIONTYPE");
                        return false;
                }
                // All missing names go out in one report. The format checks below run only once
                // every required key exists.
                if (!fieldsError.trim().isEmpty()) {
                    ActivityResultHelper.reportMissingFields(fieldsError);
                    return false;
                }

                // From here the first failing field ends validation, so a request with several bad
                // fields reports only the earliest one. APIVERSION must be exactly three
                // characters and match "1.0".
                if (!checkField(requestHash, "APIVERSION", true, "(1.0)", 3, 3)) {
                    ActivityResultHelper.reportInvalidField("APIVERSION");
                    return false;
                }

                // Exactly 12 digits; "12345" fails the length test before the pattern is tried.
                if (!checkField(requestHash, "XWEBID", true, "([0-9]*)", 12, 12)) {
                    ActivityResultHelper.reportInvalidField("XWEBID");
                    return false;
                }

                // Exactly 32 characters, each a letter or digit.
                if (!checkField(requestHash, "XWEBAUTHKEY", true, "^[A-Z|a-z|0-9]+$", 32, 32)) {
                    ActivityResultHelper.reportInvalidField("XWEBAUTHKEY");
                    return false;
                }

                // Exactly 8 digits.
                if (!checkField(requestHash, "XWEBTERMINALID", true, "([0-9]*)", 8, 8)) {
                    ActivityResultHelper.reportInvalidField("XWEBTERMINALID");
                    return false;
                }

                // Optional flags pass when absent or blank. When present they must be TRUE (4
                // characters) or FALSE (5 characters); "true" fails because the match is
                // case-sensitive.
                if (!checkField(requestHash, "ALLOWDUPLICATES", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("ALLOWDUPLICATES");
                    return false;
                }

                if (!checkField(requestHash, "TIPSUPPORT", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("TIPSUPPORT");
                    return false;
                }

                if (!checkField(requestHash, "PROMPTSIGNATURE", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("PROMPTSIGNATURE");
                    return false;
                }

                if (!checkField(requestHash, "PARTIALAPPROVALSUPPORT", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("PARTIALAPPROVALSUPPORT");
                    return false;
                }

                if (!checkField(requestHash, "CREATEALIAS", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("CREATEALIAS");
                    return false;
                }

                if (!checkField(requestHash, "LOCKAMOUNT", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("LOCKAMOUNT");
                    return false;
                }

                if (!checkField(requestHash, "LOCKBILLINGADDRESS", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("LOCKBILLINGADDRESS");
                    return false;
                }

                if (!checkField(requestHash, "LOCKBILLINGPOSTALCODE", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("LOCKBILLINGPOSTALCODE");
                    return false;
                }

                if (!checkField(requestHash, "LOCKINVOICENUMBER", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("LOCKINVOICENUMBER");
                    return false;
                }

                // Accepts 1 to 8 characters of digits with an optional one- or two-digit fraction.
                // "12.5" passes; "12.505" and ".5" fail.
                if (!checkField(requestHash, "AMOUNT", true, "[0-9]+([.][0-9]{1,2})?", 1, 8)) {
                    ActivityResultHelper.reportInvalidField("AMOUNT");
                    return false;
                } else if (!lastTransactionType.equals("CREDITAUTH")
                            && requestHash.containsKey("AMOUNT")
                            && checkField(requestHash, "AMOUNT", true, "0+.?0{0,2}", 1, 8)) {
                    // This branch runs only after the format check passes. Types other than
                    // CREDITAUTH reject zero amounts such as "0" or "0.00", which match the zero
                    // pattern, while CREDITAUTH may send zero. The report text is a sentence, not
                    // a field name.
                    ActivityResultHelper.reportInvalidField("Amount can not be zero.");
                    return false;
                }

                // Up to 100 characters: at least one allowed character, an @, then at least one
                // more character of any kind.
                if (!checkField(requestHash, "CUSTOMEREMAILADDRESS", false, "[A-Za-z0-9+_.-]+@(.+)",
                        0, 100)) {
                    ActivityResultHelper.reportInvalidField("CUSTOMEREMAILADDRESS");
                    return false;
                }

                // The free-text fields share this character set, but each has its own maximum: 50
                // here and for ORDERID, 20 for ZIP, 25 for INVOICENO, 26 for RECEIPTCARDHOLDERNAME
                // and 40 for the phone and receipt texts.
                if (!checkField(requestHash, "BILLINGADDRESS", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 50)) {
                    ActivityResultHelper.reportInvalidField("BILLINGADDRESS");
                    return false;
                }

                if (!checkField(requestHash, "ZIP", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 20)) {
                    ActivityResultHelper.reportInvalidField("ZIP");
                    return false;
                }

                if (!checkField(requestHash, "INVOICENO", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 25)) {
                    ActivityResultHelper.reportInvalidField("INVOICENO");
                    return false;
                }

                if (!checkField(requestHash, "RECEIPTCARDHOLDERNAME", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 26)) {
                    ActivityResultHelper.reportInvalidField("RECEIPTCARDHOLDERNAME");
                    return false;
                }

                if (!checkField(requestHash, "RECEIPTPHONE", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 40)) {
                    ActivityResultHelper.reportInvalidField("RECEIPTPHONE");
                    return false;
                }

                // Fails only if both forms reject the value. It passes when absent or blank, when
                // it is a 36-character hyphenated 8-4-4-4-12 hex string, or when it is 10 letters
                // or digits. A 12-character alphanumeric alias fails both.
                if (!checkField(requestHash, "ALIAS", false,
                        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}", 36, 36)
                        && !checkField(requestHash, "ALIAS", false, "^[A-Z|a-z|0-9]+$",
                        10, 10)) {
                    ActivityResultHelper.reportInvalidField("ALIAS");
                    return false;
                }

                // Same form as AMOUNT, but optional, and zero is allowed.
                if (!checkField(requestHash, "TIP", false, "[0-9]+([.][0-9]{1,2})?", 0, 8)) {
                    ActivityResultHelper.reportInvalidField("TIP");
                    return false;
                }

                if (!checkField(requestHash, "RECEIPTHEADER", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 40)) {
                    ActivityResultHelper.reportInvalidField("RECEIPTHEADER");
                    return false;
                }

                if (!checkField(requestHash, "RECEIPTFOOTER", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 40)) {
                    ActivityResultHelper.reportInvalidField("RECEIPTFOOTER");
                    return false;
                }

                if (!checkField(requestHash, "RECEIPTPOLICY", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 40)) {
                    ActivityResultHelper.reportInvalidField("RECEIPTPOLICY");
                    return false;
                }

                if (!checkField(requestHash, "RECEIPTLINEITEMS", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 40)) {
                    ActivityResultHelper.reportInvalidField("RECEIPTLINEITEMS");
                    return false;
                }

                if (!checkField(requestHash, "RECEIPTADDRESS", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 40)) {
                    ActivityResultHelper.reportInvalidField("RECEIPTADDRESS");
                    return false;
                }

                if (!checkField(requestHash, "AUTOSUBMIT", false, "(TRUE|FALSE)", 4, 5)) {
                    ActivityResultHelper.reportInvalidField("AUTOSUBMIT");
                    return false;
                }

                // Only the format is checked here; the rule that a return, capture, void or update
                // must carry ORDERID or TRANSACTIONID is enforced earlier by orderIdMessage.
                if (!checkField(requestHash, "ORDERID", false,
                        "^[A-Za-z0-9'_ :;!\"\t\r\n\\`'-.,=@/&|~#^?%*()$+]+$", 0, 50)) {
                    ActivityResultHelper.reportInvalidField("ORDERID");
                    return false;
                }

                // Every check passed. A valid request does not change the shared field map.
                return true;
            } else {
                // A request without TRANSACTIONTYPE is reported as missing that one field.
                ActivityResultHelper.reportMissingFields("TRANSACTIONTYPE");
                return false;
            }
        }
        return false;
    }

    /**
     * A present, non-blank value must fit the length range and then match the pattern in full. A
     * present but blank value fails only when mandatory. An absent key passes even when mandatory,
     * because presence is enforced by the required-field lists.
     */
    private static boolean checkField(HashMap<String, String> requestHash, String fieldName, boolean mandatory,
                               String validationPattern, int fieldMinLen, int fieldMaxLen) {
        if (requestHash.containsKey(fieldName)) {
            String parameter = requestHash.get(fieldName);
            if (!TransactionUtils.isBlank(parameter)) {
                if (parameter.length() < fieldMinLen || parameter.length() > fieldMaxLen) {
                    return false;
                }
                // The pattern is compiled on each call, and matches() must consume the whole
                // value, so patterns without ^ and $ are still full-string checks.
                Pattern requestPattern = Pattern.compile(validationPattern);
                Matcher matchPattern = requestPattern.matcher(parameter);
                return matchPattern.matches();
            }
            if (mandatory) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the missing names plus any order-id message, still ending in ", ". The caller cuts
     * that separator off.
     */
    private static String missingVoidFields(Map<String, String> requestHash) {
        String fieldsError = "";
        for (String voidRequiredField : voidRequiredFields) {
            if (!requestHash.containsKey(voidRequiredField)) {
                fieldsError = fieldsError + voidRequiredField + ", ";
            }
        }
        fieldsError = fieldsError + orderIdMessage(requestHash);
        return fieldsError;
    }

    /**
     * Same as missingVoidFields, except that AMOUNT is among the required keys.
     */
    private static String missingUpdateFields(Map<String, String> requestHash) {
        String fieldsError = "";
        for (String updateRequiredField : updateRequiredFields) {
            if (!requestHash.containsKey(updateRequiredField)) {
                fieldsError = fieldsError + updateRequiredField + ", ";
            }
        }
        fieldsError = fieldsError + orderIdMessage(requestHash);
        return fieldsError;
    }
}
