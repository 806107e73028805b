/*
 * Collects a credit amount, invoice, description and terminal, plus optional customer billing
 * details, and passes them to TransactionActivity. Next checks the fields in a fixed order and
 * stops at the first failure. When all checks pass, it sends a TransactionData built by
 * getFormData, the transaction type and the customer-section flag under request code 19, and this
 * form closes when that request returns RESULT_OK. Terminal lists come from dash-separated
 * settings strings and fill the shared AppConfig lists. The terminal spinner's listener then
 * writes AppConfig.terminalId and industryType. Form state is written to the instance Bundle from
 * getFormData and read back in onRestoreInstanceState. Reset goes through messageHandler.
 */
package com.telvofen.openedgemobile.transactions.credit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.dialog.DialogFactory;
import com.telvofen.openedgemobile.model.TransactionData;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.widget.AlphaNumericTextWatcher;
import com.telvofen.openedgemobile.widget.CurrencyEditText;
import com.telvofen.openedgemobile.widget.CurrencyTextWatcher;
import com.telvofen.openedgemobile.widget.Navigation;
import com.telvofen.openedgemobile.widget.PhoneNumberTextWatcher;
import com.telvofen.openedgemobile.widget.XChargeActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

public class SaleTransactionActivity extends XChargeActivity {
    private LayoutInflater inflater;

    private Navigation navigation;

    private ScrollView scrollView;

    private View customerLayout;
    /**
     * Flipped only by toggleCustomerSection. It is also saved in the instance state and sent to
     * TransactionActivity.
     */
    private boolean customerVisible = false;

    private CurrencyEditText amountEditText;
    private EditText invoiceEditText;
    private EditText descriptionEditText;
    private EditText nameEditText;
    private EditText phoneEditText;
    private EditText billingAddressEditText;
    private EditText cityEditText;
    private EditText postalCodeEditText;
    private EditText emailEditText;

    private Spinner terminalSpinner;

    Spinner stateSpinner;

    /**
     * Set from the launching intent in onCreate. A value of 2 selects the sale title and any other
     * value selects the pre-auth title. It is passed on unchanged with Next.
     */
    private int transactionType;

    /**
     * Filled on the UI thread in onCreate and read by the reporting thread in onStart. A
     * copy-on-write list lets that thread iterate over a snapshot without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<String> terminalIds = new CopyOnWriteArrayList<>();
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public final void onClick(final View v) {
            switch (v.getId()) {
                case R.id.nextButton:
                    // Each failed check focuses its field and stops there. Only input that passes
                    // every check launches the transaction.
                    if (!AppUtils.validateRequiredFields(new EditText[]{amountEditText})) {
                        amountEditText.requestFocus();
                    } else if (amountEditText.getText().toString().replaceAll("[^0-9.]", "").equals("0.00")) {
                        amountEditText.requestFocus();
                        amountEditText.setError("Amount can not be Zero!");
                    } else if (invoiceEditText.getText().toString().contains("&")
                            || invoiceEditText.getText().toString().contains("<")
                            || invoiceEditText.getText().toString().contains(">")) {
                        // An invoice containing &, < or > is rejected.
                        invoiceEditText.requestFocus();
                        invoiceEditText.setError(getString(R.string.error_message_invalid_invoice));
                    } else if (emailEditText.getText() != null && !emailEditText.getText().toString().contentEquals("")
                            && !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()
                            .toString()).matches()) {
                        // Only a non-empty email is checked against Patterns.EMAIL_ADDRESS, so an
                        // empty email passes. The section is expanded first so that the field
                        // being focused is visible.
                        if (!customerVisible) {
                            toggleCustomerSection();
                        }
                        emailEditText.requestFocus();
                        emailEditText.setError("Invalid Email Address");
                    } else {
                        Intent intent = new Intent(SaleTransactionActivity.this, TransactionActivity.class);
                        intent.putExtra(getString(R.string.customer_data_key), getFormData());
                        intent.putExtra("isShowingCustomer", customerVisible);
                        intent.putExtra(getString(R.string.transaction_type_code), transactionType);
                        // Request code 19 is matched in onActivityResult.
                        startActivityForResult(intent, 19);
                    }
                    break;
                case R.id.resetButton:
                    // The button id is sent as the message's what value and is handled by the
                    // resetButton case in messageHandler.
                    messageHandler.sendEmptyMessage(v.getId());
                    break;
                case R.id.btCustomerData:
                    toggleCustomerSection();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Copies the form into TransactionData, with null text becoming "". onSaveInstanceState saves
     * the form from these fields.
     */
    private TransactionData getFormData() {
        final TransactionData data = new TransactionData();

        data.customerName = this.nameEditText.getText() != null
                ? this.nameEditText.getText().toString().trim()
                : "";

        data.customerEmail = this.emailEditText.getText() != null
                ? this.emailEditText.getText().toString().trim()
                : "";

        // Keeps digits only, so "(555) 123-4567" becomes "5551234567".
        data.customerPhone = this.phoneEditText.getText() != null
                ? this.phoneEditText.getText().toString().replaceAll("[^0-9]", "").trim()
                : "";

        data.billingAddress = this.billingAddressEditText.getText() != null
                ? this.billingAddressEditText.getText().toString().trim()
                : "";

        data.billingCity = this.cityEditText.getText() != null
                ? this.cityEditText.getText().toString().trim()
                : "";

        data.billingState = this.stateSpinner.getSelectedItem() != null
                ? this.stateSpinner.getSelectedItem().toString().trim()
                : "";

        data.billingPostalCode = this.postalCodeEditText.getText() != null
                ? this.postalCodeEditText.getText().toString().trim()
                : "";

        // "$1,234.56" is stripped to "1234.56" and parsed as 1234.56, and empty text parses "0".
        // parseDouble throws NumberFormatException if the stripped text is not a number, such as a
        // lone ".".
        data.amount = Double.parseDouble(this.amountEditText.getText() != null && this.amountEditText.getText().length() > 0
                ? this.amountEditText.getText().toString().replaceAll("[^0-9.]", "").trim()
                : "0");

        data.invoiceNumber = this.invoiceEditText.getText() != null
                ? this.invoiceEditText.getText().toString().trim()
                : "";

        data.description = this.descriptionEditText.getText() != null
                ? this.descriptionEditText.getText().toString().trim()
                : "";

        // Stores the spinner's displayed terminal name, not its id.
        data.terminalName = this.terminalSpinner.getSelectedItem() != null
                ? this.terminalSpinner.getSelectedItem().toString().trim()
                : "";

        return data;
    }

