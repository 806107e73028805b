/*
 * Runs one card swipe on an audio-jack reader. startSession saves the music volume, builds a
 * reader bound to the handler, registers the plug and noisy-audio receivers, opens the device and
 * shows a swipe dialog. Reader events arrive as Handler messages in MessageCallback, which first
 * checks the microphone and plug flags that HeadSetBroadCastReceiver sets. On a connect it
 * configures the reader for the phone model, on a failed connect or a disconnect it shows a retry
 * dialog, and on card data it either returns the parsed fields or builds a gateway request and
 * launches DirectToGatewayActivity. shutDownDevice is the shared teardown that the cancel, close
 * and retry paths run before finishing or restarting, and TransactionSettings holds the shared
 * mode, auto-process flag, request parameters and response history.
 */
package com.telvofen.openedgemobile.legacy.cardreader.syvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.syvivia.mobile.android.scra.MTSCRAException;
import com.syvivia.mobile.android.scra.SyviViaSCRA;
import com.telvofen.openedgemobile.legacy.cardreader.ReaderInfo;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.GatewayMessages;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.xweb.directtogateway.DirectToGatewayActivity;
import com.telvofen.openedgemobile.util.ServerMode;

import java.util.HashMap;
import java.util.Locale;

/**
 * Drives one card swipe through a SyviVia audio reader. It finishes with RESULT_OK after card data
 * is handed back or the gateway step succeeds, and with RESULT_CANCELED otherwise. Every exit path
 * calls shutDownDevice first, so the stream volume is restored and the receivers are
 * unregistered.
 */
public class SyviViaAudioActivity extends Activity {
	/**
	 * Created once with the activity, so startSession and onResume register these same instances
	 * and shutDownDevice unregisters them.
	 */
	private final HeadSetBroadCastReceiver headsetReceiver = new HeadSetBroadCastReceiver();
	private final NoisyAudioStreamReceiver noisyReceiver = new NoisyAudioStreamReceiver();
	/**
	 * Replaced by a new instance on each startSession, including every retry. The receivers and
	 * MessageCallback reach it through this field, so they use whichever instance is current.
	 */
	private SyviViaSCRA reader;
	/**
	 * Every reader event reaches MessageCallback through this handler. With no looper given, the
	 * handler binds to the thread that constructs the activity.
	 */
	private Handler handler = new Handler(new MessageCallback());

	/**
	 * Built by the first failure and then reused, so every later failure shows the same
	 * Retry/Cancel dialog. onDestroy dismisses it.
	 */
	private AlertDialog alertDialog = null;
	private AudioManager audioManager;
	private ProgressDialog progressDialog;
	/**
	 * Music stream volume saved by startSession before it is raised to maximum on connect.
	 * shutDownDevice writes it back.
	 */
	private int originalVolume;

	/**
	 * While this is null, a disconnect message shows the retry dialog. A non-null value makes a
	 * disconnect finish through closeActivity with RESULT_OK instead.
	 */
	private String failureReason = null;
	/**
	 * Counts connect messages that configured the reader. Counts 0 to 3 are accepted, so the fifth
	 * connect message sees 4 and gets the retry dialog. Retry does not reset it.
	 */
	private int connectCount = 0;
	/**
	 * Counts Retry presses. Presses one to four restart the session, and the fifth press, seeing
	 * 4, gives up.
	 */
	private int retryCount = 0;
	/**
	 * Set to true only by a plug event with state 1 and never cleared here, so an unplug leaves it
	 * true. While it is false, every reader message gets the retry dialog instead of being
	 * processed.
	 */
	private Boolean pluggedIn = false;
	/**
	 * Set by each plug event with state 1: false when the plugged device has no microphone, which
	 * ends every later message with a cancel until a device with one is plugged in.
	 */
	private Boolean hasMicrophone = true;

