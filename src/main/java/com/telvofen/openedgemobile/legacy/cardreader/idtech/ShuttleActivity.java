/*
 * Runs one card swipe on a headset-jack card reader and hands the outcome back to the calling
 * activity. Reader callbacks set currentState and statusMessage, then post updateStatusRunnable,
 * which rebuilds the status dialog only when the state differs from the one on screen. onCardData
 * copies the bytes and posts finalizeCardRead. That method parses the record and stores it in
 * TransactionSettings, then either starts the gateway activity or finishes with the parsed fields.
 * closeReader releases the reader and resets both states. initDevice builds a new reader on a
 * background thread, loads its XML config and starts it.
 */
package com.telvofen.openedgemobile.legacy.cardreader.idtech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.magreader.core.SdkLog;
import com.magreader.core.SdkReader;
import com.magreader.core.ConfigFiles;
import com.magreader.core.ConfigResolver;
import com.magreader.settings.ConfigSettings;
import com.magreader.settings.SdkSettings;
import com.magreader.settings.commands.ReaderCardMessage;
import com.magreader.settings.commands.ReaderModeMessage;
import com.syvivia.mobile.android.scra.SyviViaTLVParser;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayMessages;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.xweb.directtogateway.DirectToGatewayActivity;
import com.telvofen.openedgemobile.util.ServerMode;

