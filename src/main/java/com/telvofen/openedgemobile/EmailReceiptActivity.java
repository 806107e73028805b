/*
 * Shows the receipt-email screen inherited from ResultHandlerActivity. It retitles the header for
 * approved force, return and adjustment transactions and prefills the address.
 */
package com.telvofen.openedgemobile;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telvofen.openedgemobile.util.AppUtils;

public class EmailReceiptActivity extends ResultHandlerActivity {

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Focus is read before the touch is dispatched, so the keyboard helper gets the view that
		// had focus when the touch began.
		View view = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);
		AppUtils.hideKeyboardOnTouchOutside(this, view, event);
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must come before super.onCreate, because the parent sets the content view there and
		// window features can't be requested after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		TextView fieldLabel = (TextView) findViewById(R.id.txtHeader);
		if (transactionType == R.id.btForce)
			fieldLabel.setText("FORCE APPROVED");
		else if (transactionType == R.id.btReturn)
			fieldLabel.setText("RETURN APPROVED");
		else if (transactionType == R.id.btAdjust)
			fieldLabel.setText("ADJUSTMENT APPROVED");
		
		if (extras.containsKey("emailAddress"))
			emailField.setText(extras.getString("emailAddress"));
	}
}
