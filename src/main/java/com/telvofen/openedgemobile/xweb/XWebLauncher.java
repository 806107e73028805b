/*
 * Builds the intents that start MainActivity for one XWeb request each and starts them for a
 * result. Each operation has a fixed request code (1–6 or 8), and launchTransaction uses the
 * caller's code, so onActivityResult can tell the replies apart. Every request sets
 * Client_Operation. All but setup also carry Client_Mode from AppConfig.environment and a
 * SpecVersion, and most name the call in a Function extra. Values come from the static AppConfig
 * and TransactionSettings fields at call time, so those fields must be filled before a launch.
 */
package com.telvofen.openedgemobile.xweb;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.edgelinkmobile.MainActivity;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.device.EmvManager;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.emv.transaction.TransactionLookup;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

import java.util.HashMap;

public final class XWebLauncher {

    public static String PRODUCT_VERSION = "XWebSecure3.5";

    /**
     * Sends only Client_Operation=SETUP, under request code 4.
     */
    public static void launchSetup(Activity context) {
        Intent launchSetup = new Intent(context, MainActivity.class)
                .putExtra("Client_Operation", "SETUP");
        context.startActivityForResult(launchSetup, 4);
    }

    /**
     * Requests the receipt for transactionId as text with signature, labelled as the customer
     * copy. The signature line follows TransactionSettings.promptEnabled as it stands at call
     * time.
     */
    public static void launchReceipt(Activity context, String xWebId, String terminalId, String username, String password, String authKey, String transactionId) {
        Intent launchReceipt = new Intent(context, MainActivity.class)
                .putExtra("Client_Operation", "DTG")
                .putExtra("Client_Mode", TextUtils.htmlEncode(AppConfig.environment))
                .putExtra("Client_AutoProcess", "TRUE")
                .putExtra("Function", "GetReceipt")
                .putExtra("SpecVersion", TextUtils.htmlEncode(TransactionSettings.getSpecVersion()))
                .putExtra("XWebID", TextUtils.htmlEncode(xWebId))
                .putExtra("TerminalID", TextUtils.htmlEncode(terminalId))
                .putExtra("TransactionID", TextUtils.htmlEncode(transactionId))
                .putExtra("ReceiptFormat", "TEXT_AND_SIGNATURE")
                .putExtra("ReceiptSignatureLine", TransactionSettings.promptEnabled ? "TRUE" : "FALSE")
                .putExtra("ReceiptCopyLabel", "CUSTOMER_COPY");
        // An AuthKey is sent in place of credentials. Otherwise, UserID and
        // Password are each added only when non-empty.
        if (authKey != null && !authKey.isEmpty()) {
            launchReceipt.putExtra("AuthKey", TextUtils.htmlEncode(authKey));
        }
        else {
            // UserID and Password are passed as given, without htmlEncode, unlike the IDs above.
            if (username != null && !username.isEmpty()) {
                launchReceipt.putExtra("UserID", username);
            }
            if (password != null && !password.isEmpty()) {
                launchReceipt.putExtra("Password", password);
            }
        }
        context.startActivityForResult(launchReceipt, 8);
    }

    /**
     * No credentials are sent. The address goes unencoded under request code 5.
     */
    public static void launchEmailUserId(String emailAddress, Activity context) {
        Intent launchEmailUserID = new Intent(context, MainActivity.class)
                .putExtra("Client_Operation", "DTG")
                .putExtra("Client_Mode", TextUtils.htmlEncode(AppConfig.environment))
                .putExtra("SpecVersion", TextUtils.htmlEncode(TransactionSettings.getSpecVersion()))
                .putExtra("Function", "EmailUserID")
                .putExtra("EmailAddress", emailAddress);
        context.startActivityForResult(launchEmailUserID, 5);
    }


    /**
     * Sends no password. The user ID and security answer go unencoded under request code 3.
     */
    public static void launchResetPassword(String username, String answer, Activity context) {
        Intent launchResetPassword = new Intent(context, MainActivity.class)
                .putExtra("Client_Operation", "DTG")
                .putExtra("Client_Mode", TextUtils.htmlEncode(AppConfig.environment))
                .putExtra("SpecVersion", TextUtils.htmlEncode(TransactionSettings.getSpecVersion()))
                .putExtra("Function", "ResetPassword")
                .putExtra("UserID", username)
                .putExtra("SecurityAnswer", answer);
        context.startActivityForResult(launchResetPassword, 3);
    }


    /**
     * questionId is sent as decimal text, e.g. 3 becomes "3". The old and new credentials go
     * unencoded.
     */
    public static void launchUpdateCredentials(String username, String password, String newPassword, int questionId, String answer, Activity context) {
        Intent launchUpdateCredentials = new Intent(context, MainActivity.class)
                .putExtra("Client_Operation", "DTG")
                .putExtra("Client_Mode", TextUtils.htmlEncode(AppConfig.environment))
                .putExtra("SpecVersion", TextUtils.htmlEncode(TransactionSettings.getSpecVersion()))
                .putExtra("Function", "UpdateUserCredentials")
                .putExtra("UserID", username)
                .putExtra("Password", password)
                .putExtra("NewPassword", newPassword)
                .putExtra("NewSecurityQuestionID", Integer.toString(questionId))
                .putExtra("NewSecurityAnswer", answer);
        context.startActivityForResult(launchUpdateCredentials, 6);
    }


