/*
 * Checks the app's own screens reached from the navigation menu: transaction history search, list
 * and detail; changes made from the detail (adjust, void, return, force) with an emailed receipt;
 * the batch report; and the settings screen. Most tests first create gateway records by making
 * calling-app transactions through callerTransaction, then log in and walk the screens with
 * click(), menu() and type(). They read results back through the views' text, errors and layout
 * widths. actions() encodes which detail buttons are laid out as a four-character string in Void,
 * Adjust, Return, Force order.
 */
package com.telvofen.openedgemobile.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvofen.openedgemobile.AppTestBase;
import com.telvofen.openedgemobile.EmailReceiptActivity;
import com.telvofen.openedgemobile.PopupOneButtonDialogActivity;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.TransactionModifierActivity;
import com.telvofen.openedgemobile.TransactionModifierResultHandlerActivity;
import com.telvofen.openedgemobile.legacy.SetupActivity;
import com.telvofen.openedgemobile.legacy.signature.CaptureSignatureActivity;
import com.telvofen.openedgemobile.settings.SettingsActivity;
import com.telvofen.openedgemobile.transactions.credit.SaleTransactionActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Transaction history, changes from its detail, batch report, settings, and the menu reaching them. */
public class ReportJobsTest extends AppTestBase {

    /**
     * Computed once when the class loads, using the default locale at that moment. The
     * locale-switching tests change the locale only later, so this value is unaffected.
     */
    private static final String TODAY = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

    /** A calling app's DTG transaction (card from a reader) on DEMOUSER01's first terminal; its TransactionID. */
    private String callerTransaction(String type, String amount, String originalId) {
        Intent call = callerIntent("Client_Operation", "DTG", "Client_Mode", "PROD", "Client_PromptForSignature", "FALSE",
                "SpecVersion", "XWeb3.8", "XWebID", "800000001101", "TerminalID", "80023401",
                "AuthKey", "7DC0CD9D934AB64379E08697DBC50F8C", "DeviceEncryptedData", ";4111111111111111=2912101?",
                "TransactionType", "Credit" + type + "Transaction", "Amount", amount);
        // A non-null originalId is sent as TransactionID, which turns the call into a follow-up on
        // that record, such as a return against a sale.
        app.start(originalId == null ? call : call.putExtra("TransactionID", originalId), true);
        app.run();
        // Fails fast unless the gateway approved, so later history and batch checks can rely on
        // the record existing.
        assertEquals("000", app.resultData.getStringExtra("ResponseCode"));
        return app.resultData.getStringExtra("TransactionID");
    }

    /** Opens the top screen's menu and picks the entry (none: leaves it open); the menu's entries. */
    private String menu(String entry) {
        ((ViewGroup) app.top().findViewById(R.id.navigation)).getChildAt(0).performClick();
        app.run();
        ListView items = ((AlertDialog) app.dialog()).getListView();
        String entries = "";
        for (int i = 0; i < items.getCount(); i++) {
            entries += items.getItemAtPosition(i) + ";";
            // Every entry is still collected after a match, so the returned string always lists
            // the whole menu. Passing null matches nothing and leaves the dialog open.
            if (items.getItemAtPosition(i).equals(entry)) items.performItemClick(null, i, i);
        }
        app.run();
        return entries;
    }

    private void click(int id) {
        app.top().findViewById(id).performClick();
        app.run();
    }

