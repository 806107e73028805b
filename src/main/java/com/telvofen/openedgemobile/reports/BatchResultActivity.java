/*
 * Shows the result of a batch inquiry. On a fresh start it sends a batch INQUIRY request through
 * XWebLauncher under request code 1. When the response code starts with "00", onActivityResult
 * keeps the returned extras in reportData, and showBatchReport fills the count and total fields
 * from them. Any other response shows a failure popup. A collapsible advanced panel is inflated
 * apart from the main layout and holds the terminal spinner, the batch-number field and an update
 * button that runs the inquiry again. The terminal lists come from settings and are shared through
 * AppConfig. The report, terminal and batch number go into instance state, so a recreated screen
 * redisplays the report without a new request.
 */
package com.telvofen.openedgemobile.reports;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.xweb.XWebLauncher;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.widget.Navigation;
import com.telvofen.openedgemobile.widget.XChargeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class BatchResultActivity extends XChargeActivity {

    /**
     * Count fields show the report's count strings as returned; total fields show formatAmount
     * output.
     */
    private TextView batchTransactionsText;
    private TextView batchTotalText;
    private TextView creditSaleCountText;
    private TextView creditSaleTotalText;
    private TextView debitSaleCountText;
    private TextView debitSaleTotalText;
    private TextView creditReturnCountText;
    private TextView creditReturnTotalText;
    private TextView debitReturnCountText;
    private TextView debitReturnTotalText;

    /**
     * This field lives inside advancedOptionView, not the main layout, so it is found and readable
     * even while the panel is collapsed. Its text, when not empty, becomes BatchNum of the next
     * inquiry.
     */
    private TextView batchNumberEdit;
    /**
     * Inflated with no parent, so it is on screen only while advancedToggleListener has added it
     * to layoutExpand.
     */
    private View advancedOptionView;

    private Spinner terminalSpinner;
    private Button updateReportButton;

    private Button backButton;

    /**
     * True while advancedOptionView is attached to layoutExpand; each toggle flips it before
     * adding or removing the view, which keeps the two in step.
     */
    private boolean expanded = false;
    /**
     * Extras of the last successful inquiry result. It is null until a result arrives or a saved
     * copy is restored, and showBatchReport does nothing while it is null or empty.
     */
    private Bundle reportData = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before dispatch so that the keyboard helper gets the view that was focused
        // before this touch could move focus.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        AppUtils.hideKeyboardOnTouchOutside(this, v, ev);
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled request comes back without an intent and leaves the report as it was.
        if (data == null || data.getExtras() == null) {
            return;
        }

        String responseCode = data.getExtras().getString("ResponseCode");
        String responseDescription = data.getExtras().getString("ResponseDescription");

        Bundle extras = data.getExtras();

        switch (requestCode) {
            // Request code 1 is the one requestBatchInquiry passes to
            // XWebLauncher.launchTransaction.
            case 1:
                // Success means a response code whose first two characters are "00"; "000", for
                // example, passes. The whole result bundle is then kept as the report.
                if (responseCode != null && !responseCode.equals("") && responseCode.substring(0, 2).contentEquals("00")) {
                    this.reportData = extras;
                    showBatchReport();
                } else {
                    // The failure popup shows the gateway's description when there is one and a
                    // generic retry message otherwise. reportData keeps the previous report either
                    // way.
                    if (responseDescription != null && responseDescription.length() > 0) {
                        AppUtils.startPopupActivity(this, getString(R.string.title_failed_to_retrieve_report), responseDescription, getString(R.string.button_ok));
                    } else {
                        AppUtils.startPopupActivity(this, getString(R.string.title_failed_to_retrieve_report), getString(R.string.please_try_again), getString(R.string.button_ok));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.hide();
        }

        setContentView(R.layout.activity_base);


        Navigation navigation = (Navigation)this.findViewById(R.id.navigation);
        navigation.loadContent(R.layout.batch_report_result);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        advancedOptionView = layoutInflater.inflate(R.layout.advanced_batch_option, null);

        // Without extras the spinner starts at terminal 0. The batch number is read from the
        // extras again further down and is set empty when they are absent.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            b = new Bundle();
            b.putInt("terminal", 0);
        }

        this.batchTransactionsText = (TextView)findViewById(R.id.batchTransactionsTextView);
        this.batchTotalText = (TextView)findViewById(R.id.batchTransactionTotalTextView);
        this.creditSaleCountText = (TextView)findViewById(R.id.creditSaleTransactionsTextView);
        this.creditSaleTotalText = (TextView)findViewById(R.id.creditSaleTransactionTotalTextView);
        this.debitSaleCountText = (TextView)findViewById(R.id.debitSaleTransactionsTextView);
        this.debitSaleTotalText = (TextView)findViewById(R.id.debitSaleTransactionTotalTextView);
        this.creditReturnCountText = (TextView)findViewById(R.id.creditReturnTransactionsTextView);
        this.creditReturnTotalText = (TextView)findViewById(R.id.creditReturnTransactionTotalTextView);
        this.debitReturnCountText = (TextView)findViewById(R.id.debitReturnTransactionsTextView);
        this.debitReturnTotalText = (TextView)findViewById(R.id.debitReturnTransactionTotalTextView);

        this.batchNumberEdit = (TextView)advancedOptionView.findViewById(R.id.batchNumberEditText);
        this.terminalSpinner = (Spinner) advancedOptionView.findViewById(R.id.terminalNameSpinner);

        ArrayList<String> terminalNames = new ArrayList<String>();
        ArrayList<String> terminalIds = new ArrayList<String>();
        ArrayList<String> industryTypes = new ArrayList<String>();

        // Each setting is a "-"-separated list, and the three lists match by position: names "A-B"
        // with ids "1-2" give terminal A id 1 and terminal B id 2.
        String terminalTemp = SettingsFile.getString("TerminalName", BatchResultActivity.this);
        List<String> terminalList = Arrays.asList(terminalTemp.split("-"));
        terminalNames.addAll(terminalList);

        terminalTemp = SettingsFile.getString("TerminalId", BatchResultActivity.this);
        terminalList = Arrays.asList(terminalTemp.split("-"));
        terminalIds.addAll(terminalList);

        terminalTemp = SettingsFile.getString("IndustryType", BatchResultActivity.this);
        terminalList = Arrays.asList(terminalTemp.split("-"));
        industryTypes.addAll(terminalList);

        // The shared AppConfig lists are filled only when null or empty, so lists already set by
        // another screen take precedence over these settings.
        if (AppConfig.terminalNames == null || AppConfig.terminalNames.size() == 0) {
            AppConfig.terminalNames = terminalNames;
        }

        if (AppConfig.terminalIds == null || AppConfig.terminalIds.size() == 0) {
            AppConfig.terminalIds = terminalIds;
        }

        if (AppConfig.industryTypes == null || AppConfig.industryTypes.size() == 0) {
            AppConfig.industryTypes = industryTypes;
        }


        AppUtils.setupSpinner(this, this.terminalSpinner, AppConfig.terminalNames);
        this.terminalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the id and industry type lists, so it relies on all three
                // lists having the same order and length. The choice is stored in shared AppConfig
                // fields, not in the request map.
                AppConfig.terminalId = AppConfig.terminalIds.get(position);
                AppConfig.industryType = AppConfig.industryTypes.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The index is the spinner position that BatchSummaryActivity passes under "terminal".
        this.terminalSpinner.setSelection(b.getInt("terminal"));

        this.updateReportButton = (Button)advancedOptionView.findViewById(R.id.bt_update_report);

        this.backButton = (Button)findViewById(R.id.backButton);
        Button btAdvancedOption = (Button) findViewById(R.id.bt_advanced_option);

       // The button and the row around it toggle the panel with the same listener.
       if (btAdvancedOption != null) {
           btAdvancedOption.setOnClickListener(advancedToggleListener);
       }

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.advancedOptionRelativeLayout);

       if (relativeLayout != null) {
           relativeLayout.setOnClickListener(advancedToggleListener);
       }

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.batchNumberEdit.setText((getIntent().getExtras() != null) ? getIntent().getExtras().getString("batch_number") : "");

        this.updateReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up to six characters pass, including none; an empty field sends the inquiry
                // without BatchNum.
                if (batchNumberEdit.getText().length() > 6) {
                    batchNumberEdit.setError("not correct format");
                } else {
                    requestBatchInquiry();
                }
            }
        });

        // Only a fresh start queries the gateway. On recreation, onRestoreInstanceState redisplays
        // the saved report instead.
        if (savedInstanceState == null) {
            this.requestBatchInquiry();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // This runs after onCreate, so these values replace the selection and batch number
            // that onCreate set from the intent.
            this.terminalSpinner.setSelection(savedInstanceState.getInt("selectedTerminal"));
            this.batchNumberEdit.setText(savedInstanceState.getString("batchNumber"));

            if (savedInstanceState.getBundle("batchReportData") != null) {
                this.reportData = savedInstanceState.getBundle("batchReportData");
                this.showBatchReport();
            }
        }
    }

    private View.OnClickListener advancedToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            expanded = !expanded;

            LinearLayout layout = (LinearLayout)findViewById(R.id.layoutExpand);
            ImageView imgArrow = (ImageView) findViewById(R.id.imgArrow);
            if (expanded) {
                imgArrow.setImageResource(R.drawable.arrow_up);
                layout.addView(advancedOptionView);
            } else {
                imgArrow.setImageResource(R.drawable.arrow_down);
                layout.removeView(advancedOptionView);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("selectedTerminal", this.terminalSpinner.getSelectedItemPosition());

        // An empty batch number or "0" is not saved, so after recreation the field gets no saved
        // value.
        if (this.batchNumberEdit.getText().toString().length() > 0 && !this.batchNumberEdit.getText().toString().contentEquals("0")) {
            outState.putString("batchNumber", this.batchNumberEdit.getText().toString());
        }

        // Only a non-empty report is saved, and that decides whether onRestoreInstanceState calls
        // showBatchReport.
        if (this.reportData != null && !this.reportData.isEmpty()) {
            outState.putBundle("batchReportData", this.reportData);
        }

        super.onSaveInstanceState(outState);
    }

    private void requestBatchInquiry() {
        HashMap<String, String> request = new HashMap<>();
        request.put("TransactionType", "BatchRequestTransaction");
        request.put("BatchTransactionType", "INQUIRY");
        request.put("Client_Port", AppConfig.gatewayPort);

        if (!this.batchNumberEdit.getText().toString().contentEquals("")) {
            // AppUtils.padLeft left-pads the typed number with "0" before it is sent as BatchNum.
            request.put("BatchNum", AppUtils.padLeft(this.batchNumberEdit.getText().toString(), "0"));
        }

        // The result comes back to onActivityResult under request code 1.
        XWebLauncher.launchTransaction(request, this, 1);
    }

    private void showBatchReport() {
        if (this.reportData != null && !this.reportData.isEmpty()) {
            this.batchTransactionsText.setText(this.reportData.getString("BatchCount"));

            String formattedAmount = this.formatAmount(this.reportData.getString("BatchAmount"));

            this.batchTotalText.setText(formattedAmount);
            // Red marks a negative total, since formatAmount wraps only negative amounts in
            // parentheses.
            this.batchTotalText.setTextColor(formattedAmount.contains("(") ? Color.RED : Color.BLACK);

            this.creditSaleCountText.setText(this.reportData.getString("CCSalesCount"));

            formattedAmount = this.formatAmount(this.reportData.getString("CCSalesAmount"));

            this.creditSaleTotalText.setText(formattedAmount);
            this.creditSaleTotalText.setTextColor(formattedAmount.contains("(") ? Color.RED : Color.BLACK);

            this.creditReturnCountText.setText(this.reportData.getString("CCReturnsCount"));

            formattedAmount = this.formatAmount(this.reportData.getString("CCReturnsAmount"));

            this.creditReturnTotalText.setText(formattedAmount);
            this.creditReturnTotalText.setTextColor(formattedAmount.contains("(") ? Color.RED : Color.BLACK);

            this.debitReturnCountText.setText(this.reportData.getString("DCReturnsCount"));

            formattedAmount = this.formatAmount(this.reportData.getString("DCReturnsAmount"));

            this.debitReturnTotalText.setText(formattedAmount);
            this.debitReturnTotalText.setTextColor(formattedAmount.contains("(") ? Color.RED : Color.BLACK);

            formattedAmount = this.formatAmount(this.reportData.getString("DCSalesAmount"));

            this.debitSaleTotalText.setText(formattedAmount);
            this.debitSaleTotalText.setTextColor(formattedAmount.contains("(") ? Color.RED : Color.BLACK);

            this.debitSaleCountText.setText(this.reportData.getString("DCSalesCount"));
        }
    }

    // Negative amounts are shown without sign, wrapped in parentheses.
    private static String formatAmount(String inputAmount) {
        // A null input gives an empty text; an empty input is returned unchanged.
        String returnValue = inputAmount != null ? inputAmount : "";

        if (inputAmount != null) {
            if (inputAmount.length() > 0) {
                Currency defaultCurrency = Currency.getInstance(Locale.US);

                Double amount = Double.parseDouble(inputAmount);

                // Example: "-12.5" is below zero, so it is negated and formatted as "(" plus the
                // currency symbol plus "12.50)". "3" gives the symbol plus "3.00". The symbol is
                // Currency.getSymbol for US dollars in the default locale.
                returnValue = String.format((amount >= 0D) ? "%s%.2f" : "(%s%.2f)", defaultCurrency.getSymbol(), (amount >= 0D) ? amount : amount * -1);
            }
        }

        return returnValue;
    }
}
