/*
 * Checks a DTG credit sale from a calling app that asks for a tip and a signature. The shared
 * helper sale() runs the request up to CaptureSignatureActivity. Each test then picks a tip, signs
 * and accepts. It checks the totals and gratuity the caller gets back, that the signature settings
 * are cleared afterwards, that the gateway receipt shows the tip and signature, that a failed
 * upload is reported, and that a tip typed under a decimal-comma locale is read correctly.
 */
package com.telvofen.openedgemobile.legacy.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.telvofen.openedgemobile.AppTestBase;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** A DTG approval that asks for a signature opens CaptureSignatureActivity (tip first), which uploads it. */
public class SignatureJobsTest extends AppTestBase {

    /**
     * Alternating name/value pairs for callerIntent. The "DTG" operation set here is what the
     * first test later finds stored under "Signature".
     */
    private static final String[] ACCOUNT = {"XWebID", "800000002201", "TerminalID", "80024401",
            "AuthKey", "5E0340A0E2F658084831435FC2A74377", "Client_Mode", "TEST", "Client_Operation", "DTG"};

    private Intent request(String... fields) {
        Intent intent = callerIntent(ACCOUNT);
        // Pairs are read two at a time, so callers must pass an even number of strings. An odd
        // count makes fields[i + 1] run past the end of the array.
        for (int i = 0; i < fields.length; i += 2) intent.putExtra(fields[i], fields[i + 1]);
        return intent;
    }

    /** Starts a signed, tipped DTG sale and runs it to the screen that asks for the tip. */
    private CaptureSignatureActivity sale(String pan, String amount) {
        // Both prompts are switched on here, so the run stops first at the tip screen and only
        // then at the signature pad.
        app.start(request("Client_PromptForSignature", "TRUE", "Client_PromptForTip", "TRUE",
                "TransactionType", "CreditSaleTransaction", "Amount", amount, "ReceiptFormat", "TEXT_AND_XML",
                "DeviceEncryptedData", swipe(pan)), true);
        // run() drives the queued activities until they settle, so top() then returns the capture
        // screen rather than the starting one.
        app.run();
        return app.top(CaptureSignatureActivity.class);
    }

    @Test
    public void dtgSaleWithSignatureAndTip() {
        CaptureSignatureActivity capture = sale("4111111111111111", "10.00");
        // While the signature is taken, "Signature" holds the caller's SignatureState.
        assertEquals("DTG", SettingsFile.getString("Signature", capture));
        // Pressing Next without choosing a tip takes the default. The next test shows that default
        // is 15%, so 10.00 gives a 1.50 tip.
        capture.findViewById(R.id.nextButton).performClick();
        signAndAccept();

        assertEquals(Activity.RESULT_OK, app.resultCode);
        // Worked total: 10.00 sale plus 1.50 (15%) tip gives 11.50 in Amount_2, with the tip alone
        // in GratuityAmount_2.
        assertEquals("11.50", app.resultData.getStringExtra("Amount_2"));
        assertEquals("1.50", app.resultData.getStringExtra("GratuityAmount_2"));
        assertNull(SettingsFile.getString("Signature", RuntimeEnvironment.getApplication()));
        assertNull(SettingsFile.getString("SignatureState", RuntimeEnvironment.getApplication()));

        // The gateway keeps the signature and tip with the transaction: its receipt shows them.
        String id = app.resultData.getStringExtra("TransactionID");
        // A fresh driver is needed because the first request already finished and its result is
        // stored on the old one.
        app = driver();
        app.start(request("Function", "GetReceipt", "TransactionID", id, "ReceiptFormat", "TEXT_AND_SIGNATURE"), true);
        app.run();
        assertTrue(app.resultData.getStringExtra("Receipt").contains("Tip: $1.50\nTotal: $11.50"));
        assertEquals("PNG", app.resultData.getStringExtra("SignatureFormat"));
        assertTrue(app.resultData.getStringExtra("SignatureImage").length() > 0);
    }

    @Test
    public void tipAboveTheCardBalanceIsRefused() {
        // 25.00 on the card, 24.00 taken: a 15% tip (3.60) is above the 1.00 left.
        CaptureSignatureActivity capture = sale("5454545454545454", "24.00");
        // Worked refusal: 15% of 24.00 is 3.60, which is more than the 1.00 left of 25.00. The
        // dialog names that remainder, and the capture screen stays on top.
        capture.findViewById(R.id.nextButton).performClick();
        app.run();
        assertTrue(shadowOf((AlertDialog) app.dialog()).getMessage().toString().endsWith("card balance: 1.00"));
        assertEquals(capture, app.top());

        // Choosing no tip avoids the balance check, so the sale completes at the plain 24.00 with
        // no gratuity extra.
        capture.findViewById(R.id.noTipButton).performClick();
        signAndAccept();
        assertEquals(Activity.RESULT_OK, app.resultCode);
        assertEquals("24.00", app.resultData.getStringExtra("Amount_2"));
        assertNull(app.resultData.getStringExtra("GratuityAmount_2"));
    }

    @Test
    public void signatureUploadFailureIsReported() {
        CaptureSignatureActivity capture = sale("4111111111111111", "5.00");
        capture.findViewById(R.id.noTipButton).performClick();
        // Stopping the gateway after the tip step makes only the signature upload fail; the sale
        // itself was already approved.
        gateway.stop();
        signAndAccept();
        assertEquals("The signature could not be sent.", ShadowToast.getTextOfLatestToast());
        // The upload failure shows up as client code 900 on the second result set, while the
        // sale's own ResponseCode stays 000.
        assertEquals("900", app.resultData.getStringExtra("ClientResponseCode_2"));
        assertEquals("000", app.resultData.getStringExtra("ResponseCode"));
    }

    @Test
    public void tipTypedUnderADecimalCommaLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is swapped so that decimal separators are formatted with a comma. The
        // finally block restores it so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            CaptureSignatureActivity capture = sale("4111111111111111", "10.00");
            capture.findViewById(R.id.otherTipButton).performClick();
            app.run();
            press(DialogInterface.BUTTON_POSITIVE);
            // Worked entry: the digits "125" become a 1.25 tip, and 10.00 + 1.25 gives 11.25, even
            // with a comma as the locale's separator.
            type(capture, R.id.tipAmountEditText, "125");
            capture.findViewById(R.id.nextButton).performClick();
            signAndAccept();
            assertEquals("11.25", app.resultData.getStringExtra("Amount_2"));
            assertEquals("1.25", app.resultData.getStringExtra("GratuityAmount_2"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