    private static TextView view(Object root, int id) {
        // Accepts either an Activity or a View as the root, so the same helper reads screens and
        // list rows alike.
        return (TextView) (root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id));
    }

    /** The texts of the views, joined by spaces. */
    private static String texts(Object root, int... ids) {
        String out = "";
        // Views are joined with a single space, and empty texts still add their separator. For
        // example, "0" and "" give "0 ".
        for (int id : ids) out += (out.isEmpty() ? "" : " ") + view(root, id).getText();
        return out;
    }

    private String error(int id) {
        // String.valueOf turns a missing error into the text "null" rather than throwing.
        return String.valueOf(view(app.top(), id).getError());
    }

    /** Widths of the detail's action buttons: 0 for those it does not lay out for this record. */
    private static String actions(Activity detail) {
        String out = "";
        for (int id : new int[] {R.id.btVoid, R.id.btAdjust, R.id.btReturn, R.id.btForce}) {
            // A button the detail does not lay out has width 0 and maps to "-". For example,
            // "++--" means Void and Adjust are shown.
            out += detail.findViewById(id).getLayoutParams().width == 0 ? "-" : "+";
        }
        return out;
    }

    private ListView list() {
        return (ListView) app.top(TransactionHistoryListActivity.class).findViewById(R.id.lv);
    }

    private View row(int index) {
        // Row indexes skip the list's header views, so row(0) is the first transaction and not the
        // total-records header.
        return list().getAdapter().getView(index + list().getHeaderViewsCount(), null, list());
    }

    /** Logs in, opens the history from the menu and searches with the form's defaults. */
    private void openHistory() {
        login("DEMOUSER01", "Demo#Pass1");
        menu("Transaction History");
        click(R.id.nextButton);
    }

    private Activity openDetail(int row) {
        // The same header offset applies here. The option button must then be pressed before the
        // action buttons get their widths.
        list().performItemClick(null, row + list().getHeaderViewsCount(), 0);
        app.run();
        click(R.id.btn_option);
        return app.top(TransactionHistoryDetailActivity.class);
    }

    /** Answers the request the screen has just started: backed out of (no intent), or with the reply. */
    private void answer(Activity screen, Intent reply) {
        // Feeds a result back to the activity the screen just started for a result. A null reply
        // stands for backing out, RESULT_CANCELED with no data.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                reply == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, reply);
        app.run();
    }

    private String resultHeader() {
        return texts(app.top(TransactionModifierResultHandlerActivity.class), R.id.txtHeader);
    }

    @Test
    public void menuReachesTheAppScreens() {
        login("DEMOUSER01", "Demo#Pass1");
        // The whole menu as seen after login, in display order, each entry followed by ";".
        assertEquals("Sale;Pre-Auth;Transaction History;Batch Report;Settings;Card Reader Setup;", menu(null));
        app.dialog().dismiss();
        menu("Transaction History");
        // The search screen does not pop the menu over its form; its menu button stays.
        assertEquals(null, app.dialog());
        app.top(TransactionHistorySearchActivity.class);
        menu("Sale");
        app.top(SaleTransactionActivity.class);
        menu("Card Reader Setup");
        app.top(SetupActivity.class);
    }

    @Test
    public void historyListsTheTerminalsTransactionsAndShowsOne() {
        String id = callerTransaction("Sale", "12.50", null);
        openHistory();
        assertEquals("Total Records: 1", texts(list(), R.id.txt_total_record));
        // The row date drops the century: "MM/dd/" plus the last two year digits, taken from TODAY
        // by substring.
        assertEquals("$12.50 1111 Sale " + TODAY.substring(0, 6) + TODAY.substring(8), texts(row(0),
                R.id.transactionAmountTextView, R.id.cardNumberTextView, R.id.transactionTypeTextView, R.id.transactionDateTextView));
        Activity detail = openDetail(0);
        assertEquals(id + " $12.50 Sale 000001 12/2029", texts(detail,
                R.id.transactionId, R.id.amount, R.id.transaction_type, R.id.batch, R.id.expiration));
        // Today's sale may be voided or adjusted, not returned or forced.
        assertEquals("++--", actions(detail));
    }

    @Test
    public void searchChecksItsFieldsAndSendsDatesAndBatch() {
        callerTransaction("Sale", "12.50", null);
        login("DEMOUSER01", "Demo#Pass1");
        menu("Transaction History");
        Activity search = app.top(TransactionHistorySearchActivity.class);
        type(search, R.id.ed_start_date, "01/01/2099");
        type(search, R.id.ed_end_date, "01/01/2020");
        type(search, R.id.specificBatchNumberEditText, "1234567");
        click(R.id.nextButton);
        // All three fields fail at once: a start date in the future, a start after the end, and a
        // seven-digit batch number.
        assertEquals("Date occurs in the future.|Start Date occurs after the End Date.|not correct format",
                error(R.id.ed_start_date) + "|" + error(R.id.ed_end_date) + "|" + error(R.id.specificBatchNumberEditText));
        app.top(TransactionHistorySearchActivity.class);

        type(search, R.id.specificBatchNumberEditText, "1");
        type(search, R.id.ed_start_date, "01/01/2020");
        type(search, R.id.ed_end_date, "01/31/2020");
        click(R.id.nextButton);
        // A search limited to January 2020 finds nothing, because the sale was made today.
        assertEquals("Total Records: 0", texts(list(), R.id.txt_total_record));
        // The list's own options: no dates, SPECIFIC batch 1 (sent as 000001).
        click(R.id.bt_advanced_option);
        Activity list = app.top();
        type(list, R.id.ed_start_date, "");
        type(list, R.id.ed_end_date, "");
        ((Spinner) list.findViewById(R.id.batchSpinner)).setSelection(4);
        click(R.id.bt_update_report);
        assertEquals("Total Records: 1", texts(list(), R.id.txt_total_record));
    }

    @Test
    public void adjustAndVoidFromTheDetailChangeTheRecordAndMailItsReceipt() {
        String saleId = callerTransaction("Sale", "12.50", null);
        openHistory();
        Activity detail = openDetail(0);
        click(R.id.btAdjust);
        Activity adjust = app.top(TransactionModifierActivity.class);
        click(R.id.btProcess);
        // Processing with no new amount is not approved, and the modifier screen stays put.
        assertEquals("ADJUSTMENT NOT APPROVED", texts(adjust, R.id.txtHeader));
        type(adjust, R.id.amountEditText, "15.00");
        click(R.id.btProcess);
        assertEquals("ADJUSTMENT APPROVED", resultHeader());
        click(R.id.btDone);
        // After Done, the detail shows the adjusted record: same ID and type, and the new amount.
        assertEquals(saleId + " Sale $15.00", texts(detail, R.id.transactionId, R.id.transaction_type, R.id.amount));

        click(R.id.btn_option);
        click(R.id.btVoid);
        assertEquals("VOID TRANSACTION", texts(app.top(TransactionModifierActivity.class), R.id.txtHeader));
        click(R.id.btProcess);
        // The voided amount is read from the result screen's amount field, next to its header.
        assertEquals("TRANSACTION VOIDED $15.00", resultHeader() + " " + texts(app.top(), R.id.amountEditText));
        click(R.id.btEmailReceipt);
        type(app.top(EmailReceiptActivity.class), R.id.txtEmail, "buyer@example.com");
        click(R.id.btEmailReceipt);
        // The last external intent is the mail hand-off. It carries the address and a stream Uri
        // to a non-empty receipt file.
        Intent send = app.externalIntents.get(app.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_SEND + " buyer@example.com", send.getAction() + " " + send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        click(R.id.btDone);

        assertEquals("Void", texts(app.top(TransactionHistoryDetailActivity.class), R.id.transaction_type));
        detail.findViewById(R.id.btn_option).performClick();
        // A voided record offers no further actions, so all four buttons are zero width.
        assertEquals("----", actions(detail));
        detail.finish();
        app.run();
        // Finishing the detail returns its changed record to the list, which redraws the row as a
        // Void.
        assertEquals("Void", texts(row(0), R.id.transactionTypeTextView));
    }

    /** What a screen gets back when the user backs out of the flow it launched: cancelled, no data. */
    private void backOutOf(Activity screen, int requestCode) {
        // Calls onActivityResult directly by reflection with RESULT_CANCELED and a null Intent, to
        // check that a screen copes with having no result data.
        ReflectionHelpers.callInstanceMethod(screen, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        app.run();
    }

    @Test
    public void backingOutOfTheVoidOrTheReceiptKeepsTheScreen() {
        callerTransaction("Sale", "12.50", null);
        openHistory();
        openDetail(0);
        click(R.id.btVoid);
        // The request code passed is the one the void flow is started with here; the screen must
        // stay usable and still process afterwards.
        backOutOf(app.top(TransactionModifierActivity.class), R.id.btVoid);
        click(R.id.btProcess);
        assertEquals("TRANSACTION VOIDED", resultHeader());
        click(R.id.btEmailReceipt);
        type(app.top(EmailReceiptActivity.class), R.id.txtEmail, "buyer@example.com");
        // The email screen must remain on top after a cancelled result arrives with this request
        // code.
        backOutOf(app.top(), 8);
        app.top(EmailReceiptActivity.class);
    }

    @Test
    public void adjustOnADeviceWithADecimalCommaSendsTheTypedAmount() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            callerTransaction("Sale", "12.50", null);
            openHistory();
            Activity detail = openDetail(0);
            click(R.id.btAdjust);
            Activity adjust = app.top(TransactionModifierActivity.class);
            // The original amount must still show with a dot separator under the German locale.
            assertTrue(texts(adjust, R.id.txtOriginAmount), texts(adjust, R.id.txtOriginAmount).endsWith("$12.50"));
            type(adjust, R.id.amountEditText, "15.00");
            click(R.id.btProcess);
            click(R.id.btDone);
            // The typed "15.00" must reach the gateway as 15.00 and not be misread because of the
            // comma locale.
            assertEquals("$15.00", texts(detail, R.id.amount));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void returnIsLimitedToTheOriginalAndForceCapturesAnAuth() {
        // The pre-auth is made in the app, from the menu.
        login("DEMOUSER01", "Demo#Pass1");
        menu("Pre-Auth");
        assertEquals("Credit Pre-Auth Transaction", texts(app.top(SaleTransactionActivity.class), R.id.titleTextView));
        type(app.top(), R.id.amountEditText, "20.00");
        click(R.id.nextButton);
        type(app.top(), R.id.accountEditText, "4111111111111111");
        type(app.top(), R.id.expirationDateEditText, "12/29");
        click(R.id.processButton);
        click(R.id.noTipButton);
        signAndAccept();
        // The negative button dismisses the dialog shown after the pre-auth, so the flow can go on
        // to the caller's sale.
        press(AlertDialog.BUTTON_NEGATIVE);
        callerTransaction("Sale", "12.50", null);
        openHistory();
        // The detail lays Return out for earlier days only; its button still leads to the same screen.
        Activity detail = openDetail(0);
        click(R.id.btReturn);
        Activity modifier = app.top(TransactionModifierActivity.class);
        // Worked limit: 12.51 exceeds the 12.50 original by one cent, so the field error appears
        // and nothing is sent.
        type(modifier, R.id.amountEditText, "12.51");
        click(R.id.btProcess);
        assertEquals("Value can not exceed the original txtAmount", error(R.id.amountEditText));
        type(modifier, R.id.amountEditText, "5.00");
        click(R.id.btProcess);
        assertEquals("RETURN APPROVED", resultHeader());
        click(R.id.btDone);
        detail.finish();
        app.run();
        // The return shows as a new first row, with its amount in parentheses to mark a credit.
        assertEquals("($5.00) Return", texts(row(0), R.id.transactionAmountTextView, R.id.transactionTypeTextView));

        detail = openDetail(1);
        assertEquals("Auth", texts(detail, R.id.transaction_type));
        // The auth record offers Void and Force only.
        assertEquals("+--+", actions(detail));
        click(R.id.btForce);
        type(app.top(TransactionModifierActivity.class), R.id.amountEditText, "18.00");
        click(R.id.btProcess);
        assertEquals("FORCE APPROVED", resultHeader());
        click(R.id.btDone);
        // Forcing the auth turns the record into a Capture for the forced amount, 18.00 rather
        // than the original 20.00.
        assertEquals("Capture $18.00", texts(detail, R.id.transaction_type, R.id.amount));
        // The changed record is today's: the capture may still be voided.
        detail.findViewById(R.id.btn_option).performClick();
        // Once captured, only Void remains, since the record is still today's.
        assertEquals("+---", actions(detail));
    }

    @Test
    public void historyDetailTakesASecondOptionsTapAndItsResultReachesARecreatedList() {
        callerTransaction("Sale", "12.50", null);
        openHistory();
        Activity list = app.top();
        Activity detail = openDetail(0);
        click(R.id.btn_option);
        assertEquals("++--", actions(detail));
        // The list is recreated (a rotation) while the detail shows; the adjusted record still replaces its row.
        list.recreate();
        app.run();
        click(R.id.btAdjust);
        type(app.top(TransactionModifierActivity.class), R.id.amountEditText, "15.00");
        click(R.id.btProcess);
        click(R.id.btDone);
        detail.finish();
        app.run();
        assertEquals("$15.00", texts(row(0), R.id.transactionAmountTextView));
    }

    @Test
    public void batchReportKeepsItsScreenWhenTheInquiryIsBackedOutOrLacksAmounts() {
        login("DEMOUSER01", "Demo#Pass1");
        menu("Batch Report");
        click(R.id.nextButton);
        Activity report = app.top(BatchResultActivity.class);
        click(R.id.bt_advanced_option);
        report.findViewById(R.id.bt_update_report).performClick();
        // A backed-out inquiry (no reply) must leave the report screen in place.
        answer(report, null);
        report.findViewById(R.id.bt_update_report).performClick();
        answer(report, new Intent().putExtra("ResponseCode", "000").putExtra("BatchCount", "0"));
        // A reply with a zero count and no total gives "0" and an empty total, joined as "0 ".
        assertEquals("0 ", texts(report, R.id.batchTransactionsTextView, R.id.batchTransactionTotalTextView));
    }

    @Test
    public void batchReportShowsCountsAndTotalsAndFailures() {
        String saleId = callerTransaction("Sale", "12.50", null);
        callerTransaction("Return", "5.00", saleId);
        login("DEMOUSER01", "Demo#Pass1");
        menu("Batch Report");
        Activity summary = app.top(BatchSummaryActivity.class);
        type(summary, R.id.batchNumberEditText, "1234567");
        click(R.id.nextButton);
        assertEquals("not correct format", error(R.id.batchNumberEditText));
        type(summary, R.id.batchNumberEditText, "");
        click(R.id.nextButton);
        Activity report = app.top(BatchResultActivity.class);
        // Worked totals: one 12.50 sale and one 5.00 return give 2 transactions netting 12.50 -
        // 5.00 = 7.50. The return total is shown in parentheses.
        assertEquals("2 $7.50 1 $12.50 1 ($5.00)", texts(report, R.id.batchTransactionsTextView,
                R.id.batchTransactionTotalTextView, R.id.creditSaleTransactionsTextView, R.id.creditSaleTransactionTotalTextView,
                R.id.creditReturnTransactionsTextView, R.id.creditReturnTransactionTotalTextView));
        // The return total is drawn in red to mark it as money out.
        assertEquals(Color.RED, view(report, R.id.creditReturnTransactionTotalTextView).getCurrentTextColor());

        click(R.id.bt_advanced_option);
        type(report, R.id.batchNumberEditText, "999");
        click(R.id.bt_update_report);
        // A batch number the gateway rejects opens a one-button popup with the gateway's message.
        // Dismissing it returns to the report.
        assertEquals("Failed to Retrieve Report Improper Field Data  BatchNum",
                texts(app.top(PopupOneButtonDialogActivity.class), R.id.txtTitle, R.id.txtContent));
        click(R.id.customTextButton);
        app.top(BatchResultActivity.class);
    }

    @Test
    public void tipSettingChangedInSettingsIsWhatTheNextSaleUses() {
        login("DEMOUSER01", "Demo#Pass1");
        menu("Settings");
        PreferenceActivity settings = app.top(SettingsActivity.class);
        // The first header opens the general preferences fragment, whose tip switch starts on.
        settings.getListView().performItemClick(null, 0, 0);
        app.run();
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ListView prefs = (ListView) general.getView().findViewById(android.R.id.list);
        assertTrue(((SwitchPreference) general.findPreference("prompt_for_tip")).isChecked());
        // Clicking the first preference row flips the tip switch off before the settings screen is
        // closed.
        prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
        settings.finish();
        app.run();

        type(app.top(SaleTransactionActivity.class), R.id.amountEditText, "12.50");
        click(R.id.nextButton);
        type(app.top(), R.id.accountEditText, "4111111111111111");
        type(app.top(), R.id.expirationDateEditText, "12/29");
        click(R.id.processButton);
        // Without the tip prompt the approval goes straight to the signature pad.
        assertEquals("Signature", app.top(CaptureSignatureActivity.class).getTitle().toString());
    }
}