import unimag.sdk.config.ReaderConfig;
import unimag.sdk.reader.CardReaderListener;
import unimag.sdk.reader.ShuttleReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class ShuttleActivity extends Activity implements CardReaderListener {

	/**
	 * Static and set in onCreate. copyConfigFile and the initDevice thread read these paths, so
	 * onCreate must set them before calling either.
	 */
	private static String configDir = "";
	private static String configFilePath = "";
	/**
	 * A private copy of the last swipe, made in onCardData and read by finalizeCardRead. onTimeout
	 * sets it back to null.
	 */
	private byte[] cardData = null;
	Dialog progressDialog = null;
	private String statusMessage = "Please connect your Shuttle device now.";
	/**
	 * The pair drives dialog refreshes. showStatusDialog draws only when currentState differs from
	 * displayedState and then records it. closeReader puts both back to NONE, so the next real
	 * state always redraws.
	 */
	private CardReaderState displayedState = CardReaderState.NONE;
	private CardReaderState currentState = CardReaderState.NONE;
	/**
	 * Created with the activity, so its runnables run on the main thread, where the dialog is
	 * touched.
	 */
	private Handler handler = new Handler();
	ShuttleReader shuttleReader = null;
	/**
	 * Stops initDevice from building a second reader. It is cleared by onCreate and by closeReader
	 * once the reader is released.
	 */
	private boolean initialized = false;

	/**
	 * Posted right after updateStatusRunnable in onCardData, so the "Validating card read." dialog
	 * is queued before parsing starts.
	 */
	private Runnable finalizeRunnable = new Runnable() {
		@Override
		public final void run() {
			finalizeCardRead(ShuttleActivity.this);
		}
	};

	/**
	 * Builds a non-cancelable alert with the given text as title, statusMessage as body and a
	 * Cancel button. It stores the alert in progressDialog and records the shown state.
	 */
	static void showStatusDialog(final ShuttleActivity activity, String message) {

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Started", LogLevel.Progress);

		// In the five listed server modes, the title gets the mode's text appended in parentheses.
		// Other modes keep the plain title.
		if (TransactionSettings.getMode().equals(ServerMode.DEV) || TransactionSettings.getMode().equals(ServerMode.TEST)
				|| TransactionSettings.getMode().equals(ServerMode.CERT) || TransactionSettings.getMode().equals(ServerMode.G2)
				|| TransactionSettings.getMode().equals(ServerMode.QA)) {
			message = message + " - (" + TransactionSettings.getMode().toString() + ")";
		}

		// Returns without touching any open dialog when the state has already been shown. Repeated
		// posts for one state therefore never stack alerts.
		if (activity.currentState == activity.displayedState)
			return;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(message);
		alertDialogBuilder.setMessage(activity.statusMessage);
		alertDialogBuilder.setCancelable(false);
		// Cancel stops the swipe, dismisses this alert and ends the activity with RESULT_CANCELED
		// through cancelAndClose.
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (activity.shuttleReader != null)
					activity.shuttleReader.stopSwipeCard();
				activity.progressDialog.dismiss();
				activity.cancelAndClose("Action Cancelled.");
			}

		});

		activity.progressDialog = alertDialogBuilder.create();
		activity.progressDialog.setCanceledOnTouchOutside(false);
		activity.progressDialog.show();
		activity.displayedState = activity.currentState;

	}

	/**
	 * Hides, dismisses and clears the field, so later updates start from no dialog.
	 */
	private Runnable dismissDialogRunnable = new Runnable() {
		@Override
		public final void run() {
			if (progressDialog != null) {
				progressDialog.hide();
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	private Runnable updateStatusRunnable = new Runnable() {
		@Override
		public final void run() {
			// Example: onConnected sets CONNECTED while DISCONNECTED is shown. The old alert is
			// dismissed and a new one is built with "Please swipe card." A later SWIPE_CARD_PROMPT
			// redraws again even though the text is unchanged.
			if (displayedState != currentState) {
				if (progressDialog != null) {
					progressDialog.hide();
					progressDialog.dismiss();
					progressDialog = null;
				}
				showStatusDialog(ShuttleActivity.this, "IDTECH Shuttle");
			}
		}
	};

	/**
	 * Releases the reader first, then records the message in the response history and finishes
	 * with RESULT_CANCELED and an empty intent.
	 */
	final void cancelAndClose(String errorMessage) {

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "cancelAndClose", LogLevel.Progress);
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "message: " + errorMessage, LogLevel.Progress);

		closeReader();

		TransactionSettings.responseHistory.parseResponse(errorMessage);
		setResult(Activity.RESULT_CANCELED, new Intent());
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "cancelAndClose finishing now", LogLevel.Progress);
		finish();
	}

	/**
	 * Turns the stored swipe bytes into a parsed record. The trimmed record goes into
	 * requestParams before the reader is closed, and then the data is checked before deciding how
	 * to finish.
	 */
	static void finalizeCardRead(ShuttleActivity activity) {
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "finalizing", LogLevel.Progress);
		// The bytes become an upper-case hex string, in the US locale so the case mapping does not
		// depend on the device language.
		MagTrackParser info = new MagTrackParser(SyviViaTLVParser.getHexString(activity.cardData, 0).toUpperCase(Locale.US));
		String directEncryptedValue = info.hidRecord.trim();
		TransactionSettings.requestParams.put("DeviceEncryptedData", directEncryptedValue);

		activity.closeReader();

		// Strips the marker text, every "00" pair and every pipe, then trims. Example:
		// "SECUREMAG-HID|00||" becomes "|00||", then "|||", then "". The length is 0, so the read
		// is rejected. A "00" inside the data is removed too, so "A001" counts as "A1".
		String stripData = directEncryptedValue.replace("SECUREMAG-HID", "");
		stripData = stripData.replace("00", "");
		stripData = stripData.replace("|", "");
		stripData = stripData.trim();

		// Fewer than 10 characters left after stripping counts as a bad read. It is recorded as
		// "Incorrect card read" and returned as RESULT_CANCELED.
		if (stripData.length() < 10 || info.hidRecord.equals("SECUREMAG-HID|00||")) {

			LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Shuttle returning request", LogLevel.Progress);
			TransactionSettings.responseHistory.parseResponse("Incorrect card read");
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		} else {

			// In auto-process mode, the flag is reset and a gateway request is built from
			// requestParams, which now hold DeviceEncryptedData. The gateway activity's result
			// later arrives in onActivityResult.
			if (TransactionSettings.isAutoProcess()) {

				LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Shuttle start DTG", LogLevel.Progress);

				TransactionSettings.resetAutoProcess();
				TransactionSettings.setRequestXml(GatewayMessages.buildGatewayRequest(TransactionSettings.requestParams));
				LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), TransactionSettings.getRequestXml(), LogLevel.Info);

				// Request code 1. onActivityResult does not check it and simply mirrors the result
				// code.
				Intent postData = new Intent(activity, DirectToGatewayActivity.class);
				activity.startActivityForResult(postData, 1);
			} else {

				LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Shuttle returning request", LogLevel.Progress);

				// Without auto-processing, the parsed fields are recorded under "Success." and the
				// activity finishes with RESULT_OK.
				HashMap<String, String> responseValues = new HashMap<String, String>();
				// Returns the untrimmed hidRecord, while requestParams got the trimmed value.
				responseValues.put("DeviceEncryptedData", info.hidRecord);
				responseValues.put("MaskedAcctNum", info.maskedAcctNum);
				responseValues.put("ExpDate", info.expDate);
				responseValues.put("CardBrand", info.cardBrand);
				responseValues.put("CardholderName", info.cardHolderName);

				TransactionSettings.responseHistory.addValues("Success.", responseValues);
				activity.setResult(Activity.RESULT_OK, new Intent());
				activity.finish();
			}
		}
	}

	/**
	 * Can be called repeatedly. Once shuttleReader is null, a later call only re-posts the
	 * dismissal and resets the states. A released reader lets initDevice create a new one.
	 */
	private void closeReader() {
		// Posted rather than run directly, so the dialog is always removed on the handler's
		// thread.
		handler.post(dismissDialogRunnable);

		if (shuttleReader != null) {

			LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "shuttleReader != null", LogLevel.Progress);

			// Stops the swipe, detaches the SDK listener and releases the reader, in that order.
			// initialized is cleared so initDevice can build a fresh reader.
			shuttleReader.stopSwipeCard();
			shuttleReader.sdkReader.unregisterListener();
			shuttleReader.release();
			shuttleReader = null;
			initialized = false;
		}

		// Resetting both states means a following DISCONNECTED, as set in onResume, differs from
		// the shown state and brings the prompt back.
		currentState = CardReaderState.NONE;
		displayedState = CardReaderState.NONE;
	}

	/**
	 * Does the reader setup on a new thread and returns at once. The state changes the reader
	 * reports later arrive through the CardReaderListener callbacks below.
	 */
	private void initDevice() {

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Initializing Device", LogLevel.Progress);

		final ShuttleActivity activity = this;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the first run after onCreate, or after closeReader released the reader,
				// creates a reader. Later calls return at once.
				if (initialized)
					return;
				initialized = true;

				// Close current reader if needed
				if (shuttleReader != null) {
					// Releases any leftover reader before a new one replaces it.
					shuttleReader.sdkReader.unregisterListener();
					shuttleReader.release();
					shuttleReader = null;
				}

				// Initialize new reader
				shuttleReader = new ShuttleReader(activity, activity, ShuttleReader.ReaderType.SHUTTLE);

				// Register the headset broadcast listener
				SdkReader sdk = shuttleReader.sdkReader;
				// Registers for headset plug, media button and audio-becoming-noisy broadcasts on
				// the SDK's context. The flag keeps one SdkReader from registering twice.
				if (!sdk.listenerRegistered) {
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.intent.action.HEADSET_PLUG");
					filter.addAction("android.intent.action.MEDIA_BUTTON");
					filter.addAction("android.media.AUDIO_BECOMING_NOISY");
					sdk.context.registerReceiver(sdk.headsetReceiver, filter);
					sdk.setListenerActive(true);
					sdk.listenerRegistered = true;
					SdkLog.info("SDK", "registered broadcast listener");
				}

				// Register the new configuration filepath and update it
				if (shuttleReader != null) {

					LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Registering Listener", LogLevel.Progress);

					// Points the reader at the file that copyConfigFile places under external
					// storage.
					shuttleReader.configSettings.configPath = configFilePath;

					ShuttleReader currentReader = shuttleReader;
					ConfigSettings settings = currentReader.configSettings;
					String configPath = settings.configPath;
					boolean configLoaded = true;
					// Tries the configured path first. If that file is missing or fails to load,
					// it falls back to IDT_uniMagCfg.xml on the SD card or in the app directory.
					// If the fallback is missing or fails too, it uses updateConfig when auto
					// update is enabled, and otherwise configLoaded ends false. Example: the first
					// load fails, the fallback exists but fails, and auto update is off, so
					// configLoaded is false.
					if (!ConfigFiles.exists(configPath) || !settings.loadConfig(ConfigResolver.resolve(configPath,
							settings.deviceModel, settings.deviceInfo, SdkSettings.mode == 1))) {
						// Fall back to the default config file location
						String fallbackPath;
						if (ConfigFiles.isSdCardAvailable()) {
							fallbackPath = ConfigFiles.getSdCardPath() + File.separator + "IDT_uniMagCfg.xml";
						} else {
							fallbackPath = ConfigFiles.getAppDirectory(settings.context) + File.separator + "IDT_uniMagCfg.xml";
						}

						if (ConfigFiles.exists(fallbackPath)) {
							configPath = fallbackPath;
							if (!settings.loadConfig(ConfigResolver.resolve(configPath, settings.deviceModel,
									settings.deviceInfo, SdkSettings.mode == 1))) {
								if (settings.autoUpdate.isEnabled(1)) {
									configLoaded = settings.updateConfig();
								} else {
									configLoaded = false;
								}
							}
						} else if (settings.autoUpdate.isEnabled(1)) {
							configLoaded = settings.updateConfig();
						} else {
							settings.autoUpdate.notifyError("The XML file does not exist and the auto update disabled.");
							configLoaded = false;
						}
					}

					if (configLoaded) {
						ReaderConfig readerConfig = currentReader.configSettings.readerConfig;
						SdkReader reader = currentReader.sdkReader;
						String ver = currentReader.configSettings.version;
						// A running SDK task blocks the change. The warning is logged and the
						// reader keeps its previous settings.
						if (reader.currentTask != null) {
							SdkLog.warn("SDK", "setting config: config not set, SDK busy running task");
						} else {
							reader.config = readerConfig.getSettings();
							reader.commandHandler.setConfig(reader.config);
							reader.configVersion = ver;
						}
					}

					// If start() has not already been called start the uniMag
					// reader
					if (shuttleReader != null && !shuttleReader.started) {
						shuttleReader.start();
					}
				}
			}
		}).start();
	}

	/**
	 * Copies the bundled asset to configFilePath only when external storage is mounted and the
	 * file is absent, so an existing file is never overwritten.
	 */
	private void copyConfigFile() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && (!new File(configFilePath).exists())) {
			try {
				InputStream configFileSource = getAssets().open("IDT_uniMagCfg.xml");
				File destinationDirectory = new File(configDir);
				if (!destinationDirectory.exists()) {
					// mkdir creates only the last directory level.
					destinationDirectory.mkdir();
				}

				File destinationFile = new File(configDir, "IDT_uniMagCfg.xml");
				if (!destinationFile.exists()) {
					// Streams the asset in chunks of up to 80000 bytes until read returns zero or
					// less.
					byte[] data = new byte[80000];
					DataOutputStream output = new DataOutputStream(new FileOutputStream(destinationFile.getAbsolutePath()));
					int len;
					while ((len = configFileSource.read(data)) > 0) {
						output.write(data, 0, len);
					}
					configFileSource.close();
					output.close();
				}
			} catch (IOException e) {
				LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Failed to create Local Shuttle Config File", LogLevel.Error);
			}
		} else {
			// The warning covers both skip reasons, an existing file and unusable storage.
			LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "IDT_uniCfg.xml already exists, or External storage is not accessible or is read only.",
					LogLevel.Warning);
		}
	}

	/**
	 * Receives the gateway activity's result. It releases the reader and passes RESULT_CANCELED
	 * through, while any other result code becomes RESULT_OK.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Received Results", LogLevel.Progress);
		LogWriter.logInfo(ShuttleActivity.class.getSimpleName(), "requestCode: " + requestCode);
		LogWriter.logInfo(ShuttleActivity.class.getSimpleName(), "resultCode: " + resultCode);

		closeReader();
		if (resultCode == Activity.RESULT_CANCELED) {
			LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "result cancelled", LogLevel.Progress);
			setResult(Activity.RESULT_CANCELED, new Intent());
		} else {
			LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "result ok", LogLevel.Progress);
			setResult(Activity.RESULT_OK, new Intent());
		}
		finish();
	}

	/**
	 * The default onBackPressed already finishes the activity. This method then adds the cancel
	 * message and the RESULT_CANCELED result.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		TransactionSettings.responseHistory.parseResponse("Action was cancelled.");
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Started", LogLevel.Progress);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initialized = false;

		statusMessage = "Please connect your IDTECH Shuttle now.";
		// The update runs after onCreate returns. By then currentState is DISCONNECTED, so the
		// connect prompt is shown.
		this.handler.post(this.updateStatusRunnable);

		// Sets the paths before copyConfigFile and initDevice, which both read them.
		configDir = Environment.getExternalStorageDirectory().getPath() + "/EdgeLinkMobile/";
		configFilePath = configDir + "IDT_uniMagCfg.xml";

		copyConfigFile();
		currentState = CardReaderState.DISCONNECTED;

		// Initialize the reader if necessary
		if (shuttleReader == null) {
			// A new instance starts with a null reader, so this branch builds the reader.
			initDevice();
		} else if (!shuttleReader.started) {
			shuttleReader.start();
		}

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Finished", LogLevel.Debug);
	}
	
	@Override
	protected void onDestroy() {

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Started", LogLevel.Debug);

		closeReader();
		super.onDestroy();

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Finished", LogLevel.Debug);
	}

	/**
	 * Back, Home and Search return false without calling super, so the default key handling for
	 * them is skipped. The two key methods below follow the same rule.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode) {
			return false;
		} else {
			return super.onKeyDown(keyCode, msg);
		}
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent msg) {
		if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode) {
			return false;
		} else {
			return super.onKeyMultiple(keyCode, repeatCount, msg);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode) {
			return false;
		} else {
			return super.onKeyUp(keyCode, msg);
		}
	}

	@Override
	protected void onPause() {

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Started", LogLevel.Debug);

		if (shuttleReader != null) {
			LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "shuttleReader is not null", LogLevel.Debug);
			closeReader();
		}

		// Posted even when no reader was present, so a dialog left from an earlier state is still
		// removed.
		handler.post(dismissDialogRunnable);

		super.onPause();

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Finished", LogLevel.Debug);
	}

	/**
	 * After onPause released the reader, shows the connect prompt again and calls initDevice,
	 * which creates a new reader.
	 */
	@Override
	protected void onResume() {

		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Started", LogLevel.Debug);

		if (shuttleReader == null) {

			LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "shuttleReader is null.", LogLevel.Debug);

			initDevice();
			// closeReader left displayedState at NONE, so DISCONNECTED counts as new and the
			// connect prompt reappears.
			currentState = CardReaderState.DISCONNECTED;
			statusMessage = "Please connect your IDTECH Shuttle now.";
			this.handler.post(this.updateStatusRunnable);
		}

		super.onResume();
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Finished", LogLevel.Debug);
	}

	@Override
	public void onPoweringUp() {
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Message Received", LogLevel.Progress);

		currentState = CardReaderState.CONNECTING;
		statusMessage = "Powering up Shuttle...";
		this.handler.post(this.updateStatusRunnable);
	}

	/**
	 * Ends the activity as cancelled, with the SDK message appended to the recorded text.
	 */
	@Override
	public void onDeviceError(String message) {
		
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Message Received", LogLevel.Progress);

		currentState = CardReaderState.NONE;
		cancelAndClose("Device error message: " + message);
	}

	@Override
	public void onCardData(byte[] data) {
		
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Message Received", LogLevel.Progress);
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Card data length: " + data.length, LogLevel.Progress);

		// data must be non-null. The bytes are copied, so the stored swipe is separate from the
		// caller's array.
		cardData = new byte[data.length];
		System.arraycopy(data, 0, cardData, 0, data.length);

		currentState = CardReaderState.RECEIVING_CARD_DATA;
		statusMessage = "Validating card read.";
		handler.post(this.updateStatusRunnable);
		// Queued after the status update, so the validating dialog appears before finalizeCardRead
		// parses and finishes.
		handler.post(finalizeRunnable);

	}

	/**
	 * Accepts codes 0 to 4 inclusive. For example, 4 gives true and 5 gives false.
	 */
	@Override
	public boolean isValidCode(int code) {
		switch (code) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onConnected() {
		
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Message Received", LogLevel.Progress);

		currentState = CardReaderState.CONNECTED;
		
		if (shuttleReader != null) {
			ShuttleReader reader = shuttleReader;
			// Continues only on SUCCESS from the four checks. The UNIJACK type gets a card
			// message, and other types get a mode message and an enabled device link.
			ShuttleReader.ResultCode result = reader.checkStatus(ShuttleReader.ResultCode.NO_READER, ShuttleReader.ResultCode.SDK_BUSY, ShuttleReader.ResultCode.NO_CONFIG, ShuttleReader.ResultCode.NOT_CONNECTED);
			if (result == ShuttleReader.ResultCode.SUCCESS) {
				if (reader.readerType == ShuttleReader.ReaderType.UNIJACK) {
					reader.sdkReader.sendCommand(new ReaderCardMessage(reader.deviceAddress));
				} else {
					reader.sdkReader.sendCommand(new ReaderModeMessage(reader.deviceAddress, reader.readerMode));
					reader.deviceLink.enable();
				}
			}
		}

		// The swipe prompt is posted even when the status check fails.
		statusMessage = "Please swipe card.";
		this.handler.post(this.updateStatusRunnable);
	}

	@Override
	public void onDisconnected() {
		
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Message Received", LogLevel.Progress);
		
		currentState = CardReaderState.DISCONNECTED;
		statusMessage = "Please connect your Shuttle device now.";
		this.handler.post(this.updateStatusRunnable);
	}

	@Override
	public void onTimeout() {
		
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Timed Out Message Received", LogLevel.Progress);

		currentState = CardReaderState.TIMED_OUT;
		statusMessage = "Swiper Connection Timed Out. Please Try Again.";
		this.handler.post(this.updateStatusRunnable);
		// Clears the stored swipe after posting the timeout prompt, so no earlier card data
		// remains.
		cardData = null;
	}

	/**
	 * Sets the same prompt text as onConnected, but the change to SWIPE_CARD_PROMPT still redraws
	 * the dialog.
	 */
	@Override
	public void onSwipePrompt() {
		
		LogWriter.logWithLevel(ShuttleActivity.class.getSimpleName(), "Message Received", LogLevel.Progress);

		currentState = CardReaderState.SWIPE_CARD_PROMPT;
		statusMessage = "Please swipe card.";
		this.handler.post(this.updateStatusRunnable);
	}

}
