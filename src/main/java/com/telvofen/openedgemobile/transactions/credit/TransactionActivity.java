/*
 * Runs a keyed or reader-driven credit sale or pre-authorisation. onCreate builds the static
 * request from the launching intent, which carries either customer data or a caller's payment
 * request that skips validation, then fills and locks the form and starts a background fetch of an
 * RSA public key if none is stored. initiateTransaction copies and validates the form, then sends
 * encrypted keyed data to EmvActivity (request 101) or hands off to a card reader (request 7, or
 * EmvActivity for one reader type); a successful read reaches startPayment, which passes the
 * gateway fields to XWebLauncher. onActivityResult turns each reply into result dialogs whose
 * buttons lead to a receipt (request 8, then a mail app at 9), a follow-up sale screen or a legacy
 * response for the caller. transactionData and transactionResponse are static and shared by every
 * listener, and the dialog bundles let result dialogs be rebuilt after a configuration change.
 */
package com.telvofen.openedgemobile.transactions.credit;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.edgelinkmobile.MainActivity;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.device.EmvManager;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.emv.transaction.EmvValueFormatter;
import com.telvofen.openedgemobile.emv.g.base.ReceiptRequest;
import com.telvofen.openedgemobile.emv.ui.AlertDialogs;
import com.telvofen.openedgemobile.emv.ui.EmailReceiptActivity;
import com.telvofen.openedgemobile.emv.ui.EmvActivity;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.emv.validation.ActivityResultHelper;
import com.telvofen.openedgemobile.emv.validation.ResponseXmlParser;
import com.telvofen.openedgemobile.legacy.ResponseFormat;
import com.telvofen.openedgemobile.legacy.gateway.ApiResponseParser;
import com.telvofen.openedgemobile.legacy.gateway.GatewayMessages;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.model.TransactionData;
import com.telvofen.openedgemobile.permissions.PermissionChecker;
import com.telvofen.openedgemobile.permissions.RecordAudioPermission;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.util.ReaderType;
import com.telvofen.openedgemobile.util.ReceiptPdf;
import com.telvofen.openedgemobile.util.Rsa;
import com.telvofen.openedgemobile.widget.AccountEditText;
import com.telvofen.openedgemobile.widget.AlphaNumericTextWatcher;
import com.telvofen.openedgemobile.widget.CurrencyEditText;
import com.telvofen.openedgemobile.widget.CurrencyTextWatcher;
import com.telvofen.openedgemobile.widget.ExpiryDateTextWatcher;
import com.telvofen.openedgemobile.widget.Navigation;
import com.telvofen.openedgemobile.widget.XChargeActivity;
import com.telvofen.openedgemobile.xweb.XWebLauncher;
import com.telvofen.openedgemobile.payment.request.PaymentRequest;
import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.d.transaction.TransactionResponse;
import com.telvofen.openedgemobile.d.transaction.TransactionType;

import java.util.HashMap;

