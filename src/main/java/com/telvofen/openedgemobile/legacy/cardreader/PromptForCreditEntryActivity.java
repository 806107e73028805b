/*
 * Chooses and starts the card-reader flow for the reader type saved in settings, then turns the
 * child activity's result into this activity's own result. onCreate reads the reader type, holds
 * the two audio readers back until microphone permission is granted, and calls
 * launchSelectedDevice. The permission callback either resumes that launch or shows a dialog that
 * switches to no reader or opens the app settings. Bluetooth readers may first ask to turn
 * Bluetooth on, and onActivityResult carries the chain on by request code: enable Bluetooth, pick
 * a device, connect. The deviceType and transaction fields are shared by these steps.
 */
package com.telvofen.openedgemobile.legacy.cardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.d.transaction.TransactionRequest;
import com.telvofen.openedgemobile.edgelinkmobile.MainActivity;
import com.telvofen.openedgemobile.emv.ui.EmvActivity;
import com.telvofen.openedgemobile.permissions.PermissionChecker;
import com.telvofen.openedgemobile.permissions.RecordAudioPermission;
import com.telvofen.openedgemobile.legacy.cardreader.idtech.ShuttleActivity;
import com.telvofen.openedgemobile.legacy.cardreader.syvivia.DeviceListActivity;
import com.telvofen.openedgemobile.legacy.cardreader.syvivia.SyviViaAudioActivity;
import com.telvofen.openedgemobile.legacy.cardreader.syvivia.SyviViaBluetoothActivity;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.util.ReaderType;

public class PromptForCreditEntryActivity extends Activity {

	/**
	 * Taken from the launching intent's "TransactionData" extra and forwarded to EmvActivity; only
	 * the non-audio path in onCreate sets it.
	 */
	private TransactionRequest transaction;
	/**
	 * Read from the "Client_DeviceType" setting in onCreate; the permission dialog's deny button
	 * can reset it to NONE.
	 */
	private ReaderType deviceType;
	/**
	 * Microphone permission check, consulted only for the SHUTTLE and UDYNAMO readers.
	 */
	private PermissionChecker permissionChecker;

	// Request codes for startActivityForResult
	private static final int REQUEST_ENABLE_BT = 0;
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_CONNECT_DEVICE = 2;
	private static final int REQUEST_ENABLE_UDYNAMO_AUDIO = 3;
	private static final int REQUEST_ENABLE_SHUTTLE_PROMPT_FOR_CARD = 4;