    /**
     * Each params entry is copied after the fixed extras, so a key matching one of them, such as
     * SpecVersion, replaces it.
     */
    public static void launchQueryUser(HashMap<String, String> params, Activity context) {
        Intent launchQueryUser = new Intent(context, MainActivity.class)
                .putExtra("Client_Operation", "DTG")
                .putExtra("Client_Mode", TextUtils.htmlEncode(AppConfig.environment))
                .putExtra("SpecVersion", TextUtils.htmlEncode(TransactionSettings.getSpecVersion()))
                .putExtra("Function", "QueryUser");

        for (String key : params.keySet()) {
            launchQueryUser.putExtra(key, params.get(key));
        }

        context.startActivityForResult(launchQueryUser, 1);
    }

    public static void launchTransaction(HashMap<String, String> params, Activity context, int requestCode) {
        // A null reader counts as no EMV support, leaving emv false.
        CardReader cardReader = EmvManager.getInstance(context);
        Boolean emv = false;
        if (cardReader != null) {
            emv = cardReader.supportsMode(CardType.ReaderCapability.CONNECTED);
        }

        // These extras are the same for every transaction. The spec version, track capabilities
        // and credentials are chosen by the checks below.
        Intent vIntent = new Intent(context, MainActivity.class)
                .putExtra("Client_Operation", "DTG")
                .putExtra("Client_Mode", TextUtils.htmlEncode(AppConfig.environment))
                .putExtra("Client_LogLevel", "5")
                .putExtra("Client_PromptForSignature", "TRUE")
                .putExtra("Client_PromptForTip", "FALSE")
                .putExtra("XWebID", TextUtils.htmlEncode(AppConfig.xWebId))
                .putExtra("TerminalID", TextUtils.htmlEncode(AppConfig.terminalId))
                .putExtra("POSType", TransactionSettings.platform)
                .putExtra("PinCapabilities", "FALSE")
                .putExtra("ApplicationVersion", TransactionSettings.version)
                .putExtra("ApplicationName", TransactionSettings.getAppName())
                .putExtra("isToCheckNetwork", false);
        // A reader that supports the CONNECTED mode switches to chip tracks, the US country and
        // currency codes, a certification ID and spec "XWeb3.7". Otherwise the configured spec
        // version is sent with both track sources.
        if (emv) {
            vIntent.putExtra("CountryCode", TransactionLookup.countryCodeOf(GatewayTypes.CountryType.usKind));
            vIntent.putExtra("CurrencyCode", TransactionLookup.currencyCodeOf(GatewayTypes.CurrencyCode.usCode));
            vIntent.putExtra("SpecVersion", TextUtils.htmlEncode("XWeb3.7"));
            vIntent.putExtra(GatewayTypes.XmlTag.CertificationID.toString(), "OEMAV2.0");
            vIntent.putExtra("TrackCapabilities", GatewayTypes.TrackSource.CHIP.toString());
        } else {
            vIntent.putExtra("SpecVersion", TextUtils.htmlEncode(TransactionSettings.getSpecVersion()));
            vIntent.putExtra("TrackCapabilities", GatewayTypes.TrackSource.BOTH.toString());
        }
        // Same credential rule as launchReceipt, but taken from AppConfig: a non-empty AuthKey
        // replaces UserID and Password.
        if (AppConfig.authKey != null && !AppConfig.authKey.isEmpty()) {
            vIntent.putExtra("AuthKey", TextUtils.htmlEncode(AppConfig.authKey));
        } else {
            if (AppConfig.userId != null && !AppConfig.userId.isEmpty()) {
                vIntent.putExtra("UserID", AppConfig.userId);
            }
            if (AppConfig.password != null && !AppConfig.password.isEmpty()) {
                vIntent.putExtra("Password", AppConfig.password);
            }
        }

        // Params come after the fixed extras, so a matching key replaces them. Values go as plain
        // text: GatewayMessages escapes them once when it builds the request XML.
        for (String key : params.keySet()) {
            vIntent.putExtra(key, params.get(key));
        }
        // Applied after params, so a MOTO session always sends FALSE even if params set this key.
        // industryType must be non-null.
        if (AppConfig.industryType.contentEquals("MOTO")) {
            vIntent.putExtra("Client_PromptForSignature", "FALSE");
        }

        // The caller's requestCode lets several transaction kinds share this method and still be
        // told apart in onActivityResult.
        context.startActivityForResult(vIntent, requestCode);
    }

    /**
     * Sends only the UserID, under request code 2, to fetch that user's security questions.
     */
    public static void launchSecurityQuestions(String username, Activity context) {
        Intent launchSecurityQuestions = new Intent(context, MainActivity.class)
                .putExtra("Client_Operation", "DTG")
                .putExtra("Client_Mode", TextUtils.htmlEncode(AppConfig.environment))
                .putExtra("SpecVersion", TextUtils.htmlEncode(TransactionSettings.getSpecVersion()))
                .putExtra("Function", "GetSecurityQuestions")
                .putExtra("UserID", username);
        context.startActivityForResult(launchSecurityQuestions, 2);
    }
}