	/**
	 * Retry handler shared by every failure dialog built in MessageCallback.
	 */
	private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, final int which) {
			// Example: retryCount starts at 0, so presses one to four raise it to 1 through 4 and
			// restart. The fifth press sees 4, records the failure and finishes with
			// RESULT_CANCELED.
			if (retryCount > 3) {
				shutDownDevice();
				LogWriter.logWithLevel("SyviViaAudioActivity",
						"cancel('') done", LogLevel.Progress);
				// The failure text goes into the shared response history, so the reason the
				// activity ended is kept there.
				TransactionSettings.responseHistory
						.parseResponse("Could not connect.");
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
			} else {
				retryCount++;
				// The retry dialog is shown only after shutDownDevice has unregistered the
				// receivers. startSession can therefore register them again and build a fresh
				// reader.
				startSession();
			}

		}
	};

	/**
	 * Cancel handler for both the swipe progress dialog and the failure dialog.
	 */
	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, final int which) {
			cancel();
		}
	};

	/**
	 * The order matters. The volume is saved before any connect message raises it, and the reader
	 * exists before the receivers that dereference it are registered.
	 */
	private void startSession() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saved on every session, so after a retry it holds the volume that shutDownDevice has
		// just restored.
		originalVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		/*
		 * Initialize SyviVia SDK.
		 */
		reader = new SyviViaSCRA(handler);
		reader.clearBuffers();

		registerReceiver(headsetReceiver, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));

		registerReceiver(noisyReceiver, new IntentFilter(
				AudioManager.ACTION_AUDIO_BECOMING_NOISY));

		/*
		 * Check for connected audio device.
		 */
		reader.openDevice();

		String modeTitle = new String();
		// In DEV and TEST modes the mode's string form is added to the dialog title, for example
		// "Connected - (TEST)". Other modes show plain "Connected".
		if (TransactionSettings.getMode().equals(ServerMode.DEV)
				|| TransactionSettings.getMode().equals(ServerMode.TEST)) {
			modeTitle = String.format(" - (%s)", TransactionSettings.getMode());
		}

		// A new dialog is built for each session. On a retry, the earlier one was already
		// dismissed by shutDownDevice.
		progressDialog = new ProgressDialog(this);

		progressDialog.setTitle("Connected" + modeTitle);
		progressDialog.setMessage("Please swipe card...");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
				cancelListener);
		// Touches outside do not dismiss it, so Cancel is the dialog's own way out.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

	}

	/**
	 * Can run several times for one session, for example after a disconnect and then again from
	 * onDestroy. The inner catch absorbs receivers that are no longer registered, and the outer
	 * catch logs any other failure instead of throwing.
	 */
	private void shutDownDevice() {
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					originalVolume, 0);

			// unregisterReceiver throws for a receiver that is not registered, and the empty catch
			// swallows it. If the first call throws, the second is skipped.
			try {
				unregisterReceiver(headsetReceiver);
				unregisterReceiver(noisyReceiver);
			} catch (Exception ex) {
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			reader.clearBuffers();
			if (reader != null) {

				LogWriter.logWithLevel("SyviViaAudioActivity",
						"closeDevice()", LogLevel.Progress);
				reader.closeDevice();
			}
			LogWriter.logWithLevel("SyviViaAudioActivity",
					"shutDownDevice() done", LogLevel.Progress);
		} catch (Exception ex) {
			LogWriter.logWithLevel(getClass().getSimpleName(),
					"error shutDownDevice", LogLevel.Error);
			LogWriter.logWithLevel(getClass().getSimpleName(),
					"ex: " + ex.getMessage(), LogLevel.Error);
		}
	}

	/**
	 * Success exit, reached after card data is stored or on a disconnect while failureReason is
	 * set. The caller gets RESULT_OK with an empty Intent.
	 */
	private void closeActivity() {

		shutDownDevice();
		LogWriter.logWithLevel("SyviViaAudioActivity", "closeActivity()",
				LogLevel.Progress);
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	/**
	 * User-driven exit from either dialog or the back key. The cancel message is recorded before
	 * the activity finishes with RESULT_CANCELED.
	 */
	private void cancel() {
		shutDownDevice();
		LogWriter.logWithLevel("SyviViaAudioActivity", "cancel() done",
				LogLevel.Progress);
		TransactionSettings.responseHistory.parseResponse("Action was cancelled.");
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogWriter.logProgress(getClass().getSimpleName(),
				"SyviVia udynamo onActivityResult");
		LogWriter.logInfo(getClass().getSimpleName(), "requestCode: "
				+ requestCode);
		LogWriter.logInfo(getClass().getSimpleName(), "resultCode: "
				+ resultCode);

		if (resultCode == Activity.RESULT_CANCELED) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			shutDownDevice();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// cancel records "Action was cancelled." in the response history and sets
		// RESULT_CANCELED.
		cancel();
	}

	/**
	 * Hide the window title and start a reader session.
	 * 
	 * @param savedInstanceState
	 *            Previous state (not used).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		LogWriter.logWithLevel("SyviViaAudioActivity", "onCreate()",
				LogLevel.Progress);
		super.onCreate(savedInstanceState);
		// Must come before any content is set. The activity only shows dialogs and never sets a
		// content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		startSession();
	}

	@Override
	protected void onDestroy() {

		try {
			LogWriter.logWithLevel(getClass().getSimpleName(), "DTG onDestroy",
					LogLevel.Progress);
			// A session still open here (the activity destroyed during a swipe) is shut down, so
			// the volume is restored, the receivers are unregistered and the reader is closed.
			shutDownDevice();

			// Dismissed here as well because shutDownDevice dismisses only the progress dialog and
			// never touches alertDialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
		} catch (Exception ex) {
			LogWriter.logWithLevel(getClass().getSimpleName(), "onDestroy",
					LogLevel.Error);
			LogWriter.logWithLevel(getClass().getSimpleName(), ex.getMessage()
					.toString(), LogLevel.Error);
		}

		super.onDestroy();
	}

	/**
	 * Called when the app is paused.
	 */
	@Override
	public void onPause() {
		LogWriter.logWithLevel("SyviViaAudioActivity", "onPause()",
				LogLevel.Debug);
		super.onPause();
	}

	/**
	 * Register the headset broadcast receiver and AUDIO_BECOMING_NOISY
	 * broadcast receiver.
	 */
	@Override
	public void onResume() {
		LogWriter.logWithLevel("SyviViaAudioActivity", "onStart()",
				LogLevel.Debug);
		// Runs on every resume, including the first one after onCreate's startSession, so both
		// receivers are registered here in addition to startSession.
		registerReceiver(headsetReceiver, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));

		registerReceiver(noisyReceiver, new IntentFilter(
				AudioManager.ACTION_AUDIO_BECOMING_NOISY));

		super.onResume();
	}

	/**
	 * Called when the activity starts.
	 */
	@Override
	public void onStart() {
		LogWriter.logWithLevel("SyviViaAudioActivity", "onStart()",
				LogLevel.Debug);
		super.onStart();
	}

	/**
	 * Called when the activity stops.
	 */
	@Override
	public void onStop() {
		LogWriter.logWithLevel("SyviViaAudioActivity", "onStop()",
				LogLevel.Debug);
		super.onStop();
	}

	/**
	 * Runs on the handler's thread for each reader message. handleMessage filters on the
	 * microphone and plug flags, and processMessage dispatches on msg.what and, for state changes,
	 * on msg.arg1.
	 */
	private final class MessageCallback implements Handler.Callback {
		/**
		 * Handles messages sent from the SyviVia reader.
		 * 
		 * @param msg
		 *            Message containing commands and data read from the SyviVia
		 *            reader.
		 */
		private Boolean processMessage(Message msg) {
			// Becomes handleMessage's result. It is true for a data start or unknown message with
			// a payload, a processed data change, or a data error.
			Boolean rtnValue = false;
			switch (msg.what) {
			case 1: // device state change
				switch (msg.arg1) {
				case 2: // connecting
					LogWriter.logWithLevel("SyviViaAudioActivity",
							"SyviViaSCRA.DEVICE_STATE_CONNECTING",
							LogLevel.Progress);
					break;
				case 1: // connected
					/*
					 * Configure the reader and set audio volume to maximum.
					 */
					if (pluggedIn == true) {
						// The first four connects are accepted. After the fourth increment, a
						// fifth connect message falls through to the retry dialog.
						if (connectCount < 4) {
							// Check device model and assign the configuration params
							try{
								// Upper-cased with Locale.US, so the matches below do not depend
								// on the phone's language settings.
								String deviceName = Build.MODEL.toUpperCase(Locale.US);
								// A substring match accepts any model string containing these
								// names. The switch below needs the model to match exactly.
								if (deviceName.contains("DROID RAZR") || deviceName.contains("XT910")) {
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=48000,");
								} else {
								// The listed models pick either a 32000 Hz sample-rate setting or
								// the VRECOG audio-source setting.
								switch(deviceName){
								case "DROID PRO" :
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=32000,");
									break;
								case "MB508":
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=32000,");
									break;
								case "DROIDX" :
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=32000,");
									break;
								case "DROID2" :
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=32000,");
									break;
								case "MB525" :
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=32000,");
									break;
								case "GT-I9300":
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
									break;	
								case "SPH-L710":
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
									break;	
								case "SGH-T999":
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
									break;	
								case "SCH-I535":
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
									break;	
								case "SCH-R530":
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
									break;	
								case "SAMSUNG-SGH-I747":
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
									break;
								case "M532":
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
									break;
								case "GT-P3113":
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
									break;
								// Every unlisted model gets the same audio-source setting as the
								// listed Samsung-style models, so only the sample-rate cases
								// differ from the default.
								default:	
									LogWriter.logWithLevel("SyviViaAudioActivity", "Found Setting for :" + deviceName, LogLevel.Info);
									reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
									break;
								}
								}

							}catch(MTSCRAException ex)
							{
								// A configuration failure leaves the volume and connectCount
								// unchanged and reports the message as unhandled.
								LogWriter.logWithLevel("SyviViaAudioActivity", "Exception:" + ex.getMessage(), LogLevel.Error);
								return false;
							}
							// Raised to the stream maximum. shutDownDevice later restores
							// originalVolume.
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
									audioManager
											.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
									0);
							// Counted only after configuration succeeded.
							connectCount++;
						} else {
							// For a fifth or later connect, the session is torn down and the user
							// chooses Retry or Cancel.
							shutDownDevice();
							LogWriter.logWithLevel(
									SyviViaAudioActivity.this.getClass()
											.getSimpleName(), "showDialog()",
									LogLevel.Progress);
							try {
								// The builder runs only once. Later failures show the cached
								// dialog again with the same listeners.
								if (alertDialog == null) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											SyviViaAudioActivity.this);

									builder.setMessage("Could not connect to device.");
									builder.setTitle("SyviVia Audio Device");
									builder.setCancelable(false); // to disable
																	// click
																	// off
																	// event
									builder.setPositiveButton("Retry",
											retryListener);
									builder.setNegativeButton("Cancel",
											cancelListener);

									alertDialog = builder.create();
									alertDialog.setCanceledOnTouchOutside(false);
								}

								alertDialog.show();

							} catch (Exception ex) {
								LogWriter.logWithLevel(SyviViaAudioActivity.this.getClass()
										.getSimpleName(),
										"error showDisconnectNotify",
										LogLevel.Error);
								LogWriter.logWithLevel(SyviViaAudioActivity.this.getClass()
										.getSimpleName(),
										"ex: " + ex.getMessage(),
										LogLevel.Error);
							}
						}
					}
					break;
				case 0: // disconnected
					LogWriter.logWithLevel("SyviViaAudioActivity",
							"SyviViaSCRA.DEVICE_STATE_DISCONNECTED",
							LogLevel.Progress);
					// A disconnect with no failureReason is treated as a lost connection and
					// offers Retry. Otherwise the session ends through the success exit.
					if (failureReason == null) {
						shutDownDevice();
						LogWriter.logWithLevel(
								SyviViaAudioActivity.this.getClass()
										.getSimpleName(), "showDialog()",
								LogLevel.Progress);
						try {
							if (alertDialog == null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SyviViaAudioActivity.this);

								builder.setMessage("Could not connect to device.");
								builder.setTitle("SyviVia Audio Device");
								builder.setCancelable(false); // to disable
																// click off
																// event
								builder.setPositiveButton("Retry",
										retryListener);
								builder.setNegativeButton("Cancel",
										cancelListener);

								alertDialog = builder.create();
								alertDialog.setCanceledOnTouchOutside(false);
							}

							alertDialog.show();

						} catch (Exception ex) {
							LogWriter.logWithLevel(SyviViaAudioActivity.this.getClass().getSimpleName(),
									"error showDisconnectNotify",
									LogLevel.Error);
							LogWriter.logWithLevel(SyviViaAudioActivity.this.getClass().getSimpleName(),
									"ex: " + ex.getMessage(), LogLevel.Error);
						}

					} else {
						closeActivity();
					}

					break;
				default:
					break;
				}
				break;
			case 2: // data start
				LogWriter.logWithLevel("SyviViaAudioActivity",
						"SyviViaSCRA.DEVICE_MESSAGE_DATA_START",
						LogLevel.Progress);
				// A data start counts as handled only when it carries a payload. The card data
				// itself is taken on the data-change message.
				if (msg.obj != null) {
					LogWriter.logWithLevel("SyviViaAudioActivity",
							"Transfer started", LogLevel.Progress);
					rtnValue = true;
				}

				break;
			case 3: // data change
				LogWriter.logWithLevel("SyviViaAudioActivity",
						"SyviViaSCRA.DEVICE_MESSAGE_DATA_CHANGE",
						LogLevel.Progress);
				if (msg.obj != null) {

					msg.obj = null;
					LogWriter.logWithLevel("SyviViaAudioActivity",
							"Transfer ended", LogLevel.Info);
					
					// Parses the card data through the current reader. Its fields feed both the
					// manual path and the gateway path below.
					ReaderInfo readerInfo = new SyviViaCardParser(reader);

					LogWriter.logInfo("SyviViaAudioActivity",
							"getAutoProcess: " + TransactionSettings.isAutoProcess());
					
					// The encrypted track data is added to the request parameters the caller
					// already set (the reader test in SETUP reads it there too).
					TransactionSettings.requestParams.put(
							"DeviceEncryptedData", readerInfo.encryptedData);
					// Manual mode returns the card fields to the caller. Auto-process sends the
					// transaction straight to the gateway.
					if (!TransactionSettings.isAutoProcess()) {

						// Hand the card data back to the caller
						HashMap<String, String> cardData = new HashMap<String, String>();
						cardData.put("DeviceEncryptedData", readerInfo.encryptedData);
						cardData.put("MaskedAcctNum", readerInfo.maskedAcctNum);
						cardData.put("ExpDate", readerInfo.expDate);
						cardData.put("CardBrand", readerInfo.cardBrand);
						
						// cardholderName must not be null. An empty one leaves CardholderName out of the
						// map.
						if (readerInfo.cardholderName.length() > 0) {
							cardData.put("CardholderName", readerInfo.cardholderName);
						}
						
						// The fields are stored under "Success." in the shared response history
						// before the success exit.
						TransactionSettings.responseHistory.addValues("Success.", cardData);
						

						closeActivity();
					} else {
						// The request XML is rebuilt from all of them.
						TransactionSettings.setRequestXml(GatewayMessages
								.buildGatewayRequest(TransactionSettings.requestParams));
						// The reader is released before the gateway activity starts. The final
						// result comes back through onActivityResult with request code 1.
						shutDownDevice();
						startActivityForResult(new Intent(SyviViaAudioActivity.this,
								DirectToGatewayActivity.class), 1);
					}

					rtnValue = true;
				}

				break;
			// A read error is only logged and marked handled. The swipe dialog stays up, so the
			// user can swipe again or cancel.
			case 4: // data error
				LogWriter.logWithLevel("SyviViaAudioActivity",
						"SyviViaSCRA.DEVICE_MESSAGE_DATA_ERROR", LogLevel.Info);
				rtnValue = true;
				break;
			default:
				LogWriter.logWithLevel("SyviViaAudioActivity",
						"SyviViaSCRA None of options", LogLevel.Info);
				if (msg.obj != null) {
					rtnValue = true;
				}
				break;
			}
			return rtnValue;
		}

		@Override
		public final boolean handleMessage(Message msg) {

			LogWriter.logWithLevel("SyviViaAudioActivity",
					"_IsPluggedIn: " + String.valueOf(pluggedIn),
					LogLevel.Info);
			LogWriter.logWithLevel("SyviViaAudioActivity", "_Connected Count: "
					+ connectCount, LogLevel.Info);

			// Dereferences reader on every message. startSession assigns it before openDevice, so
			// it is set before any message it sends.
			LogWriter.logWithLevel("SyviViaAudioActivity", "isDeviceConnected: "
					+ reader.isDeviceConnected(), LogLevel.Info);
			boolean handled = false;
			// After finishing, the message is not processed any further.
			if (hasMicrophone == false) {
				// Example: plugging in a headset without a microphone sets hasMicrophone to false.
				// The next reader message lands here and finishes with RESULT_CANCELED.
				shutDownDevice();
				LogWriter.logWithLevel("SyviViaAudioActivity",
						"cancel('') done", LogLevel.Progress);
				TransactionSettings.responseHistory.parseResponse("Mobile device cannot connect with swiper.");
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
				return handled;
			}

			// Messages that arrive before any plug event with state 1 has been received land here.
			if (pluggedIn == false) {
				shutDownDevice();
				LogWriter.logWithLevel(
						SyviViaAudioActivity.this.getClass().getSimpleName(),
						"showDialog()", LogLevel.Progress);
				try {
					if (alertDialog == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SyviViaAudioActivity.this);

						builder.setMessage("Could not connect to device.");
						builder.setTitle("SyviVia Audio Device");
						builder.setCancelable(false); // to disable click off
														// event
						builder.setPositiveButton("Retry", retryListener);
						builder.setNegativeButton("Cancel", cancelListener);

						alertDialog = builder.create();
						alertDialog.setCanceledOnTouchOutside(false);
					}

					alertDialog.show();

				} catch (Exception ex) {
					LogWriter.logWithLevel(SyviViaAudioActivity.this.getClass().getSimpleName(),
							"error showDisconnectNotify", LogLevel.Error);
					LogWriter.logWithLevel(SyviViaAudioActivity.this.getClass().getSimpleName(),
							"ex: " + ex.getMessage(), LogLevel.Error);
				}
			} else {

				handled = processMessage(msg);
			}
			return handled;
		}
	}

	/**
	 * Tracks whether a headset is plugged in and whether it has a microphone.
	 * When the headset is unplugged, the connected reader is closed.
	 */
	public class HeadSetBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the last plug
			// state at once. That is how pluggedIn becomes true for a reader already in the jack.
			if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0) {
				// Missing extras default to 0, which reads as unplugged with no microphone.
				int headSetState = intent.getIntExtra("state", 0);
				int hasMic = intent.getIntExtra("microphone", 0);
				LogWriter.logWithLevel("SyviViaAudioActivity", "model: "
						+ Build.MODEL.toUpperCase(Locale.US), LogLevel.Info);
				LogWriter.logWithLevel("SyviViaAudioActivity", "headSetState: "
						+ headSetState, LogLevel.Info);
				LogWriter.logWithLevel("SyviViaAudioActivity", "hasMicrophone: "
						+ String.valueOf(hasMicrophone), LogLevel.Info);

				// An unplug reports no microphone as well, so only a plug decides it.
				if (headSetState == 1) {
					hasMicrophone = hasMic != 0;
				}

				// An unplug closes the reader only when it reports device type 1 and a live
				// connection, and pluggedIn stays true.
				if (headSetState == 1) {
					/*
					 * Device appears to be plugged in.
					 */
					pluggedIn = true;
				} else if (reader.getDeviceType() == 1
						&& reader.isDeviceConnected()) {
					reader.closeDevice();
				}
			}
		}
	}

	/**
	 * Closes the connected reader when the audio stream becomes noisy.
	 */
	public class NoisyAudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The noisy broadcast fires when audio output is about to move to the speaker, such as
			// when the jack is pulled. The reader is then closed under the same type and
			// connection check as an unplug.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent
					.getAction())
					&& reader.getDeviceType() == 1
					&& reader.isDeviceConnected()) {
				reader.closeDevice();
			}
		}
	}
}