	/**
	 * The finish flag starts true, so the activity closes once the result is set, unless a branch
	 * starts another child activity and clears the flag to stay open for that child's result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String activityName = getClass().getSimpleName();
		boolean finish = true;

		LogWriter.logWithLevel(activityName, "Prompt onActivityResult", LogLevel.Progress);

		// Stored address, used after Bluetooth is enabled to choose between connecting directly
		// and listing devices; REQUEST_SELECT_DEVICE replaces it with the address returned by the
		// picker.
		String macAddress = SettingsFile.getString("Client_MacAddress", this);
		
		LogWriter.logInfo(activityName, "requestCode: " + requestCode);
		LogWriter.logInfo(activityName, "resultCode: " + resultCode);
		if ((macAddress != null) && (macAddress.trim().length() > 1))
			LogWriter.logWithLevel(activityName, "onActivityResult macAddress not empty", LogLevel.Progress);
		try {
			LogWriter.logInfo(activityName, "AutoProcess: " + TransactionSettings.isAutoProcess());

			switch (requestCode) {
			case REQUEST_ENABLE_BT:
				// A refused Bluetooth prompt records a message and passes RESULT_CANCELED on; the
				// finish flag is still true, so the activity closes.
				if (resultCode == Activity.RESULT_CANCELED) {
					setResult(resultCode, new Intent());
					TransactionSettings.responseHistory.parseResponse("Action was cancelled.");
				} else {
					// Bluetooth is now on, so the flow goes on as launchSelectedDevice would for
					// this reader type.
					switch (deviceType) {
					case BULLET:
						LogWriter.logWithLevel(activityName, "RequestEnableBlueTooth", LogLevel.Progress);
						LogWriter.logInfo(activityName, "MAC: " + macAddress);
						Intent launchIntent = null;
						// Any value longer than one character, whitespace included, counts as a
						// stored address here.
						if ((macAddress != null) && (macAddress.length() > 1)) {
							launchIntent = new Intent(this, SyviViaBluetoothActivity.class);
							startActivityForResult(launchIntent, REQUEST_CONNECT_DEVICE);
						} else {
							launchIntent = new Intent(this, DeviceListActivity.class);
							
							startActivityForResult(launchIntent, REQUEST_SELECT_DEVICE);
						}
						// Stays open to receive the REQUEST_SELECT_DEVICE or
						// REQUEST_CONNECT_DEVICE result.
						finish = false;
						break;
					case ANYWHERE_COMMERCE:
						LogWriter.logWithLevel(activityName, deviceType.toString() + "was selected", LogLevel.Info);
						launchIntent = new Intent(this,
								EmvActivity.class);
						// Same hand-off as in launchSelectedDevice: EmvActivity is started with
						// startActivity, not for a result, so its outcome never comes back here.
						setResult(Activity.RESULT_OK, launchIntent);
						finish();
						Intent intent = new Intent(this,
								EmvActivity.class);
						intent.putExtra("TransactionData", transaction);
						// EmvActivity reads its Client_* settings from the extras again.
						for (java.util.Map.Entry<String, String> param : TransactionSettings.clientParams.entrySet()) intent.putExtra(param.getKey(), param.getValue());
						startActivity(intent);
						break;
					}
					// Runs after either reader case and replaces any result set inside it with the
					// code returned by the Bluetooth prompt.
					setResult(resultCode, new Intent());
					LogWriter.logWithLevel(activityName, "Prompt return finish", LogLevel.Progress);
				}
				break;
			case REQUEST_SELECT_DEVICE:
				// The device picked in DeviceListActivity comes back as the result extra.
				macAddress = data != null ? data.getStringExtra("Client_MacAddress") : null;
				LogWriter.logInfo(activityName, "MAC: " + macAddress);
				// Only null counts as no selection here; an empty address still goes on to
				// connect.
				if (macAddress != null) {
					Intent useDeviceIntent = new Intent(this, SyviViaBluetoothActivity.class);
					useDeviceIntent.putExtra("Client_MacAddress", macAddress);
					startActivityForResult(useDeviceIntent, REQUEST_CONNECT_DEVICE);
					// Stays open for the connect activity's result.
					finish = false;
				} else {
					finishWithMessage("No device selected");
				}
				break;
			case REQUEST_CONNECT_DEVICE:
				
				LogWriter.logInfo(activityName, "autoProcess is: " + TransactionSettings.isAutoProcess());
				
				// Passes the connect activity's result code back, with an intent aimed at
				// MainActivity as the data.
				Intent mainIntent = new Intent(this, MainActivity.class);
				setResult(resultCode, mainIntent);
				
				break;
				
			case REQUEST_ENABLE_UDYNAMO_AUDIO:
				setResult(resultCode, new Intent());
				 LogWriter.logWithLevel(activityName, "Prompt return finish", LogLevel.Progress);
				break;
				
				
			case REQUEST_ENABLE_SHUTTLE_PROMPT_FOR_CARD:
				LogWriter.logWithLevel(activityName, "RequestShuttlePromptForCard", LogLevel.Progress);
			    setResult(resultCode, new Intent());
			    LogWriter.logWithLevel(activityName, "Prompt return finish", LogLevel.Progress);
				break;
			}
		} catch (Exception e) {
			// Any exception in the dispatch is logged, the child's result code is passed back, and
			// the activity closes.
			LogWriter.logWithLevel(activityName, "Prompt error", LogLevel.Error);
			LogWriter.logWithLevel(activityName, "error: " + e.getMessage(), LogLevel.Error);
			setResult(resultCode, new Intent());
			finish();
		}

		// Skipped only when a branch has just started another child activity for a result.
		if (finish)
			finish();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		permissionChecker = new RecordAudioPermission(this);
		
		
		deviceType = ReaderType.fromName(SettingsFile.getString("Client_DeviceType", this));

		LogWriter.logWithLevel(getClass().getSimpleName(), "on create", LogLevel.Progress);
		LogWriter.logInfo(getClass().getSimpleName(), "Device: " + deviceType);
		LogWriter.logInfo(getClass().getSimpleName(), "macAddress: " + SettingsFile.getString("Client_MacAddress", this));
		
		// Set once the permission callback has run, so a later launch shows the refusal dialog
		// instead of asking again.
		final boolean permissionsRequested = SettingsFile.getBoolean("AudioPermissionRequested", this);
		
		switch (deviceType) {
		// Special Cases
		case SHUTTLE:
		case UDYNAMO:
			// Without microphone permission the audio readers return before anything is launched;
			// onRequestPermissionsResult resumes the launch or shows the dialog.
			if(!permissionChecker.isGranted()) {
				if (!permissionsRequested) {
					LogWriter.logWithLevel(getClass().getSimpleName(), "Requesting permission to microphone", LogLevel.Info);
					permissionChecker.requestPermission();
				} else { // permission already requested and had been refused
					// Calls the callback directly to reuse its dialog path; the request code and
					// the empty arrays are only passed on to super.
					onRequestPermissionsResult(2, new String[0], new int[0]);
				}
				return;
			}
			break;

		default:
			// Only non-audio readers load the transaction, so the SHUTTLE and UDYNAMO paths leave
			// the field null.
			Bundle extras = getIntent().getExtras();
			if ((extras != null) && (extras.containsKey("TransactionData") == true))
				transaction = (TransactionRequest) extras.getSerializable("TransactionData");
			break;
		}
		// Reached when the reader is not an audio reader, or when microphone permission is already
		// granted.
		launchSelectedDevice();
	}
	
	/**
	 * Marks the permission as requested before anything else, then either shows the refusal dialog
	 * (audio reader still without permission) or launches the reader.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		SettingsFile.saveBoolean("AudioPermissionRequested", true, this);
		if ((!permissionChecker.isGranted()) && ((deviceType == ReaderType.SHUTTLE) || (deviceType == ReaderType.UDYNAMO))) {
			final PromptForCreditEntryActivity activity = this;
			new AlertDialog.Builder(this).setTitle(R.string.permission_microphone_disabled).setMessage(R.string.permission_microphone_alert_message).setCancelable(true).setNeutralButton(R.string.button_deny, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					// Deny saves NONE as the reader type, so launchSelectedDevice takes its
					// default case and cancels; later launches also see NONE.
					deviceType = ReaderType.NONE;
					SettingsFile.saveString("Client_DeviceType", deviceType.toString(), activity);
					launchSelectedDevice();
				}
			}).setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					// Opens this app's system details page in a new task, and this activity closes
					// as cancelled so the user starts again after changing the permission.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finishWithMessage("Settings have changed. Please try again.");
				}
			}).create().show();
		} else
			launchSelectedDevice();	

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
 
	/**
	 * Each reader case either starts a child activity for a result, handled in onActivityResult,
	 * or ends this activity: ANYWHERE_COMMERCE with Bluetooth on hands off to EmvActivity, and any
	 * other type cancels.
	 */
	private void launchSelectedDevice() {
		Intent intent;

		switch (deviceType) {
		case ANYWHERE_COMMERCE:
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// With Bluetooth off, the system enable prompt is shown and REQUEST_ENABLE_BT in
			// onActivityResult resumes the flow.
			if (!adapter.isEnabled()) {
				Intent enableBlueToothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBlueToothIntent, REQUEST_ENABLE_BT);
				break;
			}
			
			LogWriter.logWithLevel(getClass().getSimpleName(), deviceType.toString() + "was selected", LogLevel.Info);
			// finish() only schedules closing, so EmvActivity can still be started below from this
			// activity.
			setResult(Activity.RESULT_OK, new Intent(this, EmvActivity.class));
			finish();
			intent = new Intent(this, EmvActivity.class);
			intent.putExtra("TransactionData", transaction);
			// EmvActivity reads its Client_* settings from the extras again.
			for (java.util.Map.Entry<String, String> param : TransactionSettings.clientParams.entrySet()) intent.putExtra(param.getKey(), param.getValue());
			startActivity(intent);
			break;
			
		case BULLET:
			LogWriter.logWithLevel(getClass().getSimpleName(), deviceType.toString() + "was selected", LogLevel.Info);
			BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
			if (!bluetooth.isEnabled()) {
				intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, REQUEST_ENABLE_BT);
				break;
			}
			
