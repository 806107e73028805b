package com.telvofen.openedgemobile.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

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
import android.widget.EditText;
import android.widget.ListAdapter;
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
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** J8-J11: transaction history, changes from its detail, batch report, settings, and the menu reaching them. */
public class ReportJobsTest extends AppTestBase {

    private static final String TODAY = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

    /** A transaction a calling app sends (DTG, card from a reader) on DEMOUSER01's first terminal; its TransactionID. */
    private String callerTransaction(String... fields) {
        String[] base = {"Client_Operation", "DTG", "Client_Mode", "PROD", "Client_PromptForSignature", "FALSE",
                "SpecVersion", "XWeb3.8", "XWebID", "800000001101", "TerminalID", "80023401",
                "AuthKey", "7D4A9C2E51B84F0A93E6C1D2B5F70A18", "DeviceEncryptedData", ";4111111111111111=2912101?"};
        String[] all = Arrays.copyOf(base, base.length + fields.length);
        System.arraycopy(fields, 0, all, base.length, fields.length);
        app.start(callerIntent(all), true);
        app.run();
        assertEquals("000", app.resultData.getStringExtra("ResponseCode"));
        return app.resultData.getStringExtra("TransactionID");
    }

    private void menu(String entry) {
        ((ViewGroup) app.top().findViewById(R.id.navigation)).getChildAt(0).performClick();
        app.run();
        ListView items = ((AlertDialog) app.dialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(entry)) items.performItemClick(null, i, i);
        }
        app.run();
    }

    private void click(int id) {
        app.top().findViewById(id).performClick();
        app.run();
    }

    private static TextView view(Object root, int id) {
        return (TextView) (root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id));
    }

    private static String text(Object root, int id) {
        return view(root, id).getText().toString();
    }

    private static void type(Object root, int id, String value) {
        view(root, id).setText(value);
    }

    /** The list's rows (header and footer left out) as "type amount card". */
    private View row(int index) {
        ListView list = (ListView) app.top(TransactionHistoryListActivity.class).findViewById(R.id.lv);
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(index + list.getHeaderViewsCount(), null, list);
    }

    private String total() {
        ListView list = (ListView) app.top(TransactionHistoryListActivity.class).findViewById(R.id.lv);
        return text(list, R.id.txt_total_record);
    }

    /** Logs in, opens the history from the menu and searches with the form's defaults. */
    private void openHistory() {
        login("DEMOUSER01", "Demo#Pass1");
        menu("Transaction History");
        app.top(TransactionHistorySearchActivity.class);
        click(R.id.nextButton);
    }

    private Activity openDetail(int row) {
        ListView list = (ListView) app.top(TransactionHistoryListActivity.class).findViewById(R.id.lv);
        list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
        app.run();
        Activity detail = app.top(TransactionHistoryDetailActivity.class);
        click(R.id.btn_option);
        return detail;
    }

    @Test
    public void menuReachesTheAppScreens() {
        login("DEMOUSER01", "Demo#Pass1");
        ((ViewGroup) app.top(SaleTransactionActivity.class).findViewById(R.id.navigation)).getChildAt(0).performClick();
        app.run();
        ListView items = ((AlertDialog) app.dialog()).getListView();
        String[] entries = new String[items.getCount()];
        for (int i = 0; i < entries.length; i++) entries[i] = items.getItemAtPosition(i).toString();
        assertEquals("[Sale, Transaction History, Batch Report, Settings, Card Reader Setup]", Arrays.toString(entries));
        app.dialog().dismiss();
        menu("Transaction History");
        // The search screen keeps the menu button and does not pop the menu over its form.
        assertEquals(null, app.dialog());
        assertEquals(View.VISIBLE, ((ViewGroup) app.top(TransactionHistorySearchActivity.class)
                .findViewById(R.id.navigation)).getChildAt(0).getVisibility());
        menu("Batch Report");
        app.top(BatchSummaryActivity.class);
        menu("Sale");
        app.top(SaleTransactionActivity.class);
        menu("Card Reader Setup");
        app.top(SetupActivity.class);
        app.top().finish();
        app.run();
        menu("Settings");
        app.top(SettingsActivity.class);
    }

    @Test
    public void historyListsTheTerminalsTransactionsAndShowsOne() {
        String id = callerTransaction("TransactionType", "CreditSaleTransaction", "Amount", "12.50");
        openHistory();
        assertEquals("Total Records: 1", total());
        View row = row(0);
        assertEquals("$12.50 1111 Sale " + TODAY.substring(0, 6) + TODAY.substring(8), text(row, R.id.transactionAmountTextView)
                + " " + text(row, R.id.cardNumberTextView) + " " + text(row, R.id.transactionTypeTextView)
                + " " + text(row, R.id.transactionDateTextView));
        Activity detail = openDetail(0);
        assertEquals(id, text(detail, R.id.transactionId));
        assertEquals("$12.50", text(detail, R.id.amount));
        assertEquals("Sale", text(detail, R.id.transaction_type));
        assertEquals("000001", text(detail, R.id.batch));
        assertEquals("12/2029", text(detail, R.id.expiration));
        // Today's sale may be voided or adjusted, not returned or forced.
        assertNotEquals(0, detail.findViewById(R.id.btVoid).getLayoutParams().width);
        assertNotEquals(0, detail.findViewById(R.id.btAdjust).getLayoutParams().width);
        assertEquals(0, detail.findViewById(R.id.btReturn).getLayoutParams().width);
        assertEquals(0, detail.findViewById(R.id.btForce).getLayoutParams().width);
    }

    @Test
    public void searchChecksItsFieldsAndSendsDatesAndBatch() {
        callerTransaction("TransactionType", "CreditSaleTransaction", "Amount", "12.50");
        login("DEMOUSER01", "Demo#Pass1");
        menu("Transaction History");
        Activity search = app.top(TransactionHistorySearchActivity.class);
        type(search, R.id.ed_start_date, "01/01/2099");
        click(R.id.nextButton);
        assertEquals("Date occurs in the future.", ((TextView) search.findViewById(R.id.ed_start_date)).getError());
        type(search, R.id.ed_start_date, TODAY);
        type(search, R.id.ed_end_date, "01/01/2020");
        click(R.id.nextButton);
        assertEquals("Start Date occurs after the End Date.", ((TextView) search.findViewById(R.id.ed_end_date)).getError());
        type(search, R.id.ed_end_date, TODAY);
        type(search, R.id.specificBatchNumberEditText, "1234567");
        click(R.id.nextButton);
        assertEquals("not correct format", ((TextView) search.findViewById(R.id.specificBatchNumberEditText)).getError());
        app.top(TransactionHistorySearchActivity.class);

        type(search, R.id.specificBatchNumberEditText, "1");
        type(search, R.id.ed_start_date, "01/01/2020");
        type(search, R.id.ed_end_date, "01/31/2020");
        click(R.id.nextButton);
        assertEquals("Total Records: 0", total());
        // The list's own options: no dates, SPECIFIC batch 1 (sent as 000001).
        click(R.id.bt_advanced_option);
        Activity list = app.top();
        type(list, R.id.ed_start_date, "");
        type(list, R.id.ed_end_date, "");
        ((Spinner) list.findViewById(R.id.batchSpinner)).setSelection(4);
        click(R.id.bt_update_report);
        assertEquals("Total Records: 1", total());
        type(list, R.id.specificBatchNumberEditText, "2");
        click(R.id.bt_update_report);
        assertEquals("Total Records: 0", total());
    }

    @Test
    public void voidFromTheDetailChangesTheRecordAndMailsItsReceipt() {
        String saleId = callerTransaction("TransactionType", "CreditSaleTransaction", "Amount", "12.50");
        openHistory();
        openDetail(0);
        click(R.id.btVoid);
        Activity modifier = app.top(TransactionModifierActivity.class);
        assertEquals("VOID TRANSACTION", text(modifier, R.id.txtHeader));
        click(R.id.btProcess);
        Activity result = app.top(TransactionModifierResultHandlerActivity.class);
        assertEquals("TRANSACTION VOIDED", text(result, R.id.txtHeader));
        assertEquals("$12.50", text(result, R.id.amountEditText));
        click(R.id.btEmailReceipt);
        Activity mail = app.top(EmailReceiptActivity.class);
        type(mail, R.id.txtEmail, "buyer@example.com");
        click(R.id.btEmailReceipt);
        Intent send = app.externalIntents.get(app.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("buyer@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        click(R.id.btDone);

        Activity detail = app.top(TransactionHistoryDetailActivity.class);
        assertEquals("Void", text(detail, R.id.transaction_type));
        assertNotEquals(saleId, text(detail, R.id.transactionId));
        detail.findViewById(R.id.btn_option).performClick();
        assertEquals(0, detail.findViewById(R.id.btVoid).getLayoutParams().width);
        detail.finish();
        app.run();
        assertEquals("Void", text(row(0), R.id.transactionTypeTextView));
        assertEquals(Color.RED, ((TextView) row(0).findViewById(R.id.transactionTypeTextView)).getCurrentTextColor());
    }

    @Test
    public void returnIsLimitedToTheOriginalAndForceCapturesAnAuth() {
        callerTransaction("TransactionType", "CreditAuthTransaction", "Amount", "20.00");
        callerTransaction("TransactionType", "CreditSaleTransaction", "Amount", "12.50");
        openHistory();
        assertEquals("Total Records: 2", total());
        // The detail lays Return out for earlier days only; its button still leads to the same screen.
        Activity detail = openDetail(0);
        click(R.id.btReturn);
        Activity modifier = app.top(TransactionModifierActivity.class);
        type(modifier, R.id.amountEditText, "12.51");
        click(R.id.btProcess);
        assertEquals("Value can not exceed the original txtAmount", ((EditText) modifier.findViewById(R.id.amountEditText)).getError());
        type(modifier, R.id.amountEditText, "5.00");
        click(R.id.btProcess);
        assertEquals("RETURN APPROVED", text(app.top(TransactionModifierResultHandlerActivity.class), R.id.txtHeader));
        click(R.id.btDone);
        assertEquals("$5.00", text(detail, R.id.amount));
        detail.finish();
        app.run();
        assertEquals("($5.00) Return", text(row(0), R.id.transactionAmountTextView) + " " + text(row(0), R.id.transactionTypeTextView));

        detail = openDetail(1);
        assertEquals("Auth", text(detail, R.id.transaction_type));
        assertEquals(0, detail.findViewById(R.id.btAdjust).getLayoutParams().width);
        click(R.id.btForce);
        type(app.top(TransactionModifierActivity.class), R.id.amountEditText, "18.00");
        click(R.id.btProcess);
        assertEquals("FORCE APPROVED", text(app.top(TransactionModifierResultHandlerActivity.class), R.id.txtHeader));
        click(R.id.btDone);
        assertEquals("Capture $18.00", text(detail, R.id.transaction_type) + " " + text(detail, R.id.amount));
        // The changed record is today's: the capture may still be voided.
        detail.findViewById(R.id.btn_option).performClick();
        assertNotEquals(0, detail.findViewById(R.id.btVoid).getLayoutParams().width);
    }

    @Test
    public void batchReportShowsCountsAndTotalsAndFailures() {
        String saleId = callerTransaction("TransactionType", "CreditSaleTransaction", "Amount", "12.50");
        callerTransaction("TransactionType", "CreditReturnTransaction", "TransactionID", saleId, "Amount", "5.00");
        login("DEMOUSER01", "Demo#Pass1");
        menu("Batch Report");
        Activity summary = app.top(BatchSummaryActivity.class);
        type(summary, R.id.batchNumberEditText, "1234567");
        click(R.id.nextButton);
        assertEquals("not correct format", ((TextView) summary.findViewById(R.id.batchNumberEditText)).getError());
        type(summary, R.id.batchNumberEditText, "");
        click(R.id.nextButton);
        Activity report = app.top(BatchResultActivity.class);
        assertEquals("2 $7.50 1 $12.50 1 ($5.00) 0 $0.00 0 $0.00", text(report, R.id.batchTransactionsTextView)
                + " " + text(report, R.id.batchTransactionTotalTextView)
                + " " + text(report, R.id.creditSaleTransactionsTextView) + " " + text(report, R.id.creditSaleTransactionTotalTextView)
                + " " + text(report, R.id.creditReturnTransactionsTextView) + " " + text(report, R.id.creditReturnTransactionTotalTextView)
                + " " + text(report, R.id.debitSaleTransactionsTextView) + " " + text(report, R.id.debitSaleTransactionTotalTextView)
                + " " + text(report, R.id.debitReturnTransactionsTextView) + " " + text(report, R.id.debitReturnTransactionTotalTextView));
        assertEquals(Color.RED, ((TextView) report.findViewById(R.id.creditReturnTransactionTotalTextView)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) report.findViewById(R.id.creditSaleTransactionTotalTextView)).getCurrentTextColor());

        click(R.id.bt_advanced_option);
        type(report, R.id.batchNumberEditText, "999");
        click(R.id.bt_update_report);
        Activity popup = app.top(PopupOneButtonDialogActivity.class);
        assertEquals("Failed to Retrieve Report", text(popup, R.id.txtTitle));
        assertEquals("Improper Field Data  BatchNum", text(popup, R.id.txtContent));
        click(R.id.customTextButton);
        app.top(BatchResultActivity.class);
    }

    @Test
    public void tipSettingChangedInSettingsIsWhatTheNextSaleUses() {
        login("DEMOUSER01", "Demo#Pass1");
        menu("Settings");
        PreferenceActivity settings = app.top(SettingsActivity.class);
        settings.getListView().performItemClick(null, 0, 0);
        app.run();
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        SwitchPreference tip = (SwitchPreference) general.findPreference("prompt_for_tip");
        assertTrue(tip.isChecked());
        ListView prefs = (ListView) general.getView().findViewById(android.R.id.list);
        prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
        settings.finish();
        app.run();

        Activity sale = app.top(SaleTransactionActivity.class);
        type(sale, R.id.amountEditText, "12.50");
        click(R.id.nextButton);
        Activity form = app.top();
        type(form, R.id.accountEditText, "4111111111111111");
        type(form, R.id.expirationDateEditText, "12/29");
        type(form, R.id.cardVerificationEditText, "123");
        click(R.id.processButton);
        // Without the tip prompt the approval goes straight to the signature pad.
        assertEquals("Signature", app.top(CaptureSignatureActivity.class).getTitle().toString());
    }
}