public class TransactionActivity extends XChargeActivity {
    /**
     * Chooses the partial-approval dialog's listener: false gives additionalTenderListener, true
     * gives partialApprovalListener (see getDialogListener). Its value is copied into the
     * partial-approval bundle, so a dialog rebuilt after rotation keeps the same behaviour.
     */
    boolean additionalTenderPending = false;
    /**
     * Set when EmvActivity replies with isBadSwipe; the next keyed submission then marks the
     * request swipeEnabled.
     */
    boolean badSwipe;
    /**
     * Set when EmvActivity replies with isKeyFallBack, which also re-enables the card fields.
     * While true, initiateTransaction validates keyed entry even though a reader is available, and
     * a keyed request is sent with offlineMode and swipeEnabled.
     */
    boolean keyFallback;
    /**
     * Set once keyed data is encrypted and passed to EmvActivity as Key_Transaction.
     */
    boolean manuallyEntered;
    private Context appContext;
    /**
     * Only a caller's payment request (autoSubmit) sets this; onCreate then starts the transaction
     * at once on a fresh launch when a reader is available.
     */
    private boolean autoStart = false;
    /**
     * Cancelling the result dialog with the back key acts like its negative button when it has
     * one, otherwise like neutral, which only clears the bundle. With no result bundle recorded,
     * cancelling does nothing.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            if (TransactionActivity.this.resultDialogBundle != null) {
                if (TransactionActivity.this.resultDialogHasNegative) {
                    TransactionActivity.this.resultClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                } else {
                    TransactionActivity.this.resultClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                }
            }
        }
    };
    private PermissionChecker audioPermissionHandler;
    @InjectView(R.id.cardBrandImageView)
    ImageView cardBrandImageView;
    private AlertDialog messageDialog;
    private AlertDialog resultDialog;
    /**
     * Arguments of the result dialog now shown, kept so onSaveInstanceState can hand them to
     * onRestoreInstanceState. Every button handler nulls it, so a dialog that has been answered is
     * not rebuilt.
     */
    private Bundle resultDialogBundle;
    /**
     * Tells cancelListener whether back should behave like the negative button; showResultDialog
     * resets it for each new dialog.
     */
    private boolean resultDialogHasNegative = false;
    private HeadsetPlugReceiver headsetReceiver;
    /**
     * Shared by every button of showResultDialog. It tells the buttons apart only by the which
     * argument, so the meaning comes from the slot: negative is done or new transaction, positive
     * is email receipt, neutral just closes.
     */
    private DialogInterface.OnClickListener resultClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    TransactionActivity.this.resultDialogBundle = null;
                    // In the normal flow a new SaleTransactionActivity is opened for another
                    // transaction of the same kind. For a caller's payment request, the caller's
                    // environment is restored and the response is written back as a legacy
                    // response before finishing.
                    if (!AppConfig.validationSkipped) {
                        TransactionActivity.this.setResult(RESULT_OK);
                        Intent intent = new Intent(TransactionActivity.this, SaleTransactionActivity.class);
                        // Type code 2 maps back to a sale in onCreate; 3 falls through to its
                        // default branch, which is an auth.
                        if (transactionData.transactionType == TransactionType.CreditSaleTransaction) {
                            intent.putExtra(TransactionActivity.this.getString(R.string.transaction_type_code), 2);
                        } else {
                            intent.putExtra(TransactionActivity.this.getString(R.string.transaction_type_code), 3);
                        }
                        // The part of the requested amount not approved. For example, request
                        // amount "50.0" and reply amount "30.00" give 20.0, which is passed on. A
                        // full approval gives 0 and adds no extra, and so does a reply whose
                        // Amount was blank, because onActivityResult filled it with the request
                        // amount.
                        Double additionalAmount = Double.valueOf(transactionData.amount) - Double.parseDouble(transactionResponse.amount);
                        if (additionalAmount > 0) {
                            intent.putExtra("AdditionalAmountRequired", additionalAmount);
                        }
                        TransactionActivity.this.startActivity(intent);
                    } else {
                        AppConfig.environment = savedClientMode;
                        AppConfig.validationSkipped = false;
                        sendLegacyResponse();
                        TransactionActivity.this.setResult(RESULT_OK);
                    }
                    TransactionActivity.this.finish();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    TransactionActivity.this.resultDialogBundle = null;
                    // "-1" is the placeholder onActivityResult puts in when the reply carried no
                    // transaction id, so there is no receipt to fetch.
                    if (!transactionResponse.transactionId.equals("-1")) {
                        // Extended edition builds the receipt request as XML in
                        // TransactionSettings and opens EmailReceiptActivity under request code 8.
                        // Otherwise the receipt is opened through XWebLauncher with the request's
                        // credentials.
                        if (TransactionSettings.extendedEdition) {
                            dialog.dismiss();
                            ReceiptRequest request = new ReceiptRequest();
                            request.receiptTransactionId = transactionResponse.transactionId;
                            request.xWebId = transactionData.xWebId;
                            request.terminalId = transactionData.terminalId;
                            request.authKey = transactionData.authKey;
                            request.userId = transactionData.userId;
                            request.password = transactionData.password;
                            TransactionSettings.setRequestXml(request.toXml());
                            Intent intent = new Intent(TransactionActivity.this.getApplicationContext(), EmailReceiptActivity.class);
                            TransactionActivity.this.startActivityForResult(intent, 8);
                            break;
                        }
                        XWebLauncher.launchReceipt(TransactionActivity.this, transactionData.xWebId,
                                transactionData.terminalId, transactionData.userId,
                                transactionData.password, transactionData.authKey,
                                transactionResponse.transactionId);
                        break;
                    }
                    // The OK button goes into the negative slot, so pressing it ends the flow the
                    // same way as done.
                    TransactionActivity.this.showResultDialog(R.string.title_payment_approved,
                            TransactionActivity.this.getString(R.string.label_failed_to_generate_receipt),
                            0, 0, R.string.button_ok, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    TransactionActivity.this.resultDialogBundle = null;
                    break;
            }
        }
    };
    /**
     * AppConfig.environment as it was when onCreate started. A caller's payment request overwrites
     * the environment with its own client mode, and each exit of that flow puts this value back.
     */
    private String savedClientMode;
    @InjectView(R.id.processButton)
    Button processButton;
    @InjectView(R.id.accountEditText)
    AccountEditText accountTextView;
    @InjectView(R.id.addressEditText)
    EditText addressEditText;
    @InjectView(R.id.amountEditText)
    CurrencyEditText amountEditText;
    @InjectView(R.id.backButton)
    Button backButton;
    @InjectView(R.id.cardVerificationEditText)
    EditText cardVerificationEditText;
    @InjectView(R.id.expirationDateEditText)
    EditText expirationDateEditText;
    @InjectView(R.id.invoiceEditText)
    EditText invoiceEditText;
    @InjectView(R.id.postalCodeEditText)
    EditText postalCodeEditText;
    private boolean promptForSignature;
    private boolean promptForTip;
    @InjectView(R.id.titleTextView)
    TextView titleTextView;
    /**
     * Static so the anonymous listeners and the static helpers can read it; it outlives one
     * activity instance and is replaced in onCreate. After initiateTransaction its amount holds
     * Double.toString output, such as "12.5".
     */
    private static TransactionRequest transactionData;
    /**
     * Set in onActivityResult for request codes 2 and 101. The dialog handlers read its amount and
     * transactionId, and sendLegacyResponse reads its bundle.
     */
    private static TransactionResponse transactionResponse;
    /**
     * Text of the message dialog, saved while the dialog shows so it can be shown again after
     * recreation. The Z1 branch also writes its message here.
     */
    private String dialogMessage;
    /**
     * Arguments of the last partial-approval dialog, kept for rebuilding after recreation. Unlike
     * resultDialogBundle, no handler clears it.
     */
    private Bundle partialApprovalDialogBundle;
    /**
     * Message 7 re-runs initiateTransaction; any other message is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 7:
                    TransactionActivity.this.initiateTransaction();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * In extended edition, the negative button forwards the gateway response history to
     * ActivityResultHelper and finishes with RESULT_OK; in any other case the dialog just closes.
     * onActivityResult may replace this field with a listener that only dismisses, and the
     * replacement stays for later dialogs of this instance.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    if (TransactionSettings.extendedEdition) {
                        ActivityResultHelper.processGatewayResponse(ResponseXmlParser.parse(TransactionSettings.responseHistory.toIntent(ResponseFormat.GATEWAY)));
                        TransactionActivity.this.setResult(RESULT_OK);
                        TransactionActivity.this.finish();
                        break;
                    }
                    break;
            }
        }
    };
    /**
     * Used while additionalTenderPending is false. The negative button shows the amount still owed
     * in a new partial-approval dialog with the flag set, so that dialog's OK goes through
     * partialApprovalListener. The positive button opens the receipt, as resultClickListener's
     * positive does.
     */
    public DialogInterface.OnClickListener additionalTenderListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
                    double additionalAmount;
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // For example, "50.0" requested and "30.00" approved give 20.0, shown
                            // with two decimals as "20.00" after the additional_funds text.
                            additionalAmount = Double.valueOf(TransactionActivity.transactionData.amount) - Double.parseDouble(TransactionActivity.transactionResponse.amount);
                            String message = TransactionActivity.this.getString(R.string.additional_funds) + String.format("%.2f", additionalAmount);
                            TransactionActivity.this.additionalTenderPending = true;
                            TransactionActivity.this.showPartialApprovalDialog(R.string.title_additional_tender, message, R.string.button_ok, 0);
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            TransactionActivity.this.resultDialogBundle = null;
                            if (!TransactionActivity.transactionResponse.transactionId.equals("-1")) {
                                if (TransactionSettings.extendedEdition) {
                                    dialog.dismiss();
                                    ReceiptRequest request = new ReceiptRequest();
                                    request.receiptTransactionId = TransactionActivity.transactionResponse.transactionId;
                                    request.xWebId = TransactionActivity.transactionData.xWebId;
                                    request.terminalId = TransactionActivity.transactionData.terminalId;
                                    request.authKey = TransactionActivity.transactionData.authKey;
                                    request.userId = TransactionActivity.transactionData.userId;
                                    request.password = TransactionActivity.transactionData.password;
                                    TransactionSettings.setRequestXml(request.toXml());
                                    TransactionActivity.this.startActivityForResult(new Intent(TransactionActivity.this.getApplicationContext(), EmailReceiptActivity.class), 8);
                                    return;
                                }
                                XWebLauncher.launchReceipt(TransactionActivity.this, transactionData.xWebId,
                                        transactionData.terminalId, transactionData.userId,
                                        transactionData.password, transactionData.authKey,
                                        transactionResponse.transactionId);
                                return;
                            }
                            TransactionActivity.this.showResultDialog(R.string.title_payment_approved,
                                    TransactionActivity.this.getString(R.string.label_failed_to_generate_receipt),
                                    0, 0, R.string.button_ok, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                            return;
                        default:
                            return;
                    }
        }
    };
    /**
     * Used once additionalTenderPending is true. Its positive button (the OK of the amount-owed
     * dialog) ends the flow as resultClickListener's negative does; the other buttons do nothing.
     */
    public DialogInterface.OnClickListener partialApprovalListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (!AppConfig.validationSkipped) {
                        TransactionActivity.this.setResult(RESULT_OK);
                        Intent intent = new Intent(TransactionActivity.this, SaleTransactionActivity.class);
                        if (transactionData.transactionType == TransactionType.CreditSaleTransaction) {
                            intent.putExtra(TransactionActivity.this.getString(R.string.transaction_type_code), 2);
                        } else {
                            intent.putExtra(TransactionActivity.this.getString(R.string.transaction_type_code), 3);
                        }
                        Double additionalAmount = Double.valueOf(transactionData.amount) - Double.parseDouble(transactionResponse.amount);
                        if (additionalAmount > 0) {
                            intent.putExtra("AdditionalAmountRequired", additionalAmount);
                        }
                        TransactionActivity.this.startActivity(intent);
                    } else {
                        AppConfig.environment = savedClientMode;
                        AppConfig.validationSkipped = false;
                        sendLegacyResponse();
                        TransactionActivity.this.setResult(RESULT_OK);
                    }
                    TransactionActivity.this.finish();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Negative asks EmailReceiptActivity (request code 8) for the receipt to mail. Positive closes
     * the screen in extended edition only, and otherwise just closes the dialog.
     */
    private DialogInterface.OnClickListener emailReceiptListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Builds the same receipt request as the other receipt paths, but always opens
                    // EmailReceiptActivity, in either edition.
                    ReceiptRequest request = new ReceiptRequest();
                    request.receiptTransactionId = transactionResponse.transactionId;
                    request.xWebId = transactionData.xWebId;
                    request.terminalId = transactionData.terminalId;
                    request.authKey = transactionData.authKey;
                    request.userId = transactionData.userId;
                    request.password = transactionData.password;
                    TransactionSettings.setRequestXml(request.toXml());
                    TransactionActivity.this.startActivityForResult(new Intent(TransactionActivity.this.getApplicationContext(), EmailReceiptActivity.class), 8);
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    if (TransactionSettings.extendedEdition) {
                        TransactionActivity.this.setResult(RESULT_OK);
                        TransactionActivity.this.finish();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Records every argument plus the transaction id in resultDialogBundle before building, so the
     * dialog can be rebuilt with the same layout after recreation. A button id of 0 leaves that
     * button out, and a theme of 0 falls back to the positive theme. transactionResponse must
     * already be set, because its transaction id is read here.
     */
    public final void showResultDialog(int titleId, String message, int positiveId, int neutralId, int negativeId, int themeId) {
        // Reset before the buttons are checked, so a leftover true from a previous dialog does not
        // make back act as negative on a dialog without a negative button.
        this.resultDialogHasNegative = false;
        this.resultDialogBundle = new Bundle();
        this.resultDialogBundle.putInt(getString(R.string.key_alert_builder_title), titleId);
        this.resultDialogBundle.putString(getString(R.string.key_alert_builder_message), message);
        this.resultDialogBundle.putInt(getString(R.string.key_alert_builder_positive_button_text), positiveId);
        this.resultDialogBundle.putInt(getString(R.string.key_alert_builder_neutral_button_text), neutralId);
        this.resultDialogBundle.putInt(getString(R.string.key_alert_builder_negative_button_text), negativeId);
        this.resultDialogBundle.putInt(getString(R.string.key_alert_builder_style), themeId);
        this.resultDialogBundle.putString(getString(R.string.key_alert_builder_transaction_id), transactionResponse.transactionId);
        int updatedTheme = themeId;
        if (updatedTheme == 0) {
            updatedTheme = R.style.XChargeMobileBaseTheme_AlertDialog_Positive;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, updatedTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(true);
        // The back key cancels through cancelListener, which maps the cancel onto a button;
        // touches outside the dialog are ignored (see setCanceledOnTouchOutside below).
        builder.setOnCancelListener(this.cancelListener);
        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, this.resultClickListener);
            this.resultDialog = null;
        }
        if (neutralId != 0) {
            builder.setNeutralButton(neutralId, this.resultClickListener);
            this.resultDialog = null;
        }
        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, this.resultClickListener);
            this.resultDialog = null;
            this.resultDialogHasNegative = true;
        }
        this.resultDialog = builder.create();
        this.resultDialog.setCanceledOnTouchOutside(false);
        this.resultDialog.show();
    }

    /**
     * Shows a dialog with a single OK button for reader errors. The text is kept in dialogMessage
     * so onSaveInstanceState can carry it over while the dialog is up; neither OK nor back clears
     * it.
     */
    private void showMessageDialog(String dialogMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        this.dialogMessage = dialogMessage;
        builder.setMessage(dialogMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (TransactionActivity.this.messageDialog != null) {
                            TransactionActivity.this.messageDialog.dismiss();
                        }
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The listener returns true for every key, so no key reaches the default dialog
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (TransactionActivity.this.messageDialog != null) {
                        TransactionActivity.this.messageDialog.dismiss();
                    }
                }
                return true;
            }
        });
        this.messageDialog = builder.create();
        this.messageDialog.show();
    }

    /**
     * Reads the configured reader type and its connection state from SettingsFile. NONE is never
     * available. SHUTTLE and UDYNAMO count as available whenever they are configured.
     * ANYWHERE_COMMERCE needs a connection or a stored address. Any other type needs a connection,
     * or, for BULLET, a stored MAC address.
     */
    private boolean isReaderAvailable(Context context) {
        boolean available = false;
        if (ReaderType.fromName(SettingsFile.getString("Client_DeviceType", context)) != ReaderType.NONE) {
            // isConnected is kept up to date by HeadsetPlugReceiver from headset plug broadcasts.
            Boolean isConnected = SettingsFile.getBoolean("isConnected", context);
            ReaderType readerType = ReaderType.fromName(SettingsFile.getString("Client_DeviceType", context));
            String macAddress = SettingsFile.getString("Client_MacAddress", context);
            if (readerType.equals(ReaderType.ANYWHERE_COMMERCE)) {
                String anywhereCommerceAddress = SettingsFile.getString("Client_MacAddress_ANYWHERE_COMMERCE", this);
                if (isConnected.booleanValue() || anywhereCommerceAddress != null) {
                    available = true;
                }
            } else if (!readerType.equals(ReaderType.SHUTTLE) && !readerType.equals(ReaderType.UDYNAMO)) {
                if (isConnected.booleanValue() || (readerType == ReaderType.BULLET && macAddress != null)) {
                    available = true;
                }
            } else {
                available = true;
            }
        }
        return available;
    }

    /**
     * Copies the form values into transactionData, validates them, then chooses a path. Empty card
     * fields with a usable reader go to the reader. Keyed data with account text longer than ten
     * characters is encrypted and sent to EmvActivity. The process button is disabled on entry,
     * re-enabled when validation fails here, and re-enabled again whenever onActivityResult runs.
     * It is also reached from the button, handler message 7, autoStart and a reply coded "826".
     */
    @OnClick(R.id.processButton)
    public void initiateTransaction() {
        this.processButton.setEnabled(false);
        this.accountTextView.requestFocus();
        this.expirationDateEditText.requestFocus();
        this.accountTextView.setError(null);
        this.expirationDateEditText.setError(null);
        this.cardVerificationEditText.setError(null);
        boolean cancel = false;
        // A missing amount field counts as zero and fails the amount check.
        String amount = "0.00";
        if (this.amountEditText != null) {
            amount = this.amountEditText.getText().toString();
        }
        // Only characters other than digits and dots are removed, so "$1,234.50" becomes "1234.50"
        // and is stored as "1234.5". Text equal to the stored amount after cleaning is left
        // untouched. Empty or unparseable text, such as "1.2.3", becomes "0.00" and is rejected.
        if (!amount.replaceAll("[^0-9.]", "").equals(transactionData.amount)) {
            try {
                transactionData.amount = Double.toString(Double.parseDouble(amount.replaceAll("[^0-9.]", "")));
            } catch (NumberFormatException e) {
                transactionData.amount = "0.00";
            }
            if (transactionData.amount != null) {
                if (transactionData.amount.equals("0.00")) {
                    cancel = true;
                    this.accountTextView.requestFocus();
                    this.amountEditText.setError("Invalid Amount");
                }
            } else {
                cancel = true;
                this.accountTextView.requestFocus();
                this.amountEditText.setError("Invalid Amount");
            }
        }
        String invoiceNumber = "";
        if (this.invoiceEditText != null) {
            invoiceNumber = this.invoiceEditText.getText().toString();
        }
        // Empty text also replaces the stored value, so clearing a field clears it in the request
        // too.
        if (!invoiceNumber.equals(transactionData.invoiceNumber)) {
            transactionData.invoiceNumber = invoiceNumber;
        }
        String billingAddress = "";
        if (this.addressEditText != null) {
            billingAddress = this.addressEditText.getText().toString();
        }
        if (!billingAddress.equals(transactionData.billingAddress)) {
            transactionData.billingAddress = billingAddress;
        }
        String billingPostalCode = "";
        if (this.postalCodeEditText != null) {
            billingPostalCode = this.postalCodeEditText.getText().toString();
        }
        if (!billingPostalCode.equals(transactionData.billingPostalCode)) {
            transactionData.billingPostalCode = billingPostalCode;
        }
        // Validate manual entry when any card field is filled or no usable reader is available
        boolean validateManualEntry = ((this.accountTextView == null || this.accountTextView.toString().length() == 0) && (this.expirationDateEditText == null || this.expirationDateEditText.getText().length() == 0) && (this.cardVerificationEditText == null || this.cardVerificationEditText.getText().length() == 0)) ? (isReaderAvailable(this) && !this.keyFallback) ? false : true : true;
        // All three checks run, so every bad field gets an error mark, and the last failing field
        // keeps focus. The account text must be longer than 12 characters and the expiry exactly
        // five characters. The card code may be empty, but if entered it needs at least three
        // characters.
        if (validateManualEntry) {
            if (this.accountTextView.toString().length() <= 12) {
                cancel = true;
                this.accountTextView.requestFocus();
                this.accountTextView.setError("Invalid Account Data");
            }
            if (this.expirationDateEditText != null && this.expirationDateEditText.getText().length() != 5) {
                cancel = true;
                this.expirationDateEditText.requestFocus();
                this.expirationDateEditText.setError("Invalid Date");
            }
            if (this.cardVerificationEditText != null && this.cardVerificationEditText.getText().length() != 0 && this.cardVerificationEditText.getText().length() < 3) {
                cancel = true;
                this.cardVerificationEditText.requestFocus();
                this.cardVerificationEditText.setError("Invalid");
            }
        }
        if (cancel) {
            this.processButton.setEnabled(true);
        } else if (this.accountTextView == null || this.accountTextView.length() <= 0) {
            boolean useReader = isReaderAvailable(this) && this.accountTextView != null && this.accountTextView.toString().length() == 0;
            if (useReader) {
                if (ReaderType.fromName(SettingsFile.getString("Client_DeviceType", this.appContext)) == ReaderType.ANYWHERE_COMMERCE) {
                    startEmvActivity();
                    return;
                }
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("Client_Mode", TextUtils.htmlEncode(AppConfig.environment));
                i.putExtra("Client_Operation", "CARD");
                i.putExtra("Client_AutoProcess", "FALSE");
                i.putExtra("TransactionData", transactionData);
                // Marks the request as card-read before the reader activity starts.
                TransactionSettings.cardType = CardType.CardKind.Swiped;
                startActivityForResult(i, 7);
                return;
            }
            // No reader and no account number: any showing result dialog is replaced with a
            // failure notice whose only button, OK, just closes it.
            if (this.resultDialog != null && this.resultDialog.isShowing()) {
                this.resultDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.XChargeMobileBaseTheme_AlertDialog_Negative));
            builder.setTitle(R.string.initialize_transaction_failed);
            builder.setMessage("Unable to find account number.");
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.button_ok, null);
            this.resultDialog = builder.create();
            this.resultDialog.setCanceledOnTouchOutside(false);
            this.resultDialog.show();
        } else if (this.accountTextView.toString().length() > 10) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("<AcctNum>").append(this.accountTextView.getAccountNumber().toString().replaceAll("[^0-9]", "")).append("</AcctNum>");
            stringBuilder.append("<ExpDate>").append(this.expirationDateEditText.getText().toString().replaceAll("[^0-9]", "")).append("</ExpDate>");
            if (!(this.cardVerificationEditText.getText() == null || this.cardVerificationEditText.getText().length() < 3)) {
                stringBuilder.append("<CardCode>").append(this.cardVerificationEditText.getText()).append("</CardCode>");
            }
            CharSequence cs = Rsa.encryptWithPublicKey(getApplicationContext(), transactionData.xWebId, transactionData.terminalId, stringBuilder.toString());
            TransactionSettings.setMessage(cs);
            transactionData.encryptedData = cs.toString();
            TransactionSettings.cardType = CardType.CardKind.ManuallyEntered;
            this.manuallyEntered = true;
            // The same guard as in startPayment: with neither device nor keyed encrypted data,
            // there is nothing to charge, and a failure notice is shown.
            if (transactionData.deviceEncryptedData == null && transactionData.encryptedData == null) {
                if (this.resultDialog != null && this.resultDialog.isShowing()) {
                    this.resultDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.XChargeMobileBaseTheme_AlertDialog_Negative));
                builder.setTitle(R.string.initialize_transaction_failed);
                builder.setMessage("Unable to find account number.");
                builder.setCancelable(true);
                builder.setNeutralButton(R.string.button_ok, null);
                this.resultDialog = builder.create();
                this.resultDialog.setCanceledOnTouchOutside(false);
                this.resultDialog.show();
                return;
            }
            // After a key fallback, the keyed request is marked for offline mode and swipe.
            if (this.keyFallback) {
                transactionData.offlineMode = true;
                transactionData.swipeEnabled = true;
            }
            if (this.badSwipe) {
                transactionData.swipeEnabled = true;
            }
            startEmvActivity();
        } else {
            this.accountTextView.setError("Invalid Account");
        }
    }

    /**
     * First normalises the reply so that every branch can read responseCode, responseDescription
     * and transactionId without null checks; a missing intent or missing extras give code "-1", a
     * stock description and id "-1". It then dispatches on the request code: 2 gateway reply, 7
     * reader read, 8 receipt data, 9 return from the mail app, 101 EmvActivity. Any other code is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enabled for every returning request, so a failed or cancelled attempt can be
        // submitted again.
        this.processButton.setEnabled(true);
        TransactionResponse response;
        if (data == null || data.getExtras() == null) {
            response = new TransactionResponse(new Bundle());
            response.responseCode = "-1";
            response.responseDescription = getString(R.string.message_unable_to_determine_response);
            response.transactionId = "-1";
        } else {
            response = new TransactionResponse(data.getExtras());
            if (response.responseCode == null) {
                response.responseCode = "-1";
            }
            if (response.responseDescription == null) {
                response.responseDescription = getString(R.string.message_unable_to_determine_response);
            }
            if (response.transactionId == null) {
                response.transactionId = "-1";
            }
            // A reply without Amount leaves no balance owed: the requested amount counts as approved.
            if (response.amount.length() == 0) {
                response.amount = transactionData.amount;
            }
            // A new key from the gateway is stored under the same xWebId and terminalId that
            // onCreate checks before fetching one.
            if (data.getExtras().containsKey("PublicKeyModulus")) {
                Rsa.storePublicKey(this, transactionData.xWebId, transactionData.terminalId, data.getExtras().getString("PublicKeyModulus"));
            }
        }
        Intent emailIntent;
        String message;
        switch (requestCode) {
            // Gateway reply from startPayment. It is stored as transactionResponse before
            // branching, because the dialogs and their listeners read it.
            case 2:
                transactionResponse = response;
                // Full approval: positive is email receipt and negative is done, both handled by
                // resultClickListener.
                if (response.responseCode.contentEquals(getString(R.string.gateway_response_code_approval))) {
                    sendGatewayNotice();
                    showResultDialog(R.string.title_payment_approved, "", R.string.button_email_receipt_on_file, 0, R.string.button_done, R.style.XChargeMobileBaseTheme_AlertDialog_Positive);
                    return;
                } else if (transactionResponse.responseCode.contentEquals(getString(R.string.gateway_response_code_partial_approval))) {
                    sendGatewayNotice();
                    // Partial approval: the owed amount is appended in Double.toString form, so
                    // "50.0" requested and "30.00" approved add "20.0". The negative button, new
                    // transaction, then opens SaleTransactionActivity with
                    // AdditionalAmountRequired 20.0.
                    Double additionalAmount = Double.valueOf(transactionData.amount) - Double.parseDouble(transactionResponse.amount);
                    transactionResponse.responseDescription = transactionResponse.responseDescription.concat(getString(R.string.message_additional_funds_required));
                    transactionResponse.responseDescription = transactionResponse.responseDescription.concat(Double.toString(additionalAmount.doubleValue()));
                    showResultDialog(R.string.title_payment_approved, transactionResponse.responseDescription, R.string.button_email_receipt_on_file, 0, R.string.button_new_transaction, R.style.XChargeMobileBaseTheme_AlertDialog_Positive);
                    return;
                } else if (transactionResponse.responseCode.contentEquals(getString(R.string.gateway_response_code_zero_dollar_auth))) {
                    // Zero-dollar auth: its OK forwards the gateway history (extended edition
                    // only) and closes the screen with RESULT_OK.
                    AlertDialogs.showResourceDialog(this, R.string.transaction_approved, "", R.string.button_ok, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();
                                    sendGatewayNotice();
                                    TransactionActivity.this.setResult(RESULT_OK);
                                    TransactionActivity.this.finish();
                                    return;
                                default:
                                    return;
                            }
                        }
                    }, R.style.XChargeMobileBaseTheme_AlertDialog_Positive);
                    return;
                } else if (transactionResponse.responseCode.contentEquals("826")) {
                    initiateTransaction();
                    return;
                } else {
                    // The "Error:" marker is dropped from the description. The message is then
                    // chosen by code: a client cancel shows only the cancel text, a client error
                    // adds the raw description, and any other code adds the description after
                    // AppUtils.translateErrorMessage.
                    transactionResponse.responseDescription = transactionResponse.responseDescription.replace("Error:", "");
                    if (transactionResponse.responseCode.equals(getString(R.string.client_response_code_canceled))) {
                        message = getString(R.string.message_transaction_canceled);
                    } else if (transactionResponse.responseCode.equals(getString(R.string.client_response_code_error))) {
                        message = getString(R.string.message_transaction_failed);
                        if (transactionResponse.responseDescription != null) {
                            message = message + getString(R.string.message_failed_reason, transactionResponse.responseDescription);
                        }
                    } else {
                        message = getString(R.string.message_transaction_not_successful);
                        if (transactionResponse.responseDescription != null) {
                            message = message + getString(R.string.message_failed_reason, AppUtils.translateErrorMessage(this, transactionResponse.responseDescription));
                        }
                    }
                    // In extended edition, a ClientResponseDescription that starts with
                    // "Error:Connection Refused" swaps dismissListener for one that only closes
                    // the dialog. The screen then stays open instead of reporting the response and
                    // finishing.
                    if (TransactionSettings.extendedEdition) {
                        if (TransactionUtils.isBlank(TransactionSettings.getResponseValue("ClientResponseDescription")) || !TransactionSettings.getResponseValue("ClientResponseDescription").startsWith("Error:Connection Refused")) {
                            AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, message, -1, R.string.button_ok, this.dismissListener, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                            return;
                        }
                        this.dismissListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, message, -1, R.string.button_ok, this.dismissListener, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                        return;
                    }
                    // Outside extended edition the only button is neutral OK, which clears the
                    // bundle and leaves the form open.
                    showResultDialog(R.string.title_payment_not_approved, message, 0, R.string.button_ok, 0, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                    return;
                }
            // Reader read: a success code stores DeviceEncryptedData on the request and submits it
            // with startPayment. The resultCode checks below run afterwards in either case and may
            // add an error message.
            case 7:
                if (!(data == null || data.getExtras() == null)) {
                    String clientResponseCode = "";
                    if (data.getExtras().getString("ClientResponseCode") != null) {
                        clientResponseCode = data.getExtras().getString("ClientResponseCode");
                    }
                    if (clientResponseCode != null && clientResponseCode.contentEquals(getString(R.string.client_response_code_success))) {
                        transactionData.deviceEncryptedData = data.getExtras().getString("DeviceEncryptedData");
                        startPayment();
                    }
                    if (resultCode == R.integer.invalidCardRead) {
                        showMessageDialog(getString(R.string.device_test_failed_invalid_read_message));
                        return;
                    } else if (resultCode == R.integer.deviceTimeOut) {
                        showMessageDialog("Swiper Connection Timed Out. Please Try Again.");
                        return;
                    } else {
                        return;
                    }
                }
                return;
            // Receipt from EmailReceiptActivity. It is written to PDF and offered to a mail app as
            // receipt.pdf in the external storage root. That path must match where
            // ReceiptPdf.generate writes. The mail app returns under request code 9.
            case 8:
                if (!(data == null || data.getExtras() == null)) {
                    // Without Receipt there is nothing to attach, so the flow stops with a toast.
                    // SignatureImage may be missing and is passed to ReceiptPdf as it comes.
                    String receipt = data.getExtras().getString("Receipt");
                    String signature = data.getExtras().getString("SignatureImage");
                    if (receipt == null) {
                        Toast.makeText(this, getString(R.string.toast_message_signature_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ReceiptPdf.generate(receipt, signature);
                    emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // The receipt goes to the customer email taken from the request.
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{transactionData.customerEmail});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Your Receipt");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Thank you for your business. Attached is the receipt for your recent transaction."));
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/receipt.pdf"));
                    emailIntent.setType("text/html");
                    emailIntent.putExtra("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                    startActivityForResult(emailIntent, 9);
                    return;
                }
                return;
            // Return from the mail app; its result is not inspected. Extended edition just closes.
            // Otherwise the flow ends as the done button does: a new sale screen with any owed
            // amount, or the legacy response for a caller.
            case 9:
                if (TransactionSettings.extendedEdition) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                if (!AppConfig.validationSkipped) {
                    setResult(RESULT_OK);
                    emailIntent = new Intent(this, SaleTransactionActivity.class);
                    if (transactionData.transactionType == TransactionType.CreditSaleTransaction) {
                        emailIntent.putExtra(getString(R.string.transaction_type_code), 2);
                    } else {
                        emailIntent.putExtra(getString(R.string.transaction_type_code), 3);
                    }
                    Double additionalAmount = Double.valueOf(transactionData.amount) - Double.parseDouble(transactionResponse.amount);
                    if (additionalAmount > 0) {
                        emailIntent.putExtra("AdditionalAmountRequired", additionalAmount);
                    }
                    startActivity(emailIntent);
                } else {
                    AppConfig.environment = savedClientMode;
                    AppConfig.validationSkipped = false;
                    sendLegacyResponse();
                    setResult(RESULT_OK);
                }
                finish();
                return;
            // EmvActivity result. RESULT_FIRST_USER is ignored entirely. RESULT_CANCELED closes
            // the screen in extended edition and otherwise leaves the form open for another
            // attempt.
            case 101:
                if (resultCode != RESULT_FIRST_USER) {
                    if (resultCode == RESULT_CANCELED) {
                        if (TransactionSettings.extendedEdition) {
                            setResult(RESULT_OK);
                            finish();
                        }
                        return;
                    }
                    transactionResponse = response;
                    String code = null;
                    // Key fallback: the card fields are enabled with gray hints, and keyFallback
                    // makes the next submission validate and send keyed data. No dialog is shown.
                    if (data != null && data.getBooleanExtra("isKeyFallBack", false)) {
                        this.accountTextView.setEnabled(true);
                        this.accountTextView.setHintTextColor(getColor(R.color.gray));
                        this.expirationDateEditText.setEnabled(true);
                        this.expirationDateEditText.setHintTextColor(getColor(R.color.gray));
                        this.cardVerificationEditText.setEnabled(true);
                        this.cardVerificationEditText.setHintTextColor(getColor(R.color.gray));
                        this.keyFallback = true;
                        return;
                    }
                    if (data != null && data.getBooleanExtra("isBadSwipe", false)) {
                        this.badSwipe = true;
                        return;
                    }
                    // The EMV response code is read only from a reader that supports CONNECTED
                    // mode. For other readers the code stays null, and the gateway response code
                    // decides below.
                    CardReader cardReader = EmvManager.getInstance(this);
                    if (cardReader != null && cardReader.supportsMode(CardType.ReaderCapability.CONNECTED)) {
                        code = TransactionSettings.findField(GatewayTypes.FieldName.EMVResponseCode.toString());
                    }
                    // EMV code "10" shows the partial-approval dialog with additionalTenderPending
                    // false, so its buttons go through additionalTenderListener.
                    if (!TransactionUtils.isBlank(code) && code.equals("10")) {
                        sendGatewayNotice();
                        this.additionalTenderPending = false;
                        showPartialApprovalDialog(R.string.title_signature_accepted, "", R.string.button_email_receipt_on_file, R.string.button_done);
                        return;
                    }
                    // EMV code "Z1" shows a not-approved dialog with OK and email receipt buttons
                    // through emailReceiptListener, after the gateway history is forwarded.
                    if (!TransactionUtils.isBlank(code) && code.equals("Z1")) {
                        dialogMessage = getString(R.string.message_transaction_not_successful);
                        if (transactionResponse.responseDescription != null) {
                            String reason = AppUtils.translateErrorMessage(this, transactionResponse.responseDescription);
                            dialogMessage = dialogMessage.concat(getString(R.string.message_failed_reason, reason));
                        }
                        sendGatewayNotice();
                        AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, dialogMessage, R.string.button_ok, R.string.button_email_receipt_on_file, this.emailReceiptListener, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                        return;
                    }
                    // The title depends on whether the request takes a signature; the buttons
                    // match those of a gateway approval under request 2.
                    if (transactionResponse.responseCode.contentEquals(getString(R.string.gateway_response_code_approval))) {
                        sendGatewayNotice();
                        showResultDialog(TransactionUtils.takesSignature(transactionData) ? R.string.title_signature_accepted : R.string.transaction_approved, "", R.string.button_email_receipt_on_file, 0, R.string.button_done, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
                        return;
                    } else if (transactionResponse.responseCode.contentEquals(getString(R.string.gateway_response_code_partial_approval))) {
                        sendGatewayNotice();
                        int titleId = TransactionUtils.takesSignature(transactionData) ? R.string.title_signature_accepted : R.string.transaction_approved;
                        this.additionalTenderPending = false;
                        showPartialApprovalDialog(titleId, "", R.string.button_email_receipt_on_file, R.string.button_done);
                        return;
                    } else if (transactionResponse.responseCode.contentEquals(getString(R.string.gateway_response_code_zero_dollar_auth))) {
                        sendGatewayNotice();
                        setResult(RESULT_OK);
                        finish();
                        return;
                    } else if (transactionResponse.responseCode.contentEquals("826")) {
                        initiateTransaction();
                        return;
                    } else {
                        transactionResponse.responseDescription = transactionResponse.responseDescription.replace("Error:", "");
                        if (transactionResponse.responseCode.equals(getString(R.string.client_response_code_canceled))) {
                            AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, getString(R.string.message_transaction_canceled), -1, R.string.button_ok, this.dismissListener, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                            return;
                        } else if (transactionResponse.responseCode.equals(getString(R.string.client_response_code_error))) {
                            message = getString(R.string.message_transaction_failed);
                            if (transactionResponse.responseDescription != null) {
                                message = message + getString(R.string.message_failed_reason, transactionResponse.responseDescription);
                            }
                            AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, message, -1, R.string.button_ok, this.dismissListener, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                            return;
                        } else if (!transactionResponse.responseCode.contentEquals("-1")) {
                            if (transactionResponse.responseCode.contentEquals(getString(R.string.gateway_response_code_online_decline)) || transactionResponse.responseCode.contentEquals(getString(R.string.gateway_response_code_call_issuer)) || transactionResponse.responseCode.contentEquals(getString(R.string.gateway_response_code_901))) {
                                message = getString(R.string.message_transaction_not_successful);
                                if (transactionResponse.responseDescription != null) {
                                    message = message + getString(R.string.message_failed_reason, AppUtils.translateErrorMessage(this, transactionResponse.responseDescription));
                                }
                                sendGatewayNotice();
                                AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, message, R.string.button_ok, R.string.button_email_receipt_on_file, this.emailReceiptListener, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                                return;
                            }
                            message = getString(R.string.message_transaction_not_successful);
                            if (transactionResponse.responseDescription != null) {
                                message = message + getString(R.string.message_failed_reason, AppUtils.translateErrorMessage(this, transactionResponse.responseDescription));
                            }
                            AlertDialogs.showResourceDialog(this, R.string.title_payment_not_approved, message, -1, R.string.button_ok, this.dismissListener, R.style.XChargeMobileBaseTheme_AlertDialog_Negative);
                            return;
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Also wired to the on-screen back button. super.onBackPressed runs first. Extended edition
     * reports a cancel through ActivityResultHelper. A caller's payment flow restores the
     * environment and replaces the response history with "Action was cancelled." in the caller's
     * format. Both set RESULT_CANCELED; the plain flow adds nothing to super.
     */
    @Override
    @OnClick(R.id.backButton)
    public void onBackPressed() {
        super.onBackPressed();
        if (TransactionSettings.extendedEdition) {
            ActivityResultHelper.reportCanceled(getString(R.string.message_transaction_canceled));
            setResult(RESULT_CANCELED);
            finish();
        } else if (AppConfig.validationSkipped) {
            AppConfig.environment = this.savedClientMode;
            AppConfig.validationSkipped = false;
            TransactionSettings.responseHistory.clear();
            TransactionSettings.responseHistory.parseResponse("Action was cancelled.");
            // An XML format from the caller stays XML; any other value becomes ITEMIZED.
            TransactionSettings.responseFormat = AppConfig.responseFormat == com.telvofen.openedgemobile.payment.request.ResponseFormat.XML ? ResponseFormat.XML : ResponseFormat.ITEMIZED;
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Each SettingsFile save followed by a read writes a fixed value and reads it straight back.
     * So the card logo, invoice, address verification and signature prompt are always on, and
     * every lock is off, until an intent branch below overrides them. prompt_for_tip is read
     * without being saved.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        audioPermissionHandler = new RecordAudioPermission(this);
        SettingsFile.saveBoolean("showCardBrandLogo", Boolean.valueOf(true), this);
        boolean showCardBrandLogo = SettingsFile.getBoolean("showCardBrandLogo", this).booleanValue();
        SettingsFile.saveBoolean("showInvoice", Boolean.valueOf(true), this);
        boolean showInvoice = SettingsFile.getBoolean("showInvoice", this).booleanValue();
        SettingsFile.saveBoolean("showAddressVerification", Boolean.valueOf(true), this);
        boolean showAddressVerification = SettingsFile.getBoolean("showAddressVerification", this).booleanValue();
        SettingsFile.saveBoolean("lockAmount", Boolean.valueOf(false), this);
        boolean lockAmount = SettingsFile.getBoolean("lockAmount", this).booleanValue();
        SettingsFile.saveBoolean("lockBillingAddress", Boolean.valueOf(false), this);
        boolean lockBillingAddress = SettingsFile.getBoolean("lockBillingAddress", this).booleanValue();
        SettingsFile.saveBoolean("lockBillingPostalCode", Boolean.valueOf(false), this);
        boolean lockBillingPostalCode = SettingsFile.getBoolean("lockBillingPostalCode", this).booleanValue();
        SettingsFile.saveBoolean("lockInvoiceNumber", Boolean.valueOf(false), this);
        boolean lockInvoiceNumber = SettingsFile.getBoolean("lockInvoiceNumber", this).booleanValue();
        this.promptForTip = SettingsFile.getBoolean("prompt_for_tip", this).booleanValue();
        SettingsFile.saveBoolean("promptForSignature", Boolean.valueOf(true), this);
        this.promptForSignature = SettingsFile.getBoolean("promptForSignature", this).booleanValue();
        // Cleared here, and set again only by a payment request below; the environment is saved
        // first so each exit of that flow can restore it.
        AppConfig.validationSkipped = false;
        this.savedClientMode = AppConfig.environment;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Customer data path: credentials come from AppConfig, type code 2 means a sale and
            // anything else an auth. Amount and invoice are locked, and address and postal code
            // stay editable.
            if (extras.getParcelable(getString(R.string.customer_data_key)) != null) {
                transactionData = new TransactionRequest((TransactionData) extras.getParcelable(getString(R.string.customer_data_key)), getApplicationContext());
                transactionData.terminalId = AppConfig.terminalId;
                transactionData.xWebId = AppConfig.xWebId;
                transactionData.deviceName = AppConfig.industryType;
                transactionData.userId = AppConfig.userId;
                transactionData.password = AppConfig.password;
                switch (getIntent().getExtras().getInt(getString(R.string.transaction_type_code))) {
                    case 2:
                        transactionData.transactionType = TransactionType.CreditSaleTransaction;
                        break;
                    default:
                        transactionData.transactionType = TransactionType.CreditAuthTransaction;
                        break;
                }
                lockAmount = true;
                lockBillingPostalCode = lockBillingAddress = false;
                lockInvoiceNumber = true;
            } else if (extras.getParcelable(getString(R.string.edgelink_mobile_request_data_key)) != null) {
                PaymentRequest request = (PaymentRequest) extras.getParcelable(getString(R.string.edgelink_mobile_request_data_key));
                AppConfig.validationSkipped = true;
                if (request != null) {
                    AppConfig.environment = request.clientMode;
                    AppConfig.responseFormat = request.responseFormat;
                    lockAmount = request.lockAmount;
                    lockBillingAddress = request.lockBillingAddress;
                    lockBillingPostalCode = request.lockBillingPostalCode;
                    lockInvoiceNumber = request.lockInvoiceNumber;
                    this.promptForSignature = request.promptForSignature;
                    this.promptForTip = request.promptForTip;
                    this.autoStart = request.autoSubmit;
                }
                transactionData = new TransactionRequest(request, getApplicationContext());
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.hide();
        }

        // The layout, content and footer must be in place before ButterKnife.inject, which fails
        // on any id it cannot find.
        setContentView(R.layout.activity_base);
        Navigation navigation = (Navigation) findViewById(R.id.navigation);
        navigation.loadContent(R.layout.activity_transaction);
        navigation.setFooterView(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bottom_buttons_auth_process, null));
        ButterKnife.inject(this);
        // The watchers keep the amount, expiry and postal code fields in their formats as the user
        // types.
        this.amountEditText.addTextChangedListener(new CurrencyTextWatcher(this.amountEditText));
        this.expirationDateEditText.addTextChangedListener(new ExpiryDateTextWatcher(this.expirationDateEditText));
        this.postalCodeEditText.addTextChangedListener(new AlphaNumericTextWatcher(this.postalCodeEditText));
        if (transactionData != null) {
            navigation.initialize();
            // A caller's flow shows Cancel because leaving returns a cancelled response to the
            // caller; otherwise the button reads Back.
            if (AppConfig.validationSkipped) {
                this.backButton.setText(getString(R.string.button_cancel));
            } else {
                this.backButton.setText(getString(R.string.button_back));
            }
            // The key is stored per xWebId and terminalId pair, the same pair onActivityResult
            // stores a returned PublicKeyModulus under.
            String key = SettingsFile.getString(transactionData.xWebId + transactionData.terminalId + "PublicKey", this);
            // Fetch the public key in the background when none is stored yet
            if (key == null || key.length() < 128) {
                // The fetch runs on a plain thread and nothing waits for it, so the form can be
                // used at once.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        Rsa.ensurePublicKey(TransactionActivity.this.appContext, AppConfig.environment, TransactionActivity.transactionData.xWebId, TransactionActivity.transactionData.terminalId, TransactionActivity.transactionData.deviceName, TransactionActivity.transactionData.userId, TransactionActivity.transactionData.password, TransactionActivity.transactionData.authKey);
                    }
                }).start();
            }
        }
        if (transactionData != null) {
            // A positive amount is always shown. An amount of zero is shown only for an auth in
            // extended edition, so "0.00" there can be submitted as a zero-dollar auth.
            if (transactionData.amount != null && (Double.valueOf(transactionData.amount).doubleValue() > 0.0d || (TransactionSettings.extendedEdition && Double.valueOf(transactionData.amount).doubleValue() >= 0.0d && transactionData.transactionType == TransactionType.CreditAuthTransaction))) {
                this.amountEditText.setText(transactionData.amount);
                if (lockAmount) {
                    this.amountEditText.setEnabled(false);
                    this.amountEditText.setTextColor(ContextCompat.getColor(this, R.color.dark_grey));
                }
            }
            // A hidden field still feeds initiateTransaction, which then reads its empty text.
            if (showInvoice) {
                if (!(transactionData.invoiceNumber == null || transactionData.invoiceNumber.length() <= 0)) {
                    this.invoiceEditText.setText(transactionData.invoiceNumber);
                    if (lockInvoiceNumber) {
                        this.invoiceEditText.setEnabled(false);
                        this.invoiceEditText.setTextColor(ContextCompat.getColor(this, R.color.dark_grey));
                    }
                }
            } else {
                this.invoiceEditText.setVisibility(View.GONE);
            }
            if (showAddressVerification) {
                if (!(transactionData.billingAddress == null || transactionData.billingAddress.length() <= 0)) {
                    this.addressEditText.setText(transactionData.billingAddress);
                    if (lockBillingAddress) {
                        this.addressEditText.setEnabled(false);
                        this.addressEditText.setTextColor(ContextCompat.getColor(this, R.color.dark_grey));
                    }
                }
                if (!(transactionData.billingPostalCode == null || transactionData.billingPostalCode.length() <= 0)) {
                    this.postalCodeEditText.setText(transactionData.billingPostalCode);
                    if (lockBillingPostalCode) {
                        this.postalCodeEditText.setEnabled(false);
                        this.postalCodeEditText.setTextColor(ContextCompat.getColor(this, R.color.dark_grey));
                    }
                }
            } else {
                this.addressEditText.setVisibility(View.GONE);
                this.postalCodeEditText.setVisibility(View.GONE);
            }
        } else {
            // No intent data: a blank request is built from the context alone.
            transactionData = new TransactionRequest(getApplicationContext());
        }
        // Anything that is not an auth is forced to a sale here, so the request type always
        // matches the title shown.
        if (this.titleTextView != null) {
            if (transactionData.transactionType == TransactionType.CreditAuthTransaction) {
                this.titleTextView.setText(getString(R.string.title_credit_preauth_transaction));
            } else {
                this.titleTextView.setText(getString(R.string.title_credit_sale_transaction));
                transactionData.transactionType = TransactionType.CreditSaleTransaction;
            }
        }
        if (showCardBrandLogo) {
            updateCardBrandImage();
        } else {
            this.cardBrandImageView.setVisibility(View.GONE);
        }
        this.processButton.setText(R.string.button_process);
        ReaderType readerType = ReaderType.fromName(SettingsFile.getString("Client_DeviceType", this));
        boolean audioPermissionRequested = SettingsFile.getBoolean("AudioPermissionRequested", this).booleanValue();
        // The microphone permission is checked only for SHUTTLE and UDYNAMO readers. If the
        // AudioPermissionRequested flag is set, the system prompt is shown again; otherwise an
        // explaining dialog is shown.
        if (!this.audioPermissionHandler.isGranted() && (readerType == ReaderType.SHUTTLE || readerType == ReaderType.UDYNAMO)) {
            if (audioPermissionRequested) {
                this.audioPermissionHandler.requestPermission();
            } else {
                if (this.resultDialog != null && this.resultDialog.isShowing()) {
                    this.resultDialog.dismiss();
                }
                // This dialog is stored in resultDialog without a bundle, so onResume re-shows it
                // but it is not rebuilt after recreation.
                this.resultDialog = new AlertDialog.Builder(this).setTitle(R.string.permission_microphone_disabled).setMessage(R.string.permission_microphone_alert_message).setCancelable(true).setNeutralButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Deny sets the reader type to NONE, so isReaderAvailable reports no
                        // reader from then on.
                        SettingsFile.saveString("Client_DeviceType", ReaderType.NONE.toString(), TransactionActivity.this);
                    }
                }).setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Opens the app's system details page, where the permission can be granted
                        // by hand.
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + TransactionActivity.this.getPackageName()));
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TransactionActivity.this.startActivity(i);
                    }
                }).create();
                this.resultDialog.show();
            }
        }
        // Headset plug events keep the isConnected setting current for isReaderAvailable.
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current state at
        // once.
        this.headsetReceiver = new HeadsetPlugReceiver();
        registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Auto start happens only on a fresh launch, so recreation after rotation does not submit
        // twice.
        if (savedInstanceState == null && isReaderAvailable(this) && this.autoStart) {
            initiateTransaction();
        }
    }

    @Override
    protected void onDestroy() {
        if (this.accountTextView != null) {
            // Overwrite the account number before clearing it
            this.accountTextView.setAccount("XXXXXXXXXXXXXXXXXX");
            this.accountTextView.setAccount("");
        }
        if (this.headsetReceiver != null) {
            this.headsetReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume.
        if (this.headsetReceiver != null) {
            unregisterReceiver(this.headsetReceiver);
        }
        super.onPause();
    }

    /**
     * Rebuilds the message dialog, the result dialog and the partial-approval dialog from the
     * bundles onSaveInstanceState stored. The result dialog is built as showResultDialog builds
     * it, so a change to one must be repeated in the other.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getString("dialogMessage") != null) {
            showMessageDialog(savedInstanceState.getString("dialogMessage"));
        }
        if (savedInstanceState.getBundle("transactionResultDialogBundle") != null) {
            this.resultDialogBundle = savedInstanceState.getBundle("transactionResultDialogBundle");
            // getInt returns 0 for a missing key, which the theme fallback below turns into the
            // positive theme; for a button, 0 leaves it out.
            int themeId = this.resultDialogBundle.getInt(getString(R.string.key_alert_builder_style));
            int titleId = this.resultDialogBundle.getInt(getString(R.string.key_alert_builder_title));
            int positiveId = this.resultDialogBundle.getInt(getString(R.string.key_alert_builder_positive_button_text));
            int neutralId = this.resultDialogBundle.getInt(getString(R.string.key_alert_builder_neutral_button_text));
            int negativeId = this.resultDialogBundle.getInt(getString(R.string.key_alert_builder_negative_button_text));
            String message = this.resultDialogBundle.getString(getString(R.string.key_alert_builder_message));
            int updatedTheme = themeId;
            if (themeId == 0) {
                updatedTheme = R.style.XChargeMobileBaseTheme_AlertDialog_Positive;
            }
            ContextThemeWrapper themedContext = new ContextThemeWrapper(this, updatedTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
            builder.setTitle(titleId);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setOnCancelListener(this.cancelListener);
            if (positiveId != 0) {
                builder.setPositiveButton(positiveId, this.resultClickListener);
                this.resultDialog = null;
            }
            if (neutralId != 0) {
                builder.setNeutralButton(neutralId, this.resultClickListener);
                this.resultDialog = null;
            }
            if (negativeId != 0) {
                builder.setNegativeButton(negativeId, this.resultClickListener);
                this.resultDialog = null;
                this.resultDialogHasNegative = true;
            }
            this.resultDialog = builder.create();
            this.resultDialog.setCanceledOnTouchOutside(false);
            this.resultDialog.show();
        }
        if (savedInstanceState.getBundle("transactionResultDialogBundlePartialApproval") != null) {
            this.partialApprovalDialogBundle = savedInstanceState.getBundle("transactionResultDialogBundlePartialApproval");
            int themeId = this.partialApprovalDialogBundle.getInt(getString(R.string.key_alert_builder_style));
            int titleId = this.partialApprovalDialogBundle.getInt(getString(R.string.key_alert_builder_title));
            int positiveId = this.partialApprovalDialogBundle.getInt(getString(R.string.key_alert_builder_positive_button_text));
            int neutralId = this.partialApprovalDialogBundle.getInt(getString(R.string.key_alert_builder_neutral_button_text));
            int negativeId = this.partialApprovalDialogBundle.getInt(getString(R.string.key_alert_builder_negative_button_text));
            String message = this.partialApprovalDialogBundle.getString(getString(R.string.key_alert_builder_message));
            // Must be restored before getDialogListener runs, because that flag decides which
            // listener the rebuilt buttons get.
            this.additionalTenderPending = this.partialApprovalDialogBundle.getBoolean(getString(R.string.key_alert_builder_listener_name));
            int updatedTheme = themeId;
            if (themeId == 0) {
                updatedTheme = R.style.XChargeMobileBaseTheme_AlertDialog_Positive;
            }
            ContextThemeWrapper themedContext = new ContextThemeWrapper(this, updatedTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
            builder.setTitle(titleId);
            builder.setMessage(message);
            builder.setCancelable(true);
            DialogInterface.OnClickListener dialogClickListener = getDialogListener();
            if (positiveId != 0) {
                builder.setPositiveButton(positiveId, dialogClickListener);
                this.resultDialog = null;
            }
            if (neutralId != 0) {
                builder.setNeutralButton(neutralId, dialogClickListener);
                this.resultDialog = null;
            }
            if (negativeId != 0) {
                builder.setNegativeButton(negativeId, dialogClickListener);
                this.resultDialog = null;
            }
            this.resultDialog = builder.create();
            this.resultDialog.setCancelable(false);
            this.resultDialog.show();
        }
        // The account kept in memory over a configuration change is restored with digits and dots
        // only. The bundle holds no copy; the puts below only leave its "account" key empty.
        CharSequence accountSequence = (CharSequence) getLastCustomNonConfigurationInstance();
        if (accountSequence != null && this.accountTextView != null) {
            this.accountTextView.setAccount(accountSequence.toString().replaceAll("[^0-9.]", ""));
            savedInstanceState.putCharSequence("account", "XXXXXXXXXXXXXXXXXX");
            savedInstanceState.putCharSequence("account", null);
        }
    }

    /**
     * Re-shows a result dialog that exists but is hidden. For example, when onSaveInstanceState
     * dismisses it and the activity is not recreated, the same dialog comes back here.
     */
    @Override
    protected void onResume() {
        if (this.audioPermissionHandler == null) {
            this.audioPermissionHandler = new RecordAudioPermission(this);
        }
        if (this.resultDialog != null && !this.resultDialog.isShowing()) {
            this.resultDialog.show();
        }
        // In a caller's flow the request's tip setting stays; otherwise the setting is read again,
        // since it may have changed while paused.
        if (!AppConfig.validationSkipped) {
            this.promptForTip = SettingsFile.getBoolean("prompt_for_tip", this).booleanValue();
        }
        registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        super.onResume();
    }

    /**
     * A dialog's bundle is saved only while that dialog is showing, and the dialog is then
     * dismissed; onRestoreInstanceState or onResume shows it again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (!(this.messageDialog == null || !this.messageDialog.isShowing() || this.dialogMessage == null)) {
            outState.putString("dialogMessage", this.dialogMessage);
        }
        if (!(this.resultDialog == null || !this.resultDialog.isShowing() || this.resultDialogBundle == null)) {
            outState.putBundle("transactionResultDialogBundle", this.resultDialogBundle);
            this.resultDialog.dismiss();
        }
        // When a result bundle was saved just above, the dialog is already dismissed, so the
        // partial-approval bundle is saved only when no result bundle was.
        if (!(this.resultDialog == null || !this.resultDialog.isShowing() || this.partialApprovalDialogBundle == null)) {
            outState.putBundle("transactionResultDialogBundlePartialApproval", this.partialApprovalDialogBundle);
            this.resultDialog.dismiss();
        }
        if (this.resultDialogBundle != null) {
            outState.putAll(this.resultDialogBundle);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The account number is kept across a configuration change in memory only, never in the saved
     * state, which the system holds. onRestoreInstanceState puts it back. The card fields save no
     * text of their own.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this.accountTextView == null ? null : this.accountTextView.getAccountNumber();
    }

    /**
     * Runs on every change of the account text and once from onCreate. It detects the brand from
     * the current text and sets the matching image. An UNKNOWN brand shrinks a visible icon; a
     * known brand grows a hidden icon when the logo setting is on.
     */
    @OnTextChanged(R.id.accountEditText)
    public void updateCardBrandImage() {
        boolean showCardBrandLogo = SettingsFile.getBoolean("showCardBrandLogo", this).booleanValue();
        boolean hideCardBrandIcon = false;
        GatewayMessages.CardBrand cardBrand = GatewayMessages.detectCardBrand(this.accountTextView.toString());
                switch (cardBrand) {
                    case UNKNOWN:
                        hideCardBrandIcon = true;
                        break;
                    default:
                        break;
                }
        AppUtils.setCardTypeImage(cardBrand.toString(), this.cardBrandImageView, this);
        // The width shrinks from 200 to 0 over 400 ms. The view is made INVISIBLE on the first
        // frame, and its width keeps shrinking while hidden.
        if (hideCardBrandIcon && this.cardBrandImageView.getVisibility() == View.VISIBLE) {
            ValueAnimator fadeOutAnimator = ValueAnimator.ofInt(200, 0);
            fadeOutAnimator.setDuration(400);
            fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    TransactionActivity.this.cardBrandImageView.getLayoutParams().width = ((Integer) animation.getAnimatedValue()).intValue();
                    TransactionActivity.this.cardBrandImageView.requestLayout();
                    TransactionActivity.this.cardBrandImageView.setVisibility(View.INVISIBLE);
                }
            });
            fadeOutAnimator.start();
        } else if (showCardBrandLogo && !hideCardBrandIcon && this.cardBrandImageView.getVisibility() == View.INVISIBLE) {
            ValueAnimator fadeInAnimator = ValueAnimator.ofInt(0, 200);
            fadeInAnimator.setDuration(400);
            fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    TransactionActivity.this.cardBrandImageView.getLayoutParams().width = ((Integer) animation.getAnimatedValue()).intValue();
                    TransactionActivity.this.cardBrandImageView.requestLayout();
                    TransactionActivity.this.cardBrandImageView.setVisibility(View.VISIBLE);
                }
            });
            fadeInAnimator.start();
        }
    }

    /**
     * Works like showResultDialog, but with no neutral button, a fixed black theme and no
     * cancelling. The bundle also stores additionalTenderPending under the listener-name key, so a
     * rebuilt dialog picks the same listener. resultDialogBundle is left untouched, so back does
     * not route through cancelListener here.
     */
    private void showPartialApprovalDialog(int titleId, String message, int positiveId, int negativeId) {
        this.partialApprovalDialogBundle = new Bundle();
        this.partialApprovalDialogBundle.putInt(getString(R.string.key_alert_builder_title), titleId);
        this.partialApprovalDialogBundle.putString(getString(R.string.key_alert_builder_message), message);
        this.partialApprovalDialogBundle.putInt(getString(R.string.key_alert_builder_positive_button_text), positiveId);
        this.partialApprovalDialogBundle.putInt(getString(R.string.key_alert_builder_neutral_button_text), 0);
        this.partialApprovalDialogBundle.putInt(getString(R.string.key_alert_builder_negative_button_text), negativeId);
        this.partialApprovalDialogBundle.putInt(getString(R.string.key_alert_builder_style), R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
        this.partialApprovalDialogBundle.putString(getString(R.string.key_alert_builder_transaction_id), transactionResponse.transactionId);
        this.partialApprovalDialogBundle.putBoolean(getString(R.string.key_alert_builder_listener_name), this.additionalTenderPending);
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.XChargeMobileBaseTheme_AlertDialog_Positive_Black);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(titleId);
        builder.setMessage(message);
        builder.setCancelable(true);
        DialogInterface.OnClickListener dialogClickListener = getDialogListener();
        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, dialogClickListener);
            this.resultDialog = null;
        }
        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, dialogClickListener);
            this.resultDialog = null;
        }
        this.resultDialog = builder.create();
        this.resultDialog.setCancelable(false);
        this.resultDialog.show();
    }

    /**
     * Read each time a partial-approval dialog is built, so the flag must be set before that call.
     */
    private DialogInterface.OnClickListener getDialogListener() {
        if (!this.additionalTenderPending) {
            return this.additionalTenderListener;
        }
        return this.partialApprovalListener;
    }

    /**
     * Turns the response into the legacy response history for a caller. Keys containing "_2" go
     * into a second gateway bundle without it. For example, Amount stays in the first bundle and
     * Amount_2 goes into the second as Amount (the history names it Amount_2 again). A "-1" code
     * only records its description.
     */
    private static void sendLegacyResponse() {
        Bundle gatewayResponse = new Bundle();
        Bundle additionalResponse = new Bundle();
        // Only the text before the last "_2" is kept, so "Amount_2" becomes "Amount" and
        // "Code_2_2" becomes "Code_2".
        for (String key : transactionResponse.bundle.keySet()) {
            if (key.contains("_2")) {
                additionalResponse.putString(key.substring(0, key.lastIndexOf("_2")), transactionResponse.bundle.getString(key));
            } else {
                gatewayResponse.putString(key, transactionResponse.bundle.getString(key));
            }
        }
        if (transactionResponse.bundle != null) {
            String responseCode = transactionResponse.bundle.getString("ResponseCode");
            // A missing ResponseCode counts as a real response; only a code of exactly "-1" takes
            // the description-only path.
            if (responseCode == null || !responseCode.contentEquals("-1")) {
                TransactionSettings.responseHistory.clear();
                TransactionSettings.responseFormat = AppConfig.responseFormat == com.telvofen.openedgemobile.payment.request.ResponseFormat.XML ? ResponseFormat.XML : ResponseFormat.ITEMIZED;
                TransactionSettings.responseHistory.addBundle(gatewayResponse, ApiResponseParser.ResponseType.GATEWAY);
                if (additionalResponse.size() > 0) {
                    TransactionSettings.responseHistory.addBundle(additionalResponse, ApiResponseParser.ResponseType.GATEWAY);
                    return;
                }
                return;
            }
            TransactionSettings.responseHistory.parseResponse(transactionResponse.bundle.getString("ResponseDescription"));
        }
    }

    /**
     * Starts EmvActivity under request code 101 with the request both as separate extras and as a
     * whole. Key_Transaction carries manuallyEntered, and the tip prompt is passed as "TRUE" or
     * "FALSE".
     */
    private void startEmvActivity() {
        Intent intent = new Intent(this, EmvActivity.class);
        TransactionUtils.putTransactionExtras(transactionData, intent);
        intent.putExtra("Client_Mode", TextUtils.htmlEncode(AppConfig.environment));
        intent.putExtra("Client_Operation", "CARD");
        intent.putExtra("Client_AutoProcess", "FALSE");
        intent.putExtra("Client_PromptForTip", this.promptForTip ? "TRUE" : "FALSE");
        intent.putExtra("Key_Transaction", this.manuallyEntered);
        intent.putExtra("TransactionData", transactionData);
        startActivityForResult(intent, 101);
    }

    /**
     * Only in extended edition: forwards the gateway part of the response history to
     * ActivityResultHelper. In any other edition it does nothing.
     */
    private static void sendGatewayNotice() {
        if (TransactionSettings.extendedEdition) {
            ActivityResultHelper.processGatewayResponse(ResponseXmlParser.parse(TransactionSettings.responseHistory.toIntent(ResponseFormat.GATEWAY)));
        }
    }

    /**
     * Builds the gateway fields in a Bundle, then copies only the non-empty values into the map
     * passed to XWebLauncher. The 2 passed there matches the request-code case onActivityResult
     * handles as a gateway reply.
     */
    private void startPayment() {
        if (transactionData.deviceEncryptedData == null && transactionData.encryptedData == null) {
            if (this.resultDialog != null && this.resultDialog.isShowing()) {
                this.resultDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.XChargeMobileBaseTheme_AlertDialog_Negative));
            builder.setTitle(R.string.initialize_transaction_failed);
            builder.setMessage("Unable to find account number.");
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.button_ok, null);
            this.resultDialog = builder.create();
            this.resultDialog.setCanceledOnTouchOutside(false);
            this.resultDialog.show();
            return;
        }
        TransactionRequest request = transactionData;
        Bundle outputData = new Bundle();
        outputData.putString("SpecVersion", TransactionRequest.encodeValue(request.version));
        outputData.putString("XWebID", TransactionRequest.encodeValue(request.xWebId));
        outputData.putString("TerminalID", TransactionRequest.encodeValue(request.terminalId));
        // A non-empty auth key is sent alone. Otherwise UserID and Password are each sent only
        // when non-empty.
        if (request.authKey == null || request.authKey.isEmpty()) {
            if (!(request.userId == null || request.userId.isEmpty())) {
                outputData.putString("UserID", TransactionRequest.encodeValue(request.userId));
            }
            if (!(request.password == null || request.password.isEmpty())) {
                outputData.putString("Password", request.password);
            }
        } else {
            outputData.putString("AuthKey", TransactionRequest.encodeValue(request.authKey));
        }
        outputData.putString("POSType", TransactionRequest.encodeValue(TransactionSettings.platform));
        switch (request.transactionType) {
            case CreditSaleTransaction:
                outputData.putString("TransactionType", "CreditSaleTransaction");
                break;
            default:
                outputData.putString("TransactionType", "CreditAuthTransaction");
                break;
        }
        // Device data from a reader wins over keyed data when both are present.
        if (request.deviceEncryptedData != null) {
            outputData.putString("DeviceEncryptedData", TransactionRequest.encodeValue(request.deviceEncryptedData));
        } else if (request.encryptedData != null) {
            outputData.putString("EncryptedData", TransactionRequest.encodeValue(request.encryptedData));
        }
        outputData.putString("DuplicateMode", TransactionRequest.encodeValue(request.duplicateMode));
        // Both presence flags are written back onto the shared request: TRUE only for device data,
        // FALSE for keyed entry.
        if (request.hasDeviceEncryptedData()) {
            request.cardPresent = "TRUE";
            request.customerPresent = "TRUE";
        } else {
            request.cardPresent = "FALSE";
            request.customerPresent = "FALSE";
        }
        outputData.putString("CustomerPresent", TransactionRequest.encodeValue(request.customerPresent));
        outputData.putString("PinCapabilities", TransactionRequest.encodeValue(request.pinCapabilities));
        outputData.putString("TrackCapabilities", TransactionRequest.encodeValue(request.trackCapabilities));
        outputData.putString("CardPresent", TransactionRequest.encodeValue(request.cardPresent));
        outputData.putString("GratuityAmount", TransactionRequest.encodeValue("0.00"));
        outputData.putString("EnablePartialApprovals", TransactionRequest.encodeValue(request.enablePartialApprovals ? "TRUE" : "FALSE"));
        outputData.putString("Amount", TransactionRequest.encodeValue(EmvValueFormatter.formatAmount(request.amount)));
        if (request.customerComments != null) {
            outputData.putString("CustomerComments", TransactionRequest.encodeValue(request.customerComments));
        }
        if (request.invoiceNumber != null) {
            outputData.putString("InvoiceNumber", TransactionRequest.encodeValue(request.invoiceNumber));
        }
        outputData.putString("CustomerName", TransactionRequest.encodeValue(request.customerName));
        outputData.putString("CustomerEmailAddress", TransactionRequest.encodeValue(request.customerEmail));
        outputData.putString("CustomerPhoneNumber", TransactionRequest.encodeValue(request.customerPhone));
        // Address and postal code are each sent under two field names with the same value.
        outputData.putString("BillingAddress1", TransactionRequest.encodeValue(request.billingAddress));
        outputData.putString("Address", TransactionRequest.encodeValue(request.billingAddress));
        outputData.putString("BillingCity", TransactionRequest.encodeValue(request.billingCity));
        outputData.putString("BillingState", TransactionRequest.encodeValue(request.billingState));
        outputData.putString("BillingPostalCode", TransactionRequest.encodeValue(request.billingPostalCode));
        outputData.putString("ZipCode", TransactionRequest.encodeValue(request.billingPostalCode));
        outputData.putString("CreateAlias", TransactionRequest.encodeValue(request.createAlias));
        outputData.putString("ReceiptFormat", GatewayTypes.OutputFormat.TEXT_AND_XML.toString());
        outputData.putString("ApplicationName", TransactionRequest.encodeValue(request.applicationName));
        outputData.putString("ApplicationVersion", TransactionRequest.encodeValue(request.applicationVersion));
        HashMap<String, String> data = new HashMap();
        for (String key : outputData.keySet()) {
            String value = outputData.getString(key);
            // Null and empty values are dropped, so an empty invoice or address is not sent at
            // all.
            if (!(value == null || value.equals("") || value.length() <= 0)) {
                data.put(key, outputData.getString(key));
            }
        }
        // Added after the filter, so both client prompt flags are always present.
        data.put("Client_PromptForTip", this.promptForTip ? "TRUE" : "FALSE");
        data.put("Client_PromptForSignature", this.promptForSignature ? "TRUE" : "FALSE");
        XWebLauncher.launchTransaction(data, this, 2);
    }

    /**
     * Saves isConnected from the headset plug broadcast's state extra, and only when the state
     * differs from the last one seen. lastState starts at -1, so the first broadcast with a state
     * always writes. A state of 0 saves false; any other state saves true.
     */
    private final class HeadsetPlugReceiver extends BroadcastReceiver {
        int lastState = -1;

        private HeadsetPlugReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = true;
            if (intent.hasExtra(TransactionActivity.this.getString(R.string.key_state)) && intent.getIntExtra(TransactionActivity.this.getString(R.string.key_state), 0) != this.lastState) {
                if (intent.getIntExtra(TransactionActivity.this.getString(R.string.key_state), 0) == 0) {
                    connected = false;
                }
                SettingsFile.saveBoolean("isConnected", Boolean.valueOf(connected), context);
                this.lastState = intent.getIntExtra(TransactionActivity.this.getString(R.string.key_state), 0);
            }
        }
    }
}
