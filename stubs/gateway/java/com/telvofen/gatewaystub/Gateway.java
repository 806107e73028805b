// Stand-in for the payment gateway (not the real service): written from the requests the app sends
// and the fields it reads; all state is in memory. This file: seed data, credentials, user
// functions, public key, one-time keys and the report-home reply.
package com.telvofen.gatewaystub;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The gateway's state and request handling; every answer is a map of response fields. */
final class Gateway {

    /** An answer other than success: a response code with its description (and optional extra fields). */
    static final class Failure extends RuntimeException {
        final String code;
        final Map<String, Object> extra = new LinkedHashMap<>();

        Failure(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    static Failure field(String name) {
        return new Failure("216", "Improper Field Data  " + name);
    }

    static final class User {
        String id, password, company, role, xwebId, authKey, email, answer;
        int questionId, daysToExpiry;
        boolean mustChange;
        List<String> terminals;
    }

    static final class Terminal {
        String id, xwebId, name, nickname, type, industry;
    }

    /** A one-time key: the request it was issued for, and the result once the hosted form was posted. */
    static final class Otk {
        String key;
        Map<String, String> request;
        User user;
        Map<String, Object> result;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Terminal> terminals = new LinkedHashMap<>();
    /** Test cards from the seed: PAN -> {balance or "-", result code}. */
    final Map<String, String[]> testCards = new HashMap<>();
    final Map<String, Otk> otks = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final KeyPair keys;
    final Payments payments;
    String appVersion = "";

    Gateway(BufferedReader seed) throws IOException {
        for (String line = seed.readLine(); line != null; line = seed.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            switch (f[0]) {
                case "version":
                    appVersion = f[1];
                    break;
                case "user":
                    User u = new User();
                    u.id = f[1]; u.password = f[2]; u.company = f[3]; u.role = f[4]; u.xwebId = f[5]; u.authKey = f[6];
                    u.email = f[7]; u.questionId = Integer.parseInt(f[8]); u.answer = f[9];
                    u.daysToExpiry = Integer.parseInt(f[10]); u.mustChange = Boolean.parseBoolean(f[11]);
                    u.terminals = new ArrayList<>(Arrays.asList(f[12].split(",")));
                    users.put(u.id, u);
                    break;
                case "terminal":
                    Terminal t = new Terminal();
                    t.id = f[1]; t.xwebId = f[2]; t.name = f[3]; t.nickname = f[4]; t.type = f[5]; t.industry = f[6];
                    terminals.put(t.id, t);
                    break;
                case "card":
                    testCards.put(f[1], new String[] {f[2], f[3]});
                    break;
                default:
                    throw new IOException("Unknown seed line: " + line);
            }
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            keys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        payments = new Payments(this);
    }

    static boolean has(String value) {
        return value != null && !value.isEmpty();
    }

    static Map<String, Object> answer(String code, String description) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ResponseCode", code);
        r.put("ResponseDescription", description);
        return r;
    }

    /** Answers one &lt;GatewayRequest&gt; given as its child elements. */
    synchronized Map<String, Object> handle(Map<String, String> rq) {
        try {
            if ("POLL".equalsIgnoreCase(rq.get("ResponseMode"))) return poll(rq);
            String function = rq.get("Function");
            if (has(function)) {
                switch (function) {
                    case "QueryUser": return queryUser(rq);
                    case "EmailUserID": return emailUserId(rq);
                    case "GetSecurityQuestions": return securityQuestion(rq);
                    case "ResetPassword": return resetPassword(rq);
                    case "UpdateUserCredentials": return updateCredentials(rq);
                    case "GetReceipt": return payments.receipt(rq, auth(rq, true));
                    default: throw field("Function");
                }
            }
            String type = rq.get("TransactionType");
            switch (type == null ? "" : type) {
                case "PublicKeyRetrievalTransaction":
                    auth(rq, true);
                    Map<String, Object> r = answer("000", "Success");
                    r.put("PublicKeyModulus", publicKeyModulus());
                    return r;
                case "CreditSaleTransaction":
                case "CreditAuthTransaction":
                case "CreditReturnTransaction":
                case "CreditVoidTransaction":
                case "CreditUpdateTransaction":
                case "CreditCaptureTransaction":
                    return payments.transaction(rq, auth(rq, true), type);
                case "BatchRequestTransaction":
                    auth(rq, true);
                    return payments.batch(rq);
                default:
                    throw field("TransactionType");
            }
        } catch (Failure f) {
            Map<String, Object> r = answer(f.code, f.getMessage());
            r.putAll(f.extra);
            return r;
        }
    }

    /**
     * Checks XWebID + AuthKey, or UserID + Password (with XWebID when sent); with needTerminal,
     * TerminalID must be one of the user's terminals.
     */
    User auth(Map<String, String> rq, boolean needTerminal) {
        String authKey = rq.get("AuthKey"), userId = rq.get("UserID"), xwebId = rq.get("XWebID");
        User user = null;
        if (has(authKey)) {
            for (User u : users.values()) if (u.authKey.equals(authKey) && u.xwebId.equals(xwebId)) user = u;
            if (user == null) throw new Failure("210", "Invalid XWebID, TerminalID or AuthKey");
        } else {
            user = users.get(userId);
            if (user == null || !user.password.equals(rq.get("Password")) || (has(xwebId) && !xwebId.equals(user.xwebId)))
                throw new Failure("210", "Invalid user credentials");
            if (user.mustChange) throw new Failure("212", "Password must be changed");
        }
        if (needTerminal && !has(rq.get("TerminalID"))) throw field("TerminalID");
        if (needTerminal && !user.terminals.contains(rq.get("TerminalID")))
            throw new Failure("210", "Invalid XWebID, TerminalID or AuthKey");
        return user;
    }

    private Map<String, Object> queryUser(Map<String, String> rq) {
        User u = users.get(rq.get("UserID"));
        if (u == null || !u.password.equals(rq.get("Password"))) throw new Failure("210", "Invalid user credentials");
        if (u.mustChange) throw new Failure("212", "Password must be changed");
        Map<String, Object> r = answer("200", "Success");
        r.put("CompanyName", u.company);
        r.put("UserRole", u.role);
        r.put("XWebID", u.xwebId);
        r.put("authKey", u.authKey);
        r.put("DaysToPasswordExpiration", Integer.toString(u.daysToExpiry));
        r.put("NumberOfTerminals", Integer.toString(u.terminals.size()));
        for (int i = 1; i <= u.terminals.size(); i++) {
            Terminal t = terminals.get(u.terminals.get(i - 1));
            r.put("TerminalID" + i, t.id);
            r.put("TerminalName" + i, t.name);
            if (has(t.nickname)) r.put("TerminalNickname" + i, t.nickname);
            r.put("TerminalType" + i, t.type);
            r.put("Industry" + i, t.industry);
        }
        return r;
    }

    private Map<String, Object> emailUserId(Map<String, String> rq) {
        String email = rq.get("EmailAddress");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                // Nothing is mailed in this stub: the user ID only goes to standard output,
                // although the answer (code 203) reports it as sent to the address.
                System.out.println("[gateway] mail to " + u.email + ": your user ID is " + u.id);
                return answer("203", "User ID sent to " + u.email);
            }
        }
        throw field("EmailAddress");
    }

