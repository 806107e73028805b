/*
 * Shows the approved result of a void, return or force with its amount and description, and offers
 * to email a receipt through EmailReceiptActivity. It reuses the fields of ResultHandlerActivity
 * but swaps in its own layout and buttons after the parent's onCreate has run.
 */
package com.telvofen.openedgemobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvofen.openedgemobile.util.AppUtils;

public class TransactionModifierResultHandlerActivity extends ResultHandlerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must come before super.onCreate, which sets a content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		extras = getIntent().getExtras();
		if (extras.containsKey("transactionType"))
			transactionType = extras.getInt("transactionType");

		if (extras.containsKey("transactionId"))
			transactionId = extras.getString("transactionId");

		// Replaces the parent's email_receipt layout, so the parent's button listeners are lost
		// and both buttons are wired again below.
		setContentView(R.layout.adjust_approved);

		((Button) findViewById(R.id.btEmailReceipt)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent emailIntent = new Intent(TransactionModifierResultHandlerActivity.this, EmailReceiptActivity.class);
				emailIntent.putExtra("emailAddress", extras.getString("emailAddress"));
				emailIntent.putExtra("transactionType", transactionType);
				emailIntent.putExtra("transactionId", transactionId);
				startActivity(emailIntent);
				// This screen closes once the email screen opens, so Back does not return here.
				finish();
			}
		});

		((Button) findViewById(R.id.btDone)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		emailField = (EditText) findViewById(R.id.txtEmail);
		if (emailField != null && extras.containsKey("emailAddress"))
			emailField.setText(extras.getString("emailAddress"));

		((TextView) findViewById(R.id.amountEditText)).setText(AppUtils.formatCurrency(extras.getString("Amount")));
		((TextView) findViewById(R.id.txtDescription)).setText(extras.getString("Desc"));

		TextView fieldLabel = (TextView) findViewById(R.id.txtHeader);
		// There is no branch for adjustment, so its header keeps the layout's text.
		if (transactionType == R.id.btForce)
			fieldLabel.setText("FORCE APPROVED");
		else if (transactionType == R.id.btReturn)
			fieldLabel.setText("RETURN APPROVED");
		else if (transactionType == R.id.btVoid)
			fieldLabel.setText("TRANSACTION VOIDED");
	}
}
