/*
 * Drives the credit sale screens end to end through the AppTestBase driver. One helper logs in and
 * fills the amount form, and another keys the card on TransactionActivity. Each test then reads
 * the showing dialog as one flattened string and presses its buttons. Keyed sales, partial
 * approval, declines, form checks, a stale stored key, locale and rotation all go through the
 * login path. The PAYMENTFORM tests instead start TransactionActivity from a caller intent and
 * check the extras returned in the result. The helpers must run in order, since keyCard expects
 * TransactionActivity to be on top.
 */
package com.telvofen.openedgemobile.transactions.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telvofen.openedgemobile.AppTestBase;
import com.telvofen.openedgemobile.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Keyed sale and pre-auth, the e-mailed receipt, and PAYMENTFORM for a calling app. */
public class SaleJobsTest extends AppTestBase {

    /**
     * Slash-led Name:Value fields, each preceded by a space, for PAYMENTFORM tests that pass a
     * single parameterString extra. Tests append TransactionType, Amount and the prompt flags in
     * the same form, so every appended piece must also start with a space and a slash.
     */
    private static final String CALLER_REQUEST = " /Client_Operation:PAYMENTFORM /Client_Mode:DEV /SpecVersion:XWeb3.5"
            + " /XWebID:800000002201 /TerminalID:80024401 /AuthKey:5E0340A0E2F658084831435FC2A74377";

    /**
     * Set by saleForm so a test can later check that the amount screen finished. It stays null in
     * tests that start TransactionActivity from a caller intent.
     */
    private Activity saleForm;

    /** Logs in, fills the sale form and taps Next (TransactionActivity is on top when the form was accepted). */
    private void saleForm(String amount, String invoice, String email) {
        login("DEMOUSER01", "Demo#Pass1");
        saleForm = app.top(SaleTransactionActivity.class);
        type(saleForm, R.id.amountEditText, amount);
        type(saleForm, R.id.invoiceEditText, invoice);
        type(saleForm, R.id.txtEmail, email);
        type(saleForm, R.id.txtName, "Tom & Jerry");
        // The form is only judged after app.run(). A rejected field leaves SaleTransactionActivity
        // on top, which badInputGivesTheFormsOwnErrors relies on.
        saleForm.findViewById(R.id.nextButton).performClick();
        app.run();
    }

    /** Types the card on TransactionActivity and taps Process. */
    private void keyCard(String pan, String expiry) {
        Activity form = app.top(TransactionActivity.class);
        type(form, R.id.accountEditText, pan);
        type(form, R.id.expirationDateEditText, expiry);
        type(form, R.id.cardVerificationEditText, "123");
        form.findViewById(R.id.processButton).performClick();
        app.run();
    }

    /**
     * Invoice and expiry are fixed, and keyCard adds the card verification value, so only amount,
     * e-mail and card number vary between the keyed-sale tests.
     */
    private void keyedSale(String amount, String email, String pan) {
        saleForm(amount, "INV1", email);
        keyCard(pan, "12/29");
    }

    /** No tip, a stroke on the signature pad, Accept. */
    private void sign() {
        app.top().findViewById(R.id.noTipButton).performClick();
        app.run();
        signAndAccept();
    }

    /**
     * Flattens the showing dialog by walking its decor view. The result is one string that pins
     * both the texts and the button labels in order: title, message, then the buttons.
     */
    private String dialogText() {
        StringBuilder all = new StringBuilder();
        collect(app.dialog().getWindow().getDecorView(), all);
        return all.toString();
    }