    private User knownUser(Map<String, String> rq) {
        User u = users.get(rq.get("UserID"));
        if (u == null) throw new Failure("210", "Invalid user credentials");
        if (u.questionId == 0) throw new Failure("213", "Security question not set");
        return u;
    }

    private Map<String, Object> securityQuestion(Map<String, String> rq) {
        Map<String, Object> r = answer("204", "Security question retrieved");
        r.put("SecurityQuestionID", Integer.toString(knownUser(rq).questionId));
        return r;
    }

    /** A right answer sets a temporary password (mailed, here printed) that must be changed at the next login. */
    private Map<String, Object> resetPassword(Map<String, String> rq) {
        User u = knownUser(rq);
        String answer = rq.get("SecurityAnswer");
        if (answer == null || !answer.trim().equalsIgnoreCase(u.answer)) throw new Failure("210", "Invalid user credentials");
        u.password = "Tmp#" + (100000 + random.nextInt(900000));
        u.mustChange = true;
        System.out.println("[gateway] mail to " + u.email + ": temporary password for " + u.id + " is " + u.password);
        return answer("205", "Password reset; a temporary password was sent to " + u.email);
    }

    private Map<String, Object> updateCredentials(Map<String, String> rq) {
        User u = users.get(rq.get("UserID"));
        if (u == null || !u.password.equals(rq.get("Password"))) throw new Failure("210", "Invalid user credentials");
        String newPassword = rq.get("NewPassword");
        if (newPassword == null || newPassword.length() < 8 || newPassword.length() > 15) throw field("NewPassword");
        if (newPassword.equals(u.password)) throw new Failure("215", "New password must differ from the current password");
        int question;
        try {
            question = Integer.parseInt(rq.get("NewSecurityQuestionID"));
        } catch (NumberFormatException e) {
            question = 0;
        }
        String answer = rq.get("NewSecurityAnswer");
        if (question < 1 || question > 8 || !has(answer)) throw new Failure("213", "Security question and answer must be set");
        u.password = newPassword;
        u.questionId = question;
        u.answer = answer.trim();
        u.mustChange = false;
        u.daysToExpiry = 90;
        return answer("206", "User credentials updated");
    }