			// A stored address connects straight away; otherwise DeviceListActivity lets the user
			// pick one and returns it as "Client_MacAddress".
			String macAddress = SettingsFile.getString("Client_MacAddress", this);
			if ((macAddress != null) && (macAddress.length() > 1)) {
				intent = new Intent(this, SyviViaBluetoothActivity.class);
				startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
			} else {
				intent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(intent, REQUEST_SELECT_DEVICE);
			}
			
			break;
			
		case UDYNAMO:
			LogWriter.logWithLevel(getClass().getSimpleName(), deviceType.toString() + "was selected", LogLevel.Info);
			intent = new Intent(this, SyviViaAudioActivity.class);
			// The audio reader's result code is passed straight back by onActivityResult.
			startActivityForResult(intent, REQUEST_ENABLE_UDYNAMO_AUDIO);
			break;
			
		case SHUTTLE:
			LogWriter.logWithLevel(getClass().getSimpleName(), deviceType.toString() + "was selected", LogLevel.Info);
			intent = new Intent(this, ShuttleActivity.class);
			startActivityForResult(intent, REQUEST_ENABLE_SHUTTLE_PROMPT_FOR_CARD);	
			break;
			
		// NONE and any type without its own case end here.
		default:
			LogWriter.logWithLevel(getClass().getSimpleName(), "No device was selected", LogLevel.Info);
			finishWithMessage("No device selected");
			break;
		}
	}

	private void finishWithMessage(final String message) {
		// Record the message, then close this activity as cancelled
		TransactionSettings.responseHistory.parseResponse(message);

		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
