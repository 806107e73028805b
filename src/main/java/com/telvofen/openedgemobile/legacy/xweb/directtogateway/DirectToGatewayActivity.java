/*
 * Runs one direct gateway post behind a progress dialog and reports back to the calling activity
 * with RESULT_OK or RESULT_CANCELED. onCreate either resumes signature capture when a stored
 * "Signature" value exists, or starts a DirectToGatewayTask whose message to the handler leads to
 * showResult or showFailure. showResult may wait on a confirmation dialog, then
 * proceedAfterResponse chooses between signature capture and closing. The SettingsFile keys
 * "AppState" and "SignatureState" carry state across a stop and the signature round trip.
 */
package com.telvofen.openedgemobile.legacy.xweb.directtogateway;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.telvofen.openedgemobile.AppConfig;
import com.telvofen.openedgemobile.legacy.ResponseFormat;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayTask;
import com.telvofen.openedgemobile.legacy.gateway.ResponseParser;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.signature.CaptureSignatureActivity;
import com.telvofen.openedgemobile.util.ServerMode;

public class DirectToGatewayActivity extends Activity {
	private ProgressDialog progressDialog = null;
	// The Handle will handle the messages coming back from the Task
	private final Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			try {
				LogWriter.logProgress(getClass().getSimpleName(), "Message " + msg.toString());
				// Only SUCCEEDED shows the result; FAILED and any other value finish with a cancelled
				// result. On those paths the progress dialog is dismissed in onDestroy.
				switch (msg.what) {
				case GatewayTask.PostResult.FAILED:
					showFailure();
					break;
				case GatewayTask.PostResult.SUCCEEDED:
					// progressDialog stays null when onCreate took the signature-resume branch.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					showResult();
					break;
				default:
					showFailure();
					break;
				}
			} catch (Exception e) {
				LogWriter.logError(getClass().getSimpleName(), e);
			}
		}
	};

	private void launchSignatureCapture() {
		try {
			Intent signatureIntent = new Intent(DirectToGatewayActivity.this, CaptureSignatureActivity.class);			
			// The request code 1 is never checked in onActivityResult, so any returning activity
			// goes through the same logic.
			startActivityForResult(signatureIntent, 1);
		} catch (Exception e) {
			LogWriter.logError(getClass().getSimpleName(), e);
		}
	}
	
	private void closeForm() {
		LogWriter.logProgress(getClass().getSimpleName(), "closeForm");
		Intent returnIntent = new Intent();
		// The result intent carries no extras, and finishing triggers onDestroy, which dismisses
		// the dialog and removes AppState.
		setResult(RESULT_OK, returnIntent);
		this.finish();
	}
	
	public final void showResult() {
		try {
			String responseMessage = ResponseParser.getResponseMessage(); 

			// A "007" (partial approval) message must be confirmed through a non-cancelable dialog
			// before continuing; any other message, or none (code 100), continues at once.
			if (responseMessage != null && TransactionSettings.getResponseValue("ResponseCode").contains("007")) {
				LogWriter.logWithLevel(getClass().getSimpleName(), "showResult: " + responseMessage, LogLevel.Info);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(responseMessage).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface d, int id) {
						proceedAfterResponse();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				proceedAfterResponse();
			}

		} catch (Exception e) {
			LogWriter.logError(getClass().getSimpleName(), e);
		}
	}

	@SuppressLint("HandlerLeak")
	public final void proceedAfterResponse() {
		LogWriter.logProgress(getClass().getSimpleName(), "ProceedAfterResponse");
		LogWriter.logInfo(getClass().getSimpleName(), "ResponseCode: " + TransactionSettings.getResponseValue("ResponseCode"));
		// Approval is also tested by substring. For example, "011" continues here, while "005"
		// goes to showFailure.
		if (TransactionSettings.getResponseValue("ResponseCode").contains("000") || TransactionSettings.getResponseValue("ResponseCode").contains("007") || TransactionSettings.getResponseValue("ResponseCode").contains("011")) {
			LogWriter.logWithLevel(getClass().getSimpleName(), "Recieved 000 or 007 or 011", LogLevel.Info);
			
			boolean promptForSignature = false;
			// For this app name, MOTO and ECOMMERCE skip the signature, and every other key prompts
			// when the receipt has a signature line. Other apps need both the prompt setting and
			// a signature line.
			if (TransactionSettings.getAppName().equals("OE_Mobile_Android")) {
				// For example, industryType "RETAIL" with a signature line on the receipt sets
				// promptForSignature to true.
				if (AppConfig.industryType.contentEquals("MOTO") || AppConfig.industryType.contentEquals("ECOMMERCE") || !TransactionSettings.hasSignatureLine()) {
					promptForSignature = false;
				} else {	
					promptForSignature = true;
				}
			} else {
				promptForSignature = (TransactionSettings.isPromptForSignature() && TransactionSettings.hasSignatureLine());
			}

			if(promptForSignature) {
				// SignatureState is stored before capture starts. onActivityResult closes the form
				// only while this key is absent.
				SettingsFile.saveString("SignatureState", "DTG", this);
				launchSignatureCapture();
			} else {
				closeForm();
			}
		} else {
			LogWriter.logInfo(getClass().getSimpleName(), "response failed");
			showFailure();
		}

	}

	// Returns a cancelled result to the calling activity
	protected final void showFailure() {
		try {
			LogWriter.logWithLevel(getClass().getSimpleName(),
					"failStatement: " + TransactionSettings.responseHistory.toIntent(ResponseFormat.XML), LogLevel.Warning);
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			DirectToGatewayActivity.this.finish();
		} catch (Exception e) {
			LogWriter.logError(getClass().getSimpleName(), e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AppState is written in onStop while prompting is enabled, so a return after a stop
		// relaunches capture. Removing the key means the next return takes the else branch.
		if( SettingsFile.getString("AppState",this) != null && TransactionSettings.isPromptForSignature()) {
			launchSignatureCapture();
			SettingsFile.remove("AppState",this);
		} else {
			LogWriter.logInfo(getClass().getSimpleName(), getClass().getSimpleName() + " getAppState " + SettingsFile.getString("AppState",this));
			LogWriter.logInfo(getClass().getSimpleName(), getClass().getSimpleName() + " signatureState" + SettingsFile.getString("SignatureState",this));
			LogWriter.logInfo(getClass().getSimpleName(), "requestCode: " + requestCode);
			LogWriter.logInfo(getClass().getSimpleName(), "resultCode: " + resultCode);
			try {
				// While SignatureState is stored, the activity is not finished here.
				if (SettingsFile.getString("SignatureState",this) == null) {
					closeForm();
				}
			} catch(Exception e) {
				LogWriter.logError(getClass().getSimpleName(), e);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		//Do nothing, the user has to wait for the task to complete
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The title feature is requested before any content is added, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LogWriter.logProgress(getClass().getSimpleName(), "oncreate");
		
		// A stored "Signature" value resumes capture instead of posting again, and no dialog or
		// task is created in this branch.
		if(SettingsFile.getString("Signature",this)!=null) {
			LogWriter.logProgress(getClass().getSimpleName(), "restarting signature in DTG");
			Intent signatureIntent = new Intent(DirectToGatewayActivity.this, CaptureSignatureActivity.class);			
			startActivityForResult(signatureIntent, 1);
		} else {
			String progressDialogMessage = "Processing";
			
			if(TransactionSettings.getMode().equals(ServerMode.DEV) || TransactionSettings.getMode().equals(ServerMode.TEST)) {
				progressDialogMessage+= " - (" + TransactionSettings.getMode().toString() + ")";
			}
			
			// The dialog is indeterminate, and because onBackPressed does nothing it stays up
			// until the handler acts or the activity is destroyed.
			progressDialog = ProgressDialog.show(this, progressDialogMessage, "Please wait...", true);
			
			DirectToGatewayTask task = new DirectToGatewayTask(handler);
			task.execute();
			
			LogWriter.logProgress(getClass().getSimpleName(), "oncreate STARTED processing");
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			LogWriter.logProgress(getClass().getSimpleName(), "DTG onDestroy before");
			if (progressDialog != null) {
				// Dismissing before super.onDestroy keeps the dialog's window from outliving the
				// activity.
				progressDialog.dismiss();
			}
			super.onDestroy();
			LogWriter.logProgress(getClass().getSimpleName(), "DTG onDestroy after");
			// AppState is cleared so a destroyed activity leaves no restart marker for
			// onActivityResult.
			SettingsFile.remove("AppState",this);
		} catch (Exception e) {
			LogWriter.logError(getClass().getSimpleName(), e);
		}
	}

	@Override
	protected void onPause() {
		LogWriter.logProgress(getClass().getSimpleName(), "DTG onPause b4 super");
		super.onPause();
		LogWriter.logProgress(getClass().getSimpleName(), "DTG onPause after super");
	}
	
	@Override
	protected void onResume() {
		LogWriter.logProgress(getClass().getSimpleName(), "DTG onResume b4 super");
		super.onResume();
		LogWriter.logProgress(getClass().getSimpleName(), "DTG onResume after super");
	}
	
	@Override
	protected void onStop() {
		LogWriter.logProgress(getClass().getSimpleName(), "DTG onStop b4 super");
		super.onStop();
		LogWriter.logProgress(getClass().getSimpleName(), "DTG onStop after super");
		
		if(TransactionSettings.isPromptForSignature()) {
			// This is saved on every stop while prompting is enabled, whether or not capture is
			// under way.
			SettingsFile.saveString("AppState", "DTG", this);
		}
	}
	
}
