/*
 * Lets the user email a receipt for a finished transaction. The email button checks the typed
 * address and starts the receipt flow for transactionId with the credentials held in AppConfig. A
 * result with request code 8 carries the receipt text and signature, which become a PDF handed to
 * a mail app under request code 9. onCreate fills the shared fields extras, transactionId,
 * transactionType and emailField, which subclasses reuse.
 */
package com.telvofen.openedgemobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvofen.openedgemobile.xweb.XWebLauncher;
import com.telvofen.openedgemobile.util.ReceiptPdf;

public class ResultHandlerActivity extends Activity {
	Bundle extras;
	EditText emailField;

	String transactionId;

	int transactionType = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String cpResponseDescription, cpResponseCode, description, signatureImage;
		String receiptStr = "";

		// cancelled
		if (requestCode == 9 && resultCode == RESULT_CANCELED) {
			return;

		} else if (requestCode == 8 && data != null) {
			Bundle bundle = data.getExtras();
			cpResponseCode = bundle.getString("ClientResponseCode");
			cpResponseDescription = bundle.getString("ClientResponseDescription");
			receiptStr = bundle.getString("Receipt");
			signatureImage = bundle.getString("SignatureImage");

			if (cpResponseDescription != null)
				description = cpResponseDescription;
			else
				description = bundle.getString("ResponseDescription");

			if (cpResponseCode != null)
				cpResponseDescription = cpResponseCode;
			else
				description = bundle.getString("ResponseCode");

			// With no receipt text no PDF can be made, so the user is asked to retry instead.
			if (receiptStr == null) {
				Toast.makeText(this, "Can not make receipt, please try again!", Toast.LENGTH_SHORT).show();
			} else {
				ReceiptPdf.generate(receiptStr, signatureImage);

				Intent i = new Intent(Intent.ACTION_SEND);
				// The recipient is read from the email field at this moment, not taken from the
				// value checked when the button was pressed.
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { ((EditText) findViewById(R.id.txtEmail)).getText().toString() });
				i.putExtra(Intent.EXTRA_SUBJECT, "Your Receipt");
				i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Thank you for your business. Attached is the receipt for your recent transaction."));
				i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/receipt.pdf"));
				i.setType("text/html");
				i.putExtra("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
				startActivityForResult(i, 9);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		extras = getIntent().getExtras();
		// Assumes the launching intent has extras; transactionType stays -1 when the key is
		// absent, which matches no resource id that subclasses test.
		if (extras.containsKey("transactionType")){
			transactionType = extras.getInt("transactionType");
		}

		if (extras.containsKey("transactionId")){
			transactionId = extras.getString("transactionId");
		}
		
		setContentView(R.layout.email_receipt);
		
		Button btEmailReceipt = (Button) findViewById(R.id.btEmailReceipt);
		btEmailReceipt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String emailStr = emailField.getText().toString();
				// An invalid address only marks the field with an error; nothing is launched.
				if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches())
			    {
					emailField.setError("Invalid Email Address");
			    }
				else
				{
	    			
	    			XWebLauncher.launchReceipt(
		    					ResultHandlerActivity.this, 
		    					AppConfig.xWebId,
		    					AppConfig.terminalId, 
		    					AppConfig.userId,
		    					AppConfig.password,
		    					AppConfig.authKey,
		    					transactionId);
				}
			}
		});
		
		Button btDone = (Button) findViewById(R.id.btDone);
		btDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// Looked up after the listener is set, which works because the listener reads emailField
		// only when clicked.
		emailField = (EditText) findViewById(R.id.txtEmail);
		if (emailField !=null && extras.containsKey("emailAddress"))
			emailField.setText(extras.getString("emailAddress"));
		
	}
	
}