    /**
     * Inverts customerVisible on each call. The section is collapsed by a height of 0 rather than
     * by visibility, and expanded with WRAP_CONTENT. The scroll-to-top is posted so that it runs
     * after the new layout pass, and it uses the view with id R.id.scrollView, not the scrollView
     * field.
     */
    private void toggleCustomerSection() {
        customerVisible = !customerVisible;
        final ImageView arrowImage = (ImageView) findViewById(R.id.imgArrow);
        if (customerVisible) {
            // changing arrow
            arrowImage.setImageResource(R.drawable.arrow_up);
            // changing layout with customer data
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            customerLayout.setLayoutParams(layoutParams);

            final ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
            if (scroll != null) {
                scroll.post(new Runnable() {
                    @Override
                    public final void run() {
                        scroll.scrollTo(0, 0);
                    }
                });
            }
        } else {
            arrowImage.setImageResource(R.drawable.arrow_down);
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            customerLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a RESULT_OK reply to the Next request closes the form. Any other result leaves it
        // open for editing.
        if (requestCode == 19 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                SaleTransactionActivity.this.finish();
            }
        };

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        };

        DialogFactory.createExitConfirmDialog(okListener, cancelListener).show(getFragmentManager(), "ExitDialogFragment");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogWriter.logProgress(SaleTransactionActivity.class.getSimpleName(), "onCreate():" + System.currentTimeMillis());

