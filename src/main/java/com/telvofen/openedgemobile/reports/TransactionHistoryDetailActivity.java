/*
 * Shows one transaction from the history list, read from the "transactionHistoryObject" extra as a
 * GatewayResponse, and lets the user void, return, force, adjust or email a receipt for it.
 * onCreate inflates two detached views, the customer details and the options panel, binds their
 * fields and calls populateFields. toggleCustomerInfo and showOptions attach and detach those
 * views; customerInfoExpanded and optionsVisible track them, are saved, and are replayed when the
 * activity is recreated. An action button starts TransactionModifierActivity. When that activity
 * returns response code "000", onActivityResult merges the reply into transactionData, hands the
 * updated object back through setResult and redraws the fields.
 */
package com.telvofen.openedgemobile.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvofen.openedgemobile.EmailReceiptActivity;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.TransactionModifierActivity;
import com.telvofen.openedgemobile.d.transaction.TransactionResponse;
import com.telvofen.openedgemobile.model.GatewayResponse;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.widget.Navigation;
import com.telvofen.openedgemobile.widget.XChargeActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TransactionHistoryDetailActivity extends XChargeActivity {

    private TextView transactionId;
    private TextView batch;
    private TextView amount;
    private TextView approveCode;
    private TextView responseCode;
    private TextView responseDescription;
    private TextView date;
    private TextView userId;
    private TextView cardType;
    private TextView expiration;
    /**
     * Shows only the last four characters of the stored account number, cut out in populateFields.
     */
    private TextView cardDetail;
    private TextView customerName;
    /**
     * Lives in additionalDetailView, so it is bound and filled even while the customer section is
     * collapsed, and the action and email buttons read its text either way.
     */
    private TextView customerEmail;
    private TextView customerPhone;
    private TextView billingAddress;
    private TextView city;
    private TextView postalCode;
    private TextView invoice;
    private TextView state;
    private TextView avs;
    private TextView transactionType;
    /**
     * Inflated once without a parent and reused. toggleCustomerInfo attaches it to layoutExpand
     * and detaches it, so its child views keep their text between toggles.
     */
    private View additionalDetailView;
    private LinearLayout layoutOption;
    /**
     * Options panel inflated without a parent; it is on screen only while attached to
     * layoutOption.
     */
    private View optionView;
    private ImageView cardBrandImage;

    private Button adjustButton;
    private Button voidButton;
    private Button forceButton;
    private Button returnButton;
    private Button backButton;
    /**
     * Both flags are written to the saved state and replayed in onRestoreInstanceState, because
     * onCreate after recreation starts with both views detached.
     */
    private boolean customerInfoExpanded = false;
    private boolean optionsVisible = false;

    /**
     * Shared by all six option buttons and dispatched on view id; onActivityResult also calls it
     * with backButton to close the panel.
     */
    View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.backButton:
                    // Detaching optionView hides the panel; showOptions adds it again later.
                    layoutOption.removeView(optionView);
                    optionsVisible = false;
                    break;

                case R.id.btVoid:
                case R.id.btReturn:
                case R.id.btForce:
                case R.id.btAdjust:
                    Intent intent = new Intent(TransactionHistoryDetailActivity.this, TransactionModifierActivity.class);
                    // The extra carries the clicked button's resource id, an int such as
                    // R.id.btVoid, not a type name.
                    intent.putExtra("transactionType", v.getId());
                    // The amount view is filled from cardDetailKey, so after a modification this
                    // text carries the "$" prefix added in onActivityResult.
                    intent.putExtra("amount", amount.getText().toString());
                    intent.putExtra("emailAddress", customerEmail.getText().toString());

                    intent.putExtra("transactionId", transactionId.getText().toString());

                    // The request code is not checked in onActivityResult; any returned intent
                    // whose ResponseCode is "000" is merged.
                    startActivityForResult(intent, 0);
                    break;

                case R.id.btEmailReceipt:
                    Intent emailIntent = new Intent(TransactionHistoryDetailActivity.this,
                            EmailReceiptActivity.class);

                    emailIntent.putExtra("transactionId", transactionId.getText().toString());
                    // The placeholder text from R.string.na is sent as an empty address rather
                    // than copied into the email screen.
                    if (customerEmail.getText() != null && customerEmail.getText().toString().contentEquals(getString(R.string.na))) {
                        emailIntent.putExtra("emailAddress", "");
                    } else {
                        emailIntent.putExtra("emailAddress", customerEmail.getText().toString());
                    }

                    startActivity(emailIntent);
                    break;
            }
        }
    };
    /**
     * Single mutable record behind every displayed field. It is null when the launching intent has
     * no "transactionHistoryObject" extra, and then populateFields leaves the views untouched.
     */
    private GatewayResponse transactionData;

    View.OnClickListener optionButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOptions();
        }
    };

    /**
     * optionView is detached first, so a second tap on the options button without the back button
     * in between shows the panel once more instead of throwing from addView.
     */
    private void showOptions() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        optionView.setLayoutParams(layoutParams);

        layoutOption.removeView(optionView);
        layoutOption.addView(optionView);

        // Every action button first takes the back button's layout params. The checks below then
        // call resetButtonLayoutParams on the buttons that do not apply, and one button can be
        // reset by both the date check and the type check.
        AppUtils.applyLayoutParams((LinearLayout.LayoutParams) backButton.getLayoutParams(), adjustButton, forceButton,
                voidButton, returnButton);

        Date currentDate = new Date(System.currentTimeMillis());
        // Uses no zero padding and a US locale, so the text matches the "M-d-yyyy" value that
        // onActivityResult stores under dateKey. The comparison below is exact, so a stored value
        // written with leading zeros would count as an older transaction.
        SimpleDateFormat formatter = new SimpleDateFormat("M-d-yyyy", Locale.US);
        String dateString = formatter.format(currentDate);

        // Transactions from today can be voided and adjusted, older ones only returned
        if (dateString.contentEquals(transactionData.getValue(GatewayResponse.dateKey))) {
            AppUtils.resetButtonLayoutParams(returnButton);
        } else {
            AppUtils.resetButtonLayoutParams(voidButton);
            AppUtils.resetButtonLayoutParams(adjustButton);
        }

        // Worked case: for a CreditAuth from today, the date check resets returnButton and the
        // type check resets adjustButton, leaving void and force with the back button's params. A
        // type matching none of the four names keeps whatever the date check left.
        String transType = transactionData.getValue(GatewayResponse.transactionTypeKey);

        if (transType.contentEquals("CreditSale")) {
            AppUtils.resetButtonLayoutParams(forceButton);

        } else if (transType.contentEquals("CreditAuth")) {
            AppUtils.resetButtonLayoutParams(adjustButton);

        } else if (transType.contentEquals("CreditReturn") || transType.contentEquals("CreditCapture")) {
            AppUtils.resetButtonLayoutParams(adjustButton, returnButton, forceButton);

        } else if (transType.contentEquals("CreditVoid")) {
            AppUtils.resetButtonLayoutParams(adjustButton, returnButton, forceButton, voidButton);

        }

        optionsVisible = true;

    }

    private View.OnClickListener advancedOptionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toggleCustomerInfo();
        }
    };

    /**
     * Flips customerInfoExpanded and attaches or detaches the detail view to match, so the flag
     * and the view must stay in step. Adding the view while it is already attached would make
     * addView throw.
     */
    private void toggleCustomerInfo() {
        customerInfoExpanded = !customerInfoExpanded;
        LinearLayout parent = (LinearLayout) findViewById(R.id.layoutExpand);
        ImageView arrow = (ImageView) findViewById(R.id.imgArrow);

        if (customerInfoExpanded) {
            arrow.setImageResource(R.drawable.arrow_up);
            parent.addView(additionalDetailView);
            final ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
            // The scroll is posted to the scroll view's queue instead of running now, so it
            // happens after the current click handling has finished adding the view.
            sv.post(new Runnable() {
                @Override
                public void run() {
                    sv.scrollTo(0, sv.getBottom());
                }
            });
        } else {
            arrow.setImageResource(R.drawable.arrow_down);
            parent.removeView(additionalDetailView);
        }
    }

    /**
     * Only a reply whose ResponseCode is "000" changes anything. A missing intent, missing extras
     * or missing code returns early, and any other code leaves the screen as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null || (data.getExtras() == null)) {
            return;
        }

        Bundle bundle = data.getExtras();

        if (bundle.getString("ResponseCode") == null) {
            return;
        }

        if (bundle.getString("ResponseCode").equals("000")) {
            // Closes the options panel through the same path as the back button, which also clears
            // optionsVisible.
            actionListener.onClick(backButton);

            // newResponse is the same object as transactionData, so each setValue below changes
            // the displayed record in place.
            GatewayResponse newResponse = transactionData;

            try {
                TransactionResponse t = new TransactionResponse(bundle);
                // Date and time become the moment the reply arrived, in the formats the rest of
                // the activity reads: "M-d-yyyy" is what showOptions compares with today, and
                // "HH:mm" is exactly the five characters populateFields cuts from timeKey.
                Date now = Calendar.getInstance().getTime();
                String nowDate = new SimpleDateFormat("M-d-yyyy").format(now);
                String nowTime = new SimpleDateFormat("HH:mm").format(now);

                newResponse.setValue(GatewayResponse.dateKey, nowDate);
                newResponse.setValue(GatewayResponse.timeKey, nowTime);

                // Each field below is copied only when the reply has a non-empty value, so blank
                // reply fields keep the record's earlier values.
                if (t.transactionId != null && t.transactionId.length() > 0) {
                    newResponse.setValue(GatewayResponse.transactionIdKey, t.transactionId);
                }

                if (t.batchNum != null && t.batchNum.length() > 0) {
                    newResponse.setValue(GatewayResponse.batchNumKey, t.batchNum);
                }

                if (bundle.containsKey("TransactionType") && (bundle.getString("TransactionType") != null)
                        && (bundle.getString("TransactionType").length() > 0)) {
                    // Removing "Transaction" turns, for example, "CreditVoidTransaction" into
                    // "CreditVoid", one of the names showOptions checks.
                    newResponse.setValue(GatewayResponse.transactionTypeKey, bundle.getString("TransactionType").replace("Transaction", ""));
                }

                if (t.cardBrand != null && t.cardBrand.length() > 0) {
                    newResponse.setValue(GatewayResponse.cardBrandKey, t.cardBrand);
                }

                if (t.cardType != null && t.cardType.length() > 0) {
                    newResponse.setValue(GatewayResponse.cardTypeKey, t.cardType);
                }

                if (t.maskedAcctNum != null && t.maskedAcctNum.length() > 0) {
                    // Every X is removed from the masked number, so XXXXXXXXXXXX1234 is stored as
                    // 1234; populateFields then shows its last four characters.
                    newResponse.setValue(GatewayResponse.accountNumberKey, t.maskedAcctNum.replace("X", ""));
                }

                if (t.expDate != null && t.expDate.length() > 0) {
                    newResponse.setValue(GatewayResponse.expirationDateKey, t.expDate);
                }

                if (t.amount != null && t.amount.length() > 0) {
                    // The reply amount is stored with a "$" prefix under cardDetailKey, the key
                    // populateFields shows in the amount view.
                    newResponse.setValue(GatewayResponse.cardDetailKey, "$" + t.amount);
                }

                if (t.responseCode != null && t.responseCode.length() > 0) {
                    newResponse.setValue(GatewayResponse.responseCodeKey, t.responseCode);
                }

                if (t.responseDescription != null && t.responseDescription.length() > 0) {
                    newResponse.setValue(GatewayResponse.responseDescriptionKey, t.responseDescription);
                }

                if (t.approvalCode != null && t.approvalCode.length() > 0) {
                    newResponse.setValue(GatewayResponse.approveCodeKey, t.approvalCode);
                }

                if (t.avsResponseCode != null && t.avsResponseCode.length() > 0) {
                    newResponse.setValue(GatewayResponse.avsResponseKey, t.avsResponseCode);
                }

                if (t.cardCodeResponse != null && t.cardCodeResponse.length() > 0) {
                    newResponse.setValue(GatewayResponse.cvv2ResponseKey, t.cardCodeResponse);
                }

                if (t.invoiceNumber != null && t.invoiceNumber.length() > 0) {
                    // The invoice number goes under amountKey, the key populateFields shows in the
                    // invoice view.
                    newResponse.setValue(GatewayResponse.amountKey, t.invoiceNumber);
                }

                if (t.cardholderName != null && t.cardholderName.length() > 0) {
                    newResponse.setValue(GatewayResponse.customerNameKey, t.cardholderName);
                }

            } finally {
                // Runs even if building TransactionResponse or copying from it throws, so fields
                // set before the failure are still returned and shown before the exception leaves
                // the method.
                if (newResponse != null) {
                    transactionData = newResponse;
                    // The updated record goes back to this activity's caller as
                    // "transactionObject" on the same intent, together with the modifier's result
                    // code.
                    data.putExtra("transactionObject", newResponse);
                    setResult(resultCode, data);
                    populateFields();
                }
            }
        }
    }

    /**
     * Both detached views must be inflated and their fields bound before populateFields runs,
     * since it writes into the main layout and into additionalDetailView.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.hide();
        }

        setContentView(R.layout.activity_base);

        Bundle bundle = getIntent().getExtras();
        transactionData = bundle.getParcelable("transactionHistoryObject");


        Navigation navigation = (Navigation) findViewById(R.id.navigation);
        navigation.loadContent(R.layout.trans_detail);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        additionalDetailView = inflater.inflate(R.layout.additional_transaction_detail, null);

        transactionId = (TextView) findViewById(R.id.transactionId);
        batch = (TextView) findViewById(R.id.batch);
        amount = (TextView) findViewById(R.id.amount);
        approveCode = (TextView) findViewById(R.id.aprove_code);
        responseCode = (TextView) findViewById(R.id.response_code);
        responseDescription = (TextView) findViewById(R.id.responseDescriptionTextView);
        date = (TextView) findViewById(R.id.date);
        userId = (TextView) findViewById(R.id.userIdTextView);
        cardType = (TextView) findViewById(R.id.card_type);
        expiration = (TextView) findViewById(R.id.expiration);
        cardDetail = (TextView) findViewById(R.id.cardDetail);
        transactionType = (TextView) findViewById(R.id.transaction_type);
        invoice = (TextView) findViewById(R.id.txtInvoice);
        cardBrandImage = (ImageView) findViewById(R.id.cardBrandImageView);

        customerName = (TextView) additionalDetailView.findViewById(R.id.txtName);
        customerEmail = (TextView) additionalDetailView.findViewById(R.id.txtEmail);
        customerPhone = (TextView) additionalDetailView.findViewById(R.id.txtPhone);
        city = (TextView) additionalDetailView.findViewById(R.id.txtCity);
        postalCode = (TextView) additionalDetailView.findViewById(R.id.txtPostalCode);
        billingAddress = (TextView) additionalDetailView.findViewById(R.id.txtBillingAddress);
        state = (TextView) additionalDetailView.findViewById(R.id.txt_state);
        avs = (TextView) additionalDetailView.findViewById(R.id.txt_avs);

        layoutOption = (LinearLayout) findViewById(R.id.layout_option);
        optionView = inflater.inflate(R.layout.option_transaction, null);

        Button btnOption = (Button) findViewById(R.id.btn_option);
        btnOption.setOnClickListener(optionButtonListener);

        adjustButton = (Button) optionView.findViewById(R.id.btAdjust);
        voidButton = (Button) optionView.findViewById(R.id.btVoid);
        forceButton = (Button) optionView.findViewById(R.id.btForce);
        returnButton = (Button) optionView.findViewById(R.id.btReturn);
        Button emailButton = (Button) optionView.findViewById(R.id.btEmailReceipt);
        backButton = (Button) optionView.findViewById(R.id.backButton);

        adjustButton.setOnClickListener(actionListener);
        voidButton.setOnClickListener(actionListener);
        forceButton.setOnClickListener(actionListener);
        returnButton.setOnClickListener(actionListener);
        emailButton.setOnClickListener(actionListener);
        backButton.setOnClickListener(actionListener);

        Button advancedOptionButton = (Button) findViewById(R.id.bt_advanced_option);
        advancedOptionButton.setOnClickListener(advancedOptionListener);

        populateFields();
    }

    /**
     * Finishes the activity; if onActivityResult set a result earlier, that result is what the
     * caller receives.
     */
    public void onClickBack(View v) {
        finish();
    }

    /**
     * Reads every display value from transactionData; it runs in onCreate and again after each
     * successful modification.
     */
    private void populateFields() {
        if (transactionData != null) {
            transactionId.setText(transactionData.getValue(GatewayResponse.transactionIdKey));
            batch.setText(transactionData.getValue(GatewayResponse.batchNumKey));
            amount.setText(transactionData.getValue(GatewayResponse.cardDetailKey));
            approveCode.setText(transactionData.getValue(GatewayResponse.approveCodeKey));
            responseCode.setText(transactionData.getValue(GatewayResponse.responseCodeKey));
            responseDescription.setText(transactionData.getValue(GatewayResponse.responseDescriptionKey));

            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
            // The stored date is parsed as "MM-dd-yyyy" and shown as "MM/dd/yy", followed by the
            // first five characters of the stored time.
            Date transactionDate = AppUtils.parseDate(transactionData.getValue(GatewayResponse.dateKey), "MM-dd-yyyy");

            date.setText(format.format(transactionDate) + " " + transactionData.getValue(GatewayResponse.timeKey).substring(0, 5));
            userId.setText(transactionData.getValue(GatewayResponse.userIdKey));
            cardType.setText(transactionData.getValue(GatewayResponse.cardTypeKey));


            // Needs at least four characters in the account number, because the last four are cut
            // from position sb.length() - 4.
            StringBuilder sb = new StringBuilder(transactionData.getValue(GatewayResponse.accountNumberKey));
            String lastFourDigitCardNumber = sb.substring(sb.length() - 4);
            cardDetail.setText(lastFourDigitCardNumber);
            // Expects a four-character MMYY value and writes the first two characters, then "/20",
            // then the rest, so MMYY becomes MM/20YY.
            expiration.setText(transactionData.getValue(GatewayResponse.expirationDateKey).substring(0, 2) + "/20" + transactionData.getValue(GatewayResponse.expirationDateKey).substring(2));
            invoice.setText(transactionData.getValue(GatewayResponse.amountKey));
            // Dropping "Credit" shows, for example, "CreditSale" as "Sale".
            transactionType.setText(transactionData.getValue(GatewayResponse.transactionTypeKey).replace("Credit", ""));
            avs.setText(transactionData.getValue(GatewayResponse.avsResponseKey));

            customerEmail.setText(transactionData.getValue(GatewayResponse.emailAddressKey));
            customerName.setText(transactionData.getValue(GatewayResponse.customerNameKey));
            customerEmail.setText(transactionData.getValue(GatewayResponse.emailAddressKey));
            customerPhone.setText(transactionData.getValue(GatewayResponse.phoneKey));
            billingAddress.setText(transactionData.getValue(GatewayResponse.billingAddressKey));
            city.setText(transactionData.getValue(GatewayResponse.cityKey));
            state.setText(transactionData.getValue(GatewayResponse.stateKey));
            postalCode.setText(transactionData.getValue(GatewayResponse.postalCodeKey));
            AppUtils.setCardTypeImage(transactionData.getValue(GatewayResponse.cardBrandKey), cardBrandImage, this);
        }
    }

    /**
     * Runs after onCreate, when both panels start detached and both flags are false. One
     * showOptions call and one toggle from collapsed are therefore enough to bring back the saved
     * state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("isOptionViewGroupVisible")) {
            if (savedInstanceState.getBoolean("isOptionViewGroupVisible")) {
                showOptions();
            }
        }

        if (savedInstanceState.containsKey("isCustomerInformationViewGroupVisible")) {
            if (savedInstanceState.getBoolean("isCustomerInformationViewGroupVisible")) {
                toggleCustomerInfo();
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isOptionViewGroupVisible", optionsVisible);
        outState.putBoolean("isCustomerInformationViewGroupVisible", customerInfoExpanded);
        super.onSaveInstanceState(outState);
    }
}
