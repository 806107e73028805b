// Stand-in for the payment gateway (not the real service): written from the requests the app sends
// and the fields it reads; all state is in memory. This file: the card behind a request.
package com.telvofen.gatewaystub;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.time.YearMonth;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/** A card number with its expiry (MMYY), cardholder name and how it was entered. */
final class Card {
    private static final Pattern TRACK1 = Pattern.compile("%?B(\\d{12,19})\\^([^^]{0,26})\\^(\\d{2})(\\d{2})");
    private static final Pattern TRACK2 = Pattern.compile(";?(\\d{12,19})=(\\d{2})(\\d{2})");
    /** EMV track 2 equivalent data (tag 57) written as hex digits: PAN 'D' YYMM. */
    private static final Pattern TAG57 = Pattern.compile("^(\\d{12,19})D(\\d{2})(\\d{2})");
    private static final Pattern HEX = Pattern.compile("(?:[0-9A-Fa-f]{2})+");

    String pan;
    String exp;
    String name = "";
    String cardCode = "";
    /** AcctNumSource: MANUAL, TRACK1, TRACK2, CHIP or ALIAS. */
    String source;

    Card(String pan, String exp, String source) {
        this.pan = pan;
        this.exp = exp;
        this.source = source;
    }

    /**
     * Reads a card reader's DeviceEncryptedData ("WALKER|ksn|t1|t2|t3|", "SECUREMAG-HID|...",
     * "DYNAMAG-KBE|..." ...): every '|'-separated part is searched as text and, when it is hex,
     * hex-decoded, for track 1 (%BPAN^NAME^YYMM) and track 2 (;PAN=YYMM). Null when none is found.
     */
    static Card fromDevice(String data) {
        Matcher t1 = null, t2 = null;
        for (String part : data.trim().split("\\|")) {
            String[] forms = HEX.matcher(part).matches() ? new String[] {hexText(part), part} : new String[] {part};
            for (String text : forms) {
                Matcher m = TRACK1.matcher(text);
                if (t1 == null && m.find()) t1 = m;
                m = TRACK2.matcher(text);
                if (t2 == null && m.find()) t2 = m;
                m = TAG57.matcher(text);
                if (t2 == null && m.find()) t2 = m;
            }
        }
        Card card;
        if (t2 != null) {
            card = new Card(t2.group(1), t2.group(3) + t2.group(2), "TRACK2");
        } else if (t1 != null) {
            card = new Card(t1.group(1), t1.group(4) + t1.group(3), "TRACK1");
        } else {
            return null;
        }
        if (t1 != null) card.name = t1.group(2).trim();
        return card;
    }

    /** The app's EncryptedData: Base64 of RSA/PKCS#1 over "<AcctNum>..</AcctNum><ExpDate>..</ExpDate>[<CardCode>..</CardCode>]". */
    static Card fromEncrypted(String base64, PrivateKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        String text = new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
        Card card = new Card(tag(text, "AcctNum"), tag(text, "ExpDate"), "MANUAL");
        card.cardCode = tag(text, "CardCode");
        return card;
    }

    private static String tag(String text, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String hexText(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    static boolean luhn(String pan) {
        if (pan == null || !pan.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** True for MMYY with a month 01-12. */
    boolean validExpiry() {
        return exp != null && exp.matches("(0[1-9]|1[0-2])\\d{2}");
    }

    boolean expired(YearMonth now) {
        return YearMonth.of(2000 + Integer.parseInt(exp.substring(2)), Integer.parseInt(exp.substring(0, 2))).isBefore(now);
    }

    String brand() {
        if (pan.startsWith("4")) return "Visa";
        if (pan.matches("5[1-5].*|2[2-7].*")) return "MasterCard";
        if (pan.matches("3[47].*")) return "Amex";
        if (pan.startsWith("601104")) return "Paypal";
        if (pan.matches("6011.*|62.*|64.*|65.*")) return "Discover";
        if (pan.matches("30.*|36.*|38.*")) return "DinersClub";
        if (pan.matches("35.*|2131.*|1800.*")) return "JCB";
        return "Unknown";
    }

    String brandShort() {
        switch (brand()) {
            case "Visa": return "VS";
            case "MasterCard": return "MC";
            case "Amex": return "AX";
            case "Discover": return "DS";
            case "DinersClub": return "DC";
            case "JCB": return "JC";
            case "Paypal": return "PP";
            default: return "UN";
        }
    }

    String masked() {
        return "X".repeat(pan.length() - 4) + pan.substring(pan.length() - 4);
    }
}