        // The action bar is hidden, and the title is shown through titleTextView from the layout.
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("");
            actionBar.hide();
        }

        setContentView(R.layout.activity_base);

        navigation = (Navigation) findViewById(R.id.navigation);
        // The form views below exist only after Navigation loads sale_transaction into
        // activity_base, so the findViewById calls must follow this line.
        navigation.loadContent(R.layout.sale_transaction);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        customerLayout = findViewById(R.id.layoutCustomer);
        scrollView = (ScrollView) findViewById(R.id.transactionScrollView);

        invoiceEditText = (EditText) findViewById(R.id.invoiceEditText);
        descriptionEditText = (EditText) findViewById(R.id.txtDescription);

        amountEditText = (CurrencyEditText) findViewById(R.id.amountEditText);
        // Starts at "$0.00", which Next rejects as zero until the user changes it.
        amountEditText.setText("$0.00");
        amountEditText.addTextChangedListener(new CurrencyTextWatcher(amountEditText));
        // Gaining focus clears any error left on the amount.
        amountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.getId() == R.id.amountEditText && hasFocus) {
                    ((EditText) v).setError(null);
                }
            }
        });
        amountEditText.setFocusableInTouchMode(true);

        terminalSpinner = (Spinner) findViewById(R.id.terminalNameSpinner);

        // START:Spinners_Definition

        ArrayList<String> terminalName = new ArrayList<>();
        ArrayList<String> terminalId = new ArrayList<>();
        ArrayList<String> industryType = new ArrayList<>();

        // Each setting is a dash-separated list, so "A-B" becomes ["A","B"], and index i in the
        // name, id and industry lists refers to the same terminal. An empty string splits into one
        // empty entry.
        String terminalNames = SettingsFile.getString("TerminalName",this);
        terminalName.addAll(Arrays.asList(terminalNames.split("-")));

        String terminalTokens = SettingsFile.getString("TerminalId", this);
        terminalId.addAll(Arrays.asList(terminalTokens.split("-")));
        // Also kept for the per-terminal reporting in onStart.
        terminalIds.addAll(Arrays.asList(terminalTokens.split("-")));

        String industryTypes = SettingsFile.getString("IndustryType", this);
        industryType.addAll(Arrays.asList(industryTypes.split("-")));

        // Each shared list is replaced only when it is null or empty, so lists already set in
        // AppConfig take precedence over the settings file.
        if (AppConfig.terminalNames == null || AppConfig.terminalNames.size() == 0) {
            AppConfig.terminalNames = terminalName;
        }
        if (AppConfig.terminalIds == null || AppConfig.terminalIds.size() == 0) {
            AppConfig.terminalIds = terminalId;
        }
        if (AppConfig.industryTypes == null || AppConfig.industryTypes.size() == 0) {
            AppConfig.industryTypes = industryType;
        }

        AppUtils.setupSpinner(this, terminalSpinner, AppConfig.terminalNames);

        // The spinner position indexes terminalIds and industryTypes directly, so both need at least as
        // many entries as terminalNames.
        terminalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // On selecting a spinner item
                AppConfig.terminalId = AppConfig.terminalIds.get(position);
                AppConfig.industryType = AppConfig.industryTypes.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Setting the selection fires onItemSelected, which sets terminalId and industryType for that
        // terminal.
        terminalSpinner.setSelection(AppConfig.defaultTerminalIndex);

        stateSpinner = (Spinner) customerLayout.findViewById(R.id.spnState);
        // Position 0 is the no-choice entry: the listener skips it and reset returns to it.
        String[] states = getResources().getStringArray(R.array.list_state);
        AppUtils.setupSpinnerWithAdapter(this, stateSpinner, states);
        // END:Spinners_Definition
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Posting lets the focus request run after the selection event has finished.
                if (position != 0)
                    parent.post(new Runnable() {
                        @Override
                        public final void run() {
                            stateSpinner.requestFocusFromTouch();
                        }
                    });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        nameEditText = (EditText) customerLayout.findViewById(R.id.txtName);
        emailEditText = (EditText) customerLayout.findViewById(R.id.txtEmail);

        phoneEditText = (EditText) customerLayout.findViewById(R.id.txtPhone);
        phoneEditText.addTextChangedListener(new PhoneNumberTextWatcher(phoneEditText));

        billingAddressEditText = (EditText) customerLayout.findViewById(R.id.txtBillingAddress);

        cityEditText = (EditText) customerLayout.findViewById(R.id.txtCity);

        postalCodeEditText = (EditText) customerLayout.findViewById(R.id.txtPostalCode);
        postalCodeEditText.addTextChangedListener(new AlphaNumericTextWatcher(postalCodeEditText));


        // The footer is inflated with no parent and handed to Navigation, which adds it below the
        // content.
        final View footer = inflater.inflate(R.layout.bottom_buttons_horizontal, null);
        navigation.setFooterView(footer);

        final Button nextButton = (Button) footer.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(clickListener);
        final Button resetButton = (Button) footer.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(clickListener);
        ((Button) findViewById(R.id.btCustomerData)).setOnClickListener(clickListener);

        // The extras key comes from a string resource, and the same key is used when passing the
        // type on to TransactionActivity.
        transactionType = this.getIntent().getExtras().getInt(getString(R.string.transaction_type_code));

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        if (titleTextView != null) {
            if (transactionType == 2) {
                titleTextView.setText(getString(R.string.title_credit_sale_transaction));
            } else {
                titleTextView.setText(getString(R.string.title_credit_preauth_transaction));
            }
        }

        Bundle extras = this.getIntent().getExtras();
        // Prefills an amount with "#.00", so 12.5 becomes "12.50" and 0.5 becomes ".50".
        if (extras != null && extras.containsKey("AdditionalAmountRequired")) {
            Double additionalAmount = extras.getDouble("AdditionalAmountRequired");
            DecimalFormat df = new DecimalFormat("#.00");
            amountEditText.setText(String.valueOf(df.format(additionalAmount)));
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Runs after onCreate, so every view already exists. The keys must match those written in
        // onSaveInstanceState.
        super.onRestoreInstanceState(savedInstanceState);

        final String amount = savedInstanceState.getString("Amount");
        if (amount != null) {
            // A saved "0.00" is restored as empty text, while "12.50" is restored as written.
            amountEditText.setText(amount.equals("0.00") ? "" : amount);
        }

        descriptionEditText.setText(savedInstanceState.getString("Description"));

        invoiceEditText.setText(savedInstanceState.getString("Invoice"));

        // Restoring the position fires the terminal listener again, which resets
        // AppConfig.terminalId and industryType.
        terminalSpinner.setSelection(savedInstanceState.getInt("Terminal"));

        nameEditText.setText(savedInstanceState.getString("Name"));

        emailEditText.setText(savedInstanceState.getString("EmailAddress"));

        phoneEditText.setText(savedInstanceState.getString("Phone"));

        billingAddressEditText.setText(savedInstanceState.getString("BillingAddress"));

        cityEditText.setText(savedInstanceState.getString("City"));

        stateSpinner.setSelection(savedInstanceState.getInt("State"));

        postalCodeEditText.setText(savedInstanceState.getString("PostalCode"));

        // customerVisible is false after onCreate, so a single toggle reopens the section.
        if (savedInstanceState.getBoolean("isShowingCustomer")) {
            toggleCustomerSection();
        }

        // getInt returns 0 when no focus id was saved. A saved focus is re-requested 500 ms later
        // through the view's postDelayed.
        if (savedInstanceState.getInt("hasFocus") != 0) {
            final int focusId = savedInstanceState.getInt("hasFocus");
            findViewById(savedInstanceState.getInt("hasFocus")).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    findViewById(focusId).requestFocus();
                }
            }, 500);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the normalized form values: trimmed text, digits-only phone, and the amount
        // formatted with "%.2f", so 1234.5 becomes "1234.50". Spinners are saved by position, not
        // by text.
        final TransactionData data = getFormData();
        outState.putString("Amount", String.format("%.2f", data.amount));
        outState.putString("Description", data.description);
        outState.putString("Invoice", data.invoiceNumber);
        outState.putInt("Terminal", terminalSpinner.getSelectedItemPosition());
        outState.putString("Name", data.customerName);
        outState.putString("EmailAddress", data.customerEmail);
        outState.putString("Phone", data.customerPhone);
        outState.putString("BillingAddress", data.billingAddress);
        outState.putString("City", data.billingCity);
        outState.putInt("State", stateSpinner.getSelectedItemPosition());
        outState.putString("PostalCode", data.billingPostalCode);
        outState.putBoolean("isShowingCustomer", customerVisible);

        // A focus id is saved only when some view has focus.
        if (getCurrentFocus() != null) {
            outState.putInt("hasFocus", getCurrentFocus().getId());
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, off the UI thread, and reports once for every entry in terminalIds.
        // xWebId and userId are read once before the loop, while AppConfig.environment is read on
        // each pass.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                String xWebId = AppConfig.xWebId;
                String userId = AppConfig.userId;
                for (String terminalId : terminalIds) {
                    AppUtils.reportHome(getApplicationContext(), AppConfig.environment, xWebId, terminalId, userId);
                }
            }
        }).start();
    }

    /**
     * Created as a field with the no-argument Handler constructor, so it binds to the thread that
     * builds the activity, which is the main thread, and handleMessage can safely touch views.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the reset button id is handled, and any other what value is ignored.
            switch (msg.what) {
                case R.id.resetButton:
                    nameEditText.setText("");
                    nameEditText.setError(null);
                    emailEditText.setText("");
                    emailEditText.setError(null);
                    phoneEditText.setText("");
                    phoneEditText.setError(null);
                    billingAddressEditText.setText("");
                    billingAddressEditText.setError(null);
                    cityEditText.setText("");
                    cityEditText.setError(null);
                    stateSpinner.setSelection(0);
                    postalCodeEditText.setText("");
                    postalCodeEditText.setError(null);
                    // Restores the same "$0.00" text that onCreate sets.
                    amountEditText.setText("$0.00");
                    amountEditText.setError(null);
                    invoiceEditText.setText("");
                    invoiceEditText.setError(null);
                    descriptionEditText.setText("");
                    descriptionEditText.setError(null);
                    // Collapses the customer section only if it is open, because a toggle always
                    // inverts it.
                    if (customerVisible) {
                        toggleCustomerSection();
                    }
                    amountEditText.requestFocus();
                    // Scrolls the form back to the top after focus returns to the amount.
                    scrollView.scrollTo(0, 0);

                    break;
                default:
                    break;
            }
        }
    };
}
