/*
 * Stand-in for the BBPOS reader SDK, written from the app's calls (ParameterSetTask,
 * StartTransactionTask and the com.bbpos.b.a_2 stand-in); not the vendor's code. It does real
 * BER-TLV encoding: tag, then length (short form, or 81/82 long form), then value, all as upper-case
 * hex text.
 */
package com.bbpos.bbdevice001;

import java.math.BigDecimal;

public final class TlvEncoder {

    private TlvEncoder() {
    }

    /**
     * True for a non-null string of whole bytes written as hex digits.
     */
    public static boolean isHex(String text) {
        return text != null && text.length() % 2 == 0 && text.matches("[0-9A-Fa-f]*");
    }

    /**
     * Encodes one TLV element. The value may be hex text (taken as the bytes), other digit text
     * (BCD, left-padded with 0), any other text (ASCII), a Boolean (01/00), a Number (BCD), an enum
     * constant (one byte, its ordinal) or an array of these (concatenated).
     *
     * @return the element as hex text, or null when the tag or the value cannot be encoded
     */
    public static String encode(Object value, String tag) {
        String hex = valueHex(value);
        if (hex == null || !isHex(tag) || tag.length() == 0) {
            return null;
        }
        return tag.toUpperCase() + lengthHex(hex.length() / 2) + hex;
    }

    /**
     * Encodes the amount tags: 9F02 amount (n12, in cents), 9F03 cashback (n12), 5F2A currency
     * (n3) and 9C transaction type, each only when its value is given.
     *
     * @param outFlag outFlag[0] is set to 1 when a cashback amount is given for a transaction type
     *                other than CASHBACK
     * @return the elements as hex text, or null when a value is invalid or cashback is refused
     */
    public static String encodeAmount(Object amount, Object cashback, Object currency,
                                      Object transactionType, int[] outFlag) {
        String amountDigits = amountDigits(amount == null ? "0" : amount);
        String cashbackDigits = cashback == null ? null : amountDigits(cashback);
        if (amountDigits == null || (cashback != null && cashbackDigits == null)) {
            return null;
        }
        String typeName = transactionType == null ? null
                : (transactionType instanceof Enum ? ((Enum<?>) transactionType).name() : transactionType.toString());
        if (cashbackDigits != null && Long.parseLong(cashbackDigits) != 0 && !"CASHBACK".equals(typeName)) {
            if (outFlag != null && outFlag.length > 0) {
                outFlag[0] = 1;
            }
            return null;
        }

        StringBuilder tlv = new StringBuilder(encode(amountDigits, "9F02"));
        if (cashbackDigits != null) {
            tlv.append(encode(cashbackDigits, "9F03"));
        }
        if (currency != null) {
            String code = currency.toString();
            if (!code.matches("[0-9]{1,4}")) {
                return null;
            }
            tlv.append(encode(String.format("%4s", code).replace(' ', '0'), "5F2A"));
        }
        if (typeName != null) {
            String processingCode = processingCode(typeName);
            if (processingCode == null) {
                return null;
            }
            tlv.append(encode(processingCode, "9C"));
        }
        return tlv.toString();
    }

    /**
     * The message bytes of a TLV payload given as hex text.
     */
    public static byte[] encodeMessage(String tlv) {
        String hex = tlv == null ? "" : tlv;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String valueHex(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            String text = (String) value;
            if (isHex(text)) {
                return text.toUpperCase();
            }
            if (text.matches("[0-9]+")) {
                return "0" + text;
            }
            StringBuilder ascii = new StringBuilder();
            for (char c : text.toCharArray()) {
                if (c > 0xFF) {
                    return null;
                }
                ascii.append(String.format("%02X", (int) c));
            }
            return ascii.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "01" : "00";
        }
        if (value instanceof Number) {
            String digits = String.valueOf(((Number) value).longValue());
            return digits.startsWith("-") ? null : valueHex(digits);
        }
        if (value instanceof Enum) {
            return String.format("%02X", ((Enum<?>) value).ordinal() & 0xFF);
        }
        if (value instanceof Object[]) {
            StringBuilder joined = new StringBuilder();
            for (Object element : (Object[]) value) {
                String part = valueHex(element);
                if (part == null) {
                    return null;
                }
                joined.append(part);
            }
            return joined.toString();
        }
        return null;
    }

    private static String lengthHex(int length) {
        if (length < 0x80) {
            return String.format("%02X", length);
        } else if (length <= 0xFF) {
            return String.format("81%02X", length);
        }
        return String.format("82%04X", length);
    }

    /**
     * Decimal amount text ("12.5", "12.50", "0") as 12 digits of cents, or null.
     */
    private static String amountDigits(Object amount) {
        try {
            long cents = new BigDecimal(amount.toString().trim()).movePointRight(2).longValueExact();
            return cents < 0 || cents > 999999999999L ? null : String.format("%012d", cents);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * EMV transaction type (tag 9C) for a transaction kind name.
     */
    private static String processingCode(String typeName) {
        switch (typeName) {
            case "GOODS":
            case "SERVICES":
                return "00";
            case "CASHBACK":
                return "09";
            case "REFUND":
                return "20";
            case "INQUIRY":
                return "31";
            case "TRANSFER":
                return "40";
            case "PAYMENT":
                return "50";
            default:
                return null;
        }
    }
}
