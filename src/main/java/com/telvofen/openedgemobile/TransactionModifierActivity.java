/*
 * Runs a void, return, force or adjustment against an existing transaction. onCreate reads the
 * transaction's id, amount and email from extras and shapes the screen for the chosen type, which
 * is the id of the button that picked it. The process button validates the amount, builds the
 * request parameters and passes them to XWebLauncher with that id. onActivityResult branches on
 * the same ids: an approval opens TransactionModifierResultHandlerActivity and closes this screen,
 * while a decline is shown here. The submitting flag keeps a second request from starting until a
 * result comes back.
 */
package com.telvofen.openedgemobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvofen.openedgemobile.xweb.XWebLauncher;
import com.telvofen.openedgemobile.util.AppUtils;
import com.telvofen.openedgemobile.widget.CurrencyTextWatcher;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

public class TransactionModifierActivity extends Activity {

	private Button cancelButton;
	private TextView headerView;
	private TextView requireView;
	private TextView descriptionView;
	private TextView originAmountView;
	EditText amountField;
	private Button processButton;
	private String emailAddress;
	String transactionTypeName;
	/**
	 * Replaced in onCreate by the "transactionId" extra; it is the parent transaction sent as
	 * TransactionID.
	 */
	String transactionId = "000";

	/**
	 * Amount of the original transaction; it caps a return and is shown as the starting point of
	 * an adjustment.
	 */
	Double originalAmount = 0.0;
	boolean submitting = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);
		AppUtils.hideKeyboardOnTouchOutside(this, view, event);
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Backing out of the launched flow brings no data: nothing changed, so another attempt is
		// allowed.
		if (data == null) {
			submitting = false;
			return;
		}
		Bundle bundle = data.getExtras();
		String cpResponseCode = bundle.getString("ClientResponseCode");
		String cpResponseDescription = bundle.getString("ClientResponseDescription");
		// Void, return and force set this name before launching; adjustment leaves it null, so its
		// result gets no added TransactionType.
		if (transactionTypeName != null)
			data.putExtra("TransactionType", transactionTypeName);
		String description;
		submitting = false;

		if (cpResponseDescription != null)
			description = cpResponseDescription;
		else
			description = bundle.getString("ResponseDescription");

		// The client response code wins, with the plain ResponseCode as fallback; "000" below
		// means approved.
		if (cpResponseCode == null)
			cpResponseCode = bundle.getString("ResponseCode");

		if (cpResponseCode.contentEquals("000")) {
			Intent intent = new Intent(this, TransactionModifierResultHandlerActivity.class);
			intent.putExtra("Amount", bundle.getString("Amount"));
			intent.putExtra("Desc", descriptionView.getText().toString());
			// The request code is passed on as the type, so the next screen picks its header from
			// the same button id.
			intent.putExtra("transactionType", requestCode);
			intent.putExtra("transactionId", bundle.getString("TransactionID"));
			// transactionId is the new id from the response, while transaction_id_parent keeps the
			// id that was modified.
			intent.putExtra("transaction_id_parent", transactionId);

			// When emailAddress equals the R.string.na text, an empty string is sent instead, so
			// the next screen's email field starts blank.
			if (emailAddress.contentEquals(getString(R.string.na)))
				intent.putExtra("emailAddress", "");
			else
				intent.putExtra("emailAddress", emailAddress);

			startActivity(intent);

			setResult(resultCode, data);
			finish();
		} else if (requestCode == R.id.btVoid) {
			String errorDescription = description;

			// Keeps the text between the first and any second colon, e.g. "51:Insufficient funds"
			// becomes "Error: Insufficient funds"; with a colon at index 0 or none, the
			// description stays whole.
			if (errorDescription.indexOf(":") > 0)
				errorDescription = "Error: " + description.split(":")[1];

			headerView.setText(errorDescription);
			headerView.setTextColor(Color.RED);
			requireView.setVisibility(View.VISIBLE);
			requireView.setText("TransactionObject could not be voided. \nFor assistance, please contact Customer Care at " +
					"(800) 555-0100");
			findViewById(R.id.layout_content_adjust).setVisibility(View.INVISIBLE);
			processButton.setVisibility(View.INVISIBLE);
			// INVISIBLE alone would still reserve space; zero layout params collapse the button so
			// only CLOSE remains.
			processButton.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			cancelButton.setText("CLOSE");

			setResult(resultCode, data);

		} else if (requestCode == R.id.btAdjust) {
			// For declines other than void the form stays usable, and submitting was already
			// cleared, so the user can edit and resend.
			headerView.setText("ADJUSTMENT NOT APPROVED");
			headerView.setTextColor(Color.RED);
			requireView.setText(getString(R.string.re_enter_amond_and));
			setResult(resultCode, data);

		} else if (requestCode == R.id.btReturn) {
			headerView.setText("RETURN NOT APPROVED");
			headerView.setTextColor(Color.RED);
			requireView.setText(getString(R.string.update_report));
			setResult(resultCode, data);
		} else if (requestCode == R.id.btForce) {
			headerView.setText("FORCE NOT APPROVED");
			headerView.setTextColor(Color.RED);
			requireView.setText(getString(R.string.re_enter_amond_and));
			setResult(resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adjust);

		Bundle extras = getIntent().getExtras();
		// With no extras there is nothing to modify; finish only schedules the close, and the else
		// branch keeps the setup below from running.
		if (extras == null) {
			finish();
		} else {
			submitting = false;
			transactionTypeName = null;
			// Double.parseDouble throws NumberFormatException if the stripped "amount" extra is
			// not a plain number.
			originalAmount = Double.parseDouble(AppUtils.stripCurrencyFormatting(extras.getString("amount")));
			final int transactionType = extras.getInt("transactionType");
			processButton = (Button) findViewById(R.id.btProcess);
			cancelButton = (Button) findViewById(R.id.btCancel);
			headerView = (TextView) findViewById(R.id.txtHeader);
			requireView = (TextView) findViewById(R.id.txtRequire);
			descriptionView = (TextView) findViewById(R.id.txtDescription);
			originAmountView = (TextView) findViewById(R.id.txtOriginAmount);
			amountField = (EditText) findViewById(R.id.amountEditText);
			amountField.addTextChangedListener(new CurrencyTextWatcher(amountField));
			// Adjustments start from 0.00 for a new amount; every other type replaces this just
			// below with the original amount, cursor at the end.
			amountField.setText("0.00");
			amountField.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Clears a validation error as soon as the user returns to the field.
					if (v.getId() == R.id.amountEditText && hasFocus) {
						((EditText) v).setError(null);
					}
				}
			});

			amountField.setFocusableInTouchMode(true);

			if (transactionType != R.id.btAdjust) {
				amountField.setText(extras.getString("amount"));
				amountField.setSelection(amountField.getText().length());
			}

			transactionId = extras.getString("transactionId");
			emailAddress = extras.getString("emailAddress");

			if (transactionType == R.id.btForce) {
				headerView.setText("FORCE");
				processButton.setText(getString(R.string.button_force));
			} else if (transactionType == R.id.btReturn) {
				headerView.setText("RETURN");
				processButton.setText(getString(R.string.button_return));
				// The field is disabled, so a return goes out with the original amount shown.
				amountField.setEnabled(false);
			} else if (transactionType == R.id.btVoid) {
				headerView.setText("VOID TRANSACTION");
				processButton.setText(getString(R.string.button_void));
				amountField.setEnabled(false);
				requireView.setVisibility(View.INVISIBLE);
			} else if (transactionType == R.id.btAdjust) {
				originAmountView.setVisibility(View.VISIBLE);
				originAmountView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// "#,###.00" with US symbols turns 1234.5 into "1,234.50" and 0.5 into ".50",
				// appended after the label's text and a dollar sign.
				originAmountView.setText(originAmountView.getText().toString() + "$" + new DecimalFormat("#,###.00", DecimalFormatSymbols.getInstance(Locale.US)).format(originalAmount));
			}

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

			processButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Stops when the amount fails the required-field check, before the submitting
					// flag is touched.
					if (!AppUtils.validateRequiredFields(new EditText[] { amountField }))
						return;

					if (transactionType == R.id.btReturn) {
						// Rejects a return above the original, e.g. 60.00 against an original of
						// 50.00.
						if ((Double.parseDouble(AppUtils.removeCurrencyFormatting(amountField.getText()))) > originalAmount) {
							amountField.setError("Value can not exceed the original txtAmount");
							return;
						}

					}

					// Set only after validation passes and cleared in onActivityResult, so a
					// double tap launches a single request.
					if (submitting)
						return;

					submitting = true;

					HashMap<String, String> transactionParams = new HashMap<String, String>();

					if (transactionType == R.id.btVoid) {
						transactionTypeName = "CreditVoidTransaction";
						transactionParams.put("TransactionType", "CreditVoidTransaction");
						transactionParams.put("Client_PromptForSignature", "FALSE");
					} else if (transactionType == R.id.btAdjust) {
						transactionParams.put("TransactionType", "CreditUpdateTransaction");
						transactionParams.put("Amount", AppUtils.removeCurrencyFormatting(amountField.getText()));
					} else if (transactionType == R.id.btReturn) {
						transactionTypeName = "CreditReturnTransaction";
						transactionParams.put("TransactionType", "CreditReturnTransaction");
						transactionParams.put("Amount", AppUtils.removeCurrencyFormatting(amountField.getText()));
						transactionParams.put("CustomerPresent", "FALSE");
						transactionParams.put("CardPresent", "FALSE");
					} else if (transactionType == R.id.btForce) {
						transactionTypeName = "CreditCaptureTransaction";
						transactionParams.put("TransactionType", "CreditCaptureTransaction");
						transactionParams.put("Amount", AppUtils.removeCurrencyFormatting(amountField.getText()));
						transactionParams.put("Client_PromptForSignature", "FALSE");
					}

					transactionParams.put("TransactionID", transactionId);

					// transactionType is handed on here, and onActivityResult compares requestCode
					// with the same button ids.
					XWebLauncher.launchTransaction(transactionParams, TransactionModifierActivity.this, transactionType);
				}
			});
		}
	}

}
