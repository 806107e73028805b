/*
 * Encrypts text with an RSA public key that SettingsFile stores under the key name xWebId +
 * terminalId + "PublicKey". ensurePublicKey fills that entry when it is missing. It sends a
 * public-key retrieval transaction through XmlGateway to the environment's URL and keeps the
 * returned modulus through storePublicKey. encryptWithPublicKey reads the same entry, builds the
 * key from the modulus and a fixed exponent, and returns Base64 PKCS#1 cipher text. It should be
 * called only after a key has been stored; otherwise it returns an empty string.
 */
package com.telvofen.openedgemobile.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.common.base.Charsets;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.d.transaction.TransactionResponse;
import com.telvofen.openedgemobile.d.transaction.TransactionType;

public final class Rsa {

    /**
     * Encrypt with the public key stored for the given ID and terminal
     *
     * @param context    Context used to read the stored key
     * @param xWebId     ID the key was stored for
     * @param terminalId Terminal the key was stored for
     * @param content    Text to encrypt
     * @return Base64 encoded cipher text, or an empty string on failure
     */
    public static CharSequence encryptWithPublicKey(Context context, String xWebId, String terminalId, CharSequence content) {
        // For example, xWebId "A1" and terminalId "T9" read the entry "A1T9PublicKey". A null
        // stored value fails on the next lines and ends in the empty-string return.
        String publicKey = SettingsFile.getString(xWebId + terminalId + "PublicKey", context);
        String encryptedBase64 = "";
        try {
            byte[] contentBytes = content.toString().getBytes(Charsets.UTF_8);
            // The stored string is the Base64 form of the modulus bytes.
            byte[] publicKeyModBytes = Base64.decode(publicKey.getBytes(Charsets.UTF_8), Base64.DEFAULT);
            // public exponent 65537
            byte[] publicKeyExpBytes = Base64.decode("AQAB".getBytes(Charsets.UTF_8), Base64.DEFAULT);

            // drop the leading byte of the stored modulus
            byte[] publicKeyModFix = new byte[256];
            // Decoded byte i goes to slot i-1. A 257-byte modulus (one leading byte plus 256)
            // fills all 256 slots exactly. A shorter one leaves the tail slots zero. A longer one
            // overruns the array, and that exception ends in the empty-string return.
            int i = 1;
            while(i < publicKeyModBytes.length){
                publicKeyModFix[i - 1] =  publicKeyModBytes[i];
                i++;
            }

            // Signum 1 reads the bytes as unsigned, so a set top bit still gives a positive
            // modulus.
            BigInteger publicKeyMod = new BigInteger( 1, publicKeyModFix);
            BigInteger publicKeyExp = new BigInteger (publicKeyExpBytes);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(publicKeyMod, publicKeyExp);
            RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

            // With PKCS#1 v1.5 padding and a 256-byte modulus, the content can be at most 256 - 11
            // = 245 UTF-8 bytes. Longer content throws, and the method returns an empty string.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            byte[] encryptedBytes = cipher.doFinal(contentBytes);

            // Base64.DEFAULT wraps output lines at 76 characters and adds a trailing newline.
            encryptedBase64 = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        }catch (Exception e){
            // Every failure returns an empty string rather than throwing, so callers must check
            // for it.
            e.printStackTrace();
            return "";
        }
        return encryptedBase64;
    }


    public static boolean storePublicKey(Context context, String xWebId, String terminalId, String publicKey) {
        // Null values and strings under 128 characters are rejected before anything is written.
        if (publicKey == null || publicKey.length() < 128) return false;
        SettingsFile.saveString(xWebId + terminalId + "PublicKey", publicKey, context);
        // The value is read back after saving, and true is returned only if the stored string
        // matches the one passed in.
        String stored = SettingsFile.getString(xWebId + terminalId + "PublicKey", context);

        return publicKey.equals(stored);
    }

    public static boolean ensurePublicKey(Context context, String environment, String xWebId, String terminalId, String deviceName, String userId, String password, String authKey) {
        String pubKey = SettingsFile.getString(xWebId + terminalId + "PublicKey", context);
        // A stored key counts as present only above 128 characters. A key of exactly 128
        // characters, which storePublicKey accepts, is fetched again.
        if (pubKey != null && pubKey.length() > 128) return true;

        TransactionRequest request = new TransactionRequest(context);
        request.xWebId = xWebId;
        request.terminalId = terminalId;
        request.userId = userId;
        request.password = password;
        request.deviceName = deviceName;
        request.transactionType = TransactionType.PublicKeyRetrievalTransaction;
        request.authKey = authKey;


        // The match ignores case, so "qa" selects the QA URL. "DEV" and any unmatched name fall
        // through to the development URL. A null environment throws NullPointerException, which is
        // not caught here.
        GatewayUrl url = environment.toUpperCase().equals("PROD")   ? GatewayUrl.EDGE_TRANSACTION_PRODUCTION_URL
                       : environment.toUpperCase().equals("TEST")   ? GatewayUrl.EDGE_TRANSACTION_TEST_URL
                       : environment.toUpperCase().equals("CERT")   ? GatewayUrl.EDGE_TRANSACTION_CERT_URL
                       : environment.toUpperCase().equals("QA")     ? GatewayUrl.EDGE_TRANSACTION_QA_URL
                       : environment.toUpperCase().equals("G2")     ? GatewayUrl.EDGE_TRANSACTION_G2_URL
                       : GatewayUrl.EDGE_TRANSACTION_DEVELOPMENT_URL
                       ;

        // If the request fails, the bundle has ResponseCode 1001. storePublicKey returns false
        // without writing whenever the modulus it receives is null or under 128 characters.
        Bundle data = XmlGateway.sendTransaction(request, url);
        TransactionResponse r = new TransactionResponse(data);
        return storePublicKey(context, xWebId, terminalId, r.publicKeyModulus);
    }
}