    /** The public modulus as util/Rsa reads it: Base64 of a leading 0 byte and the 256 modulus bytes. */
    String publicKeyModulus() {
        byte[] modulus = ((RSAPublicKey) keys.getPublic()).getModulus().toByteArray();
        byte[] out = new byte[257];
        System.arraycopy(modulus, 0, out, 257 - modulus.length, modulus.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** A sale or auth without any card data gets a one-time key for the hosted form (code 100). */
    Map<String, Object> issueOtk(Map<String, String> rq, User user) {
        Otk otk = new Otk();
        otk.key = new BigInteger(128, random).toString(16).toUpperCase();
        otk.request = new HashMap<>(rq);
        otk.user = user;
        otks.put(otk.key, otk);
        Map<String, Object> r = answer("100", "One-time key issued");
        r.put("OTK", otk.key);
        return r;
    }

    /** The hosted form's key; the app may glue extra text straight after it in the form address. */
    synchronized Otk findOtk(String value) {
        if (value == null) return null;
        for (Otk otk : otks.values()) if (value.startsWith(otk.key)) return otk;
        return null;
    }

    private Map<String, Object> poll(Map<String, String> rq) {
        Otk otk = findOtk(rq.get("OTK"));
        if (otk == null) throw field("OTK");
        auth(rq, has(rq.get("TerminalID")));
        return otk.result != null ? otk.result : answer("102", "Waiting for the hosted payment form");
    }

    /** The hosted form was posted: the transaction the key was issued for, with the typed card. */
    synchronized Map<String, Object> submitForm(Otk otk, Map<String, String> form) {
        Map<String, String> rq = new HashMap<>(otk.request);
        for (String name : new String[] {"AcctNum", "ExpDate", "CardCode"}) rq.put(name, form.getOrDefault(name, "").replaceAll("\\D", ""));
        rq.put("CardholderName", form.getOrDefault("CardholderName", "").trim());
        Map<String, Object> r = handle(rq);
        String code = String.valueOf(r.get("ResponseCode"));
        if (!code.equals("216") && !code.equals("210")) otk.result = r;
        return r;
    }

    /** Report home (&lt;xchargeInfo&gt;): the upgrade reply for the version the app reports. */
    synchronized Map<String, Object> reportHome(Map<String, String> info) {
        String version = info.getOrDefault("xcVersion", "");
        boolean older = compareVersions(version, appVersion) < 0;
        System.out.println("[gateway] report home: XWebID " + info.get("id1") + ", terminal " + info.get("id2")
                + ", user " + info.get("id3") + ", version " + version + ", " + info.get("installType"));
        Map<String, Object> r = answer("000", "Report received");
        r.put("upgradeRequired", older ? "TRUE" : "FALSE");
        r.put("upgradeVersionRequired", appVersion);
        r.put("upgradeFilename", older ? "OpenEdgeMobile-" + appVersion + ".apk" : "");
        r.put("upgradeMessage", older ? "Version " + appVersion + " is available; this device has " + version + "."
                : "Version " + version + " is current.");
        return r;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            BigDecimal p = new BigDecimal(i < x.length && !x[i].isEmpty() ? x[i] : "0");
            BigDecimal q = new BigDecimal(i < y.length && !y[i].isEmpty() ? y[i] : "0");
            if (p.compareTo(q) != 0) return p.compareTo(q);
        }
        return 0;
    }
}