    /**
     * Depth-first in child order, each visible TextView adds its text plus '|'. An empty visible
     * message view adds just '|', which gives the '||' in "Signature Accepted||Done|Email
     * Receipt|". Visibility is only checked on TextViews, so the children of a hidden ViewGroup
     * are still walked.
     */
    private static void collect(View view, StringBuilder all) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) all.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    @Test
    public void keyedSaleIsApprovedAndDoneOpensANewSale() {
        keyedSale("12.50", "", "4111111111111111");
        sign();
        // Done is the negative button and Email Receipt the positive one, which is how the later
        // presses choose between a new sale and the e-mailed receipt.
        assertEquals("Signature Accepted||Done|Email Receipt|", dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(saleForm.isFinishing());
        Activity next = app.top(SaleTransactionActivity.class);
        // Done finishes the old form and opens a fresh one whose amount starts at $0.00.
        assertEquals("$0.00", ((EditText) next.findViewById(R.id.amountEditText)).getText().toString());
    }

    @Test
    public void emailReceiptSendsThePdfToAnEmailApp() throws Exception {
        keyedSale("12.50", "pat@example.com", "4111111111111111");
        sign();
        press(AlertDialog.BUTTON_POSITIVE);
        // The send intent is the last external intent recorded, so any earlier ones from the same
        // run don't matter.
        Intent mail = app.externalIntents.get(app.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("pat@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File pdf = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("receipt.pdf", pdf.getName());
        // ISO-8859-1 maps every byte to one char, so the PDF's text operators can be searched
        // without decoding errors from its binary image data.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // The keyed card shows only its last four digits on the receipt, and the image subtype
        // check shows the signature is embedded.
        assertTrue(text.contains("(Card: Visa XXXXXXXXXXXX1111 (KEYED)) Tj"));
        assertTrue(text.contains("(Total: $12.50) Tj"));
        assertTrue(text.contains("/Subtype /Image"));
        assertTrue(saleForm.isFinishing());
        app.top(SaleTransactionActivity.class);
    }

    @Test
    public void partialApprovalCarriesTheUnpaidBalanceIntoANewSale() {
        // With this card the gateway approves only part of 40.00. Since 15.00 stays unpaid, 25.00
        // was approved.
        keyedSale("40.00", "", "5454545454545454");
        assertTrue(dialogText().contains("Additional funds required: $15.00"));
        // Accepting the partial approval goes on to the tip and signature steps for the approved
        // part.
        press(AlertDialog.BUTTON_POSITIVE);
        sign();
        assertEquals("Signature Accepted||Done|Email Receipt|", dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);
        // After Done the unpaid 15.00 is announced again, and OK opens a new sale prefilled with
        // it.
        assertEquals("Additional Tender|Additional funds required: $15.00|OK|", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        Activity next = app.top(SaleTransactionActivity.class);
        assertEquals("$15.00", ((EditText) next.findViewById(R.id.amountEditText)).getText().toString());
    }

    @Test
    public void declinedCardIsNotApproved() {
        keyedSale("12.50", "", "4000000000000002");
        // A decline offers Email Receipt and OK. OK leaves the card form on top so the card can be
        // keyed again.
        assertEquals("Payment Not Approved|The transaction was not successful.\nReason: Declined|Email Receipt|OK|", dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        app.top(TransactionActivity.class);
    }

    @Test
    public void badInputGivesTheFormsOwnErrors() {
        // "$0.00" is the formatted zero the amount field holds, and Next reports it as an error on
        // that field itself.
        saleForm("$0.00", "", "");
        assertEquals("Amount can not be Zero!", error(saleForm, R.id.amountEditText));
        type(saleForm, R.id.amountEditText, "5.00");
        type(saleForm, R.id.invoiceEditText, "A<1");
        saleForm.findViewById(R.id.nextButton).performClick();
        assertEquals("Please enter a valid invoice number.", error(saleForm, R.id.invoiceEditText));
        type(saleForm, R.id.invoiceEditText, "A1");
        type(saleForm, R.id.txtEmail, "pat@");
        saleForm.findViewById(R.id.nextButton).performClick();
        assertEquals("Invalid Email Address", error(saleForm, R.id.txtEmail));
        // An invalid e-mail keeps the sale form on top rather than opening the card form.
        app.run();
        app.top(SaleTransactionActivity.class);
        // Clearing the e-mail makes the form acceptable, since an empty address is allowed.
        type(saleForm, R.id.txtEmail, "");
        saleForm.findViewById(R.id.nextButton).performClick();
        app.run();
        // A two-character year fails the expiry check on the form and leaves the card form on top.
        keyCard("4111111111111111", "12/2");
        assertEquals("Invalid Date", error(app.top(TransactionActivity.class), R.id.expirationDateEditText));
    }

    @Test
    public void aStaleKeyIsReplacedAndTheSaleRetried() throws Exception {
        // Logging in fetches and stores the terminal keys, so the stored key must be overwritten
        // after saleForm. Written earlier, it would be replaced by the login fetch.
        saleForm("12.50", "", "");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A freshly generated modulus, Base64-encoded like the stored keys, can't match the
        // gateway's key. The sale must therefore get past a failing first attempt by replacing the
        // key.
        byte[] modulus = ((RSAPublicKey) generator.generateKeyPair().getPublic()).getModulus().toByteArray();
        String stale = Base64.getEncoder().encodeToString(modulus);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the changed key is in place before the card is
        // processed.
        prefs.edit().putString("80000000110180023401PublicKey", stale).commit();
        keyCard("4111111111111111", "12/29");
        sign();
        assertEquals("Signature Accepted||Done|Email Receipt|", dialogText());
        // The default passed to getString equals the stale value, so the check also fails if the
        // entry was removed rather than replaced.
        assertFalse(stale.equals(prefs.getString("80000000110180023401PublicKey", stale)));
    }

    @Test
    public void paymentFormPreAuthReturnsTheResponseToTheCaller() {
        // Signature is off, so Process leads straight to the approval dialog with no tip or
        // signature step.
        app.start(callerIntent("parameterString", CALLER_REQUEST + " /TransactionType:CreditAuthTransaction /Amount:20.00"
                + " /InvoiceNumber:A&1 /Client_PromptForSignature:FALSE"), true);
        Activity form = app.top(TransactionActivity.class);
        assertEquals("Credit Pre-Auth Transaction", ((TextView) form.findViewById(R.id.titleTextView)).getText().toString());
        keyCard("4111111111111111", "12/29");
        assertEquals("Transaction Approved||Done|Email Receipt|", dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Done on a caller-started form finishes with RESULT_OK and returns the gateway fields as
        // extras. The invoice comes back exactly as sent, ampersand included.
        assertTrue(app.finished);
        assertEquals(Activity.RESULT_OK, app.resultCode);
        assertEquals("000", app.resultData.getStringExtra("ResponseCode"));
        assertEquals("A&1", app.resultData.getStringExtra("InvoiceNumber"));
        assertTrue(app.resultData.getStringExtra("Receipt").contains("CREDIT AUTH"));
    }

    @Test
    public void paymentFormSaleWithTipAndSignatureNamesTheSecondResponseAsDtgDoes() {
        app.start(callerIntent("parameterString", CALLER_REQUEST + " /TransactionType:CreditSaleTransaction /Amount:10.00"
                + " /Client_PromptForSignature:TRUE /Client_PromptForTip:TRUE"), true);
        keyCard("4111111111111111", "12/29");
        // Next on the tip screen adds a tip of 1.50 to the 10.00 amount. The second response
        // therefore reports 11.50 and a gratuity of 1.50, under names ending in _2.
        app.top().findViewById(R.id.nextButton).performClick();
        signAndAccept();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("11.50", app.resultData.getStringExtra("Amount_2"));
        assertEquals("1.50", app.resultData.getStringExtra("GratuityAmount_2"));
    }

    @Test
    public void paymentFormWithBadFieldsNamesThemAll() {
        // Here each field is its own extra instead of one parameterString. TerminalID, Client_Mode
        // and Amount hold values the form refuses, and all three must be named in one description.
        app.start(callerIntent("Client_Operation", "PAYMENTFORM", "Client_Mode", "LIVE", "TransactionType", "CreditSaleTransaction",
                "XWebID", "800000002201", "TerminalID", "8002", "AuthKey", "5E0340A0E2F658084831435FC2A74377", "Amount", "12345678"), true);
        app.run();
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
        String description = app.resultData.getStringExtra("ClientResponseDescription");
        assertTrue(description, description.startsWith("Error: Missing or invalid required fields: "));
        for (String field : new String[] {"TerminalID", "Client_Mode", "Amount"}) assertTrue(description, description.contains(field));
    }

    @Test
    public void paymentFormCancelTellsTheCaller() {
        app.start(callerIntent("Client_Operation", "PAYMENTFORM", "Client_Mode", "DEV", "TransactionType", "CreditSaleTransaction",
                "XWebID", "800000002201", "TerminalID", "80024401", "AuthKey", "5E0340A0E2F658084831435FC2A74377", "Amount", "9.99"), true);
        // Back on a caller-started form cancels it and reports code 100 to the caller.
        app.top(TransactionActivity.class).findViewById(R.id.backButton).performClick();
        app.run();
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
        assertEquals("100", app.resultData.getStringExtra("ClientResponseCode"));
        assertEquals("Status: Operation cancelled", app.resultData.getStringExtra("ClientResponseDescription"));
    }

    @Test
    public void paymentFormWithAWordForLogLevelOpensAndOneWithNoFieldsIsRefused() {
        // A word where a log level is expected doesn't stop the form from opening.
        app.start(callerIntent("parameterString", CALLER_REQUEST + " /TransactionType:CreditSaleTransaction /Amount:1.00"
                + " /Client_LogLevel:high"), true);
        app.top(TransactionActivity.class);

        app = driver();
        // A bare PAYMENTFORM with no slash fields is refused, and its reason comes back in the
        // response extra, not in ClientResponseDescription.
        app.start(callerIntent("parameterString", "PAYMENTFORM"), true);
        app.run();
        assertEquals(Activity.RESULT_CANCELED, app.resultCode);
        String response = app.resultData.getStringExtra("response");
        assertTrue(response, response.contains("Improper Data Format"));
    }

    @Test
    public void theTypedCardNumberOutlivesARotationButNotInTheSavedState() {
        saleForm("12.50", "INV1", "");
        TransactionActivity form = app.top(TransactionActivity.class);
        type(form, R.id.accountEditText, "4111111111111111");
        Bundle saved = new Bundle();
        form.onSaveInstanceState(saved);
        // The saved state must not carry the card number, yet after recreate() the field shows it
        // again, so it survives by some means other than this Bundle.
        assertFalse(saved.toString(), saved.toString().contains("4111111111111111"));
        form.recreate();
        app.run();
        assertEquals("4111111111111111", ((EditText) app.top(TransactionActivity.class).findViewById(R.id.accountEditText)).getText().toString());
    }

    @Test
    public void saleOnADeviceWithADecimalCommaIsApproved() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The default locale is JVM-wide, so it is
        // restored in finally for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            keyedSale("12.50", "", "4111111111111111");
            sign();
            assertEquals("Signature Accepted||Done|Email Receipt|", dialogText());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theCardFormOpenedWithoutEarlierDataRunsASale() {
        // The static transactionData outlives a test, so it is cleared to open the card form as if
        // nothing came before. The form then defaults to a sale and shows its own amount field.
        ReflectionHelpers.setStaticField(TransactionActivity.class, "transactionData", null);
        app.start(new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class), false);
        Activity form = app.top(TransactionActivity.class);
        assertEquals("Credit Sale Transaction", ((TextView) form.findViewById(R.id.titleTextView)).getText().toString());
        type(form, R.id.amountEditText, "5.00");
        keyCard("4111111111111111", "12/29");
        // Without a login the gateway refuses it, and the form says so.
        assertTrue(dialogText(), dialogText().contains("Reason: Invalid user credentials"));
    }

    /**
     * Returns null when the field has no error, so a check fails on a mismatch instead of
     * throwing.
     */
    private static CharSequence error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
