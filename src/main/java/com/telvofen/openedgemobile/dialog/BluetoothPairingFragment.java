/*
 * Shows a progress dialog while a Bluetooth card reader connects, then prompts for a card and
 * turns reader events into alert dialogs. onCreate starts the connection to the address passed in
 * the arguments. ReaderManager reports back through the CardCheckListener methods, and
 * onConnectionChanged starts the card check once the reader connects. Reader callbacks can arrive
 * while the fragment is stopped, so visible and pendingAction hold the error until onResume can
 * show it. A broadcast receiver, built in onActivityCreated and active only between onResume and
 * onPause, replaces the progress dialog with an alert when Bluetooth turns off.
 */
package com.telvofen.openedgemobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.SetupActivity;

/**
 * A dialog Fragment that shows progress while connecting to the Bluetooth card reader
 * and reports connection and card read errors.
 */
public final class BluetoothPairingFragment extends DialogFragment implements DialogInterface.OnClickListener, ReaderManager.CardCheckListener
{
	/**
	 * Dialog to show once the fragment is visible again.
	 */
	public static final class PendingAction
	{
		/**
		 * Values for pendingAction: the dialog onResume shows the next time the fragment becomes
		 * visible. STATE_NONE means show nothing.
		 */
		public static final int STATE_NONE = 1;
		public static final int STATE_BT_FAILED = 2;
		public static final int STATE_TIMED_OUT = 3;
		
		private static final int[] STATES = {
			STATE_NONE,
			STATE_BT_FAILED,
			STATE_TIMED_OUT
		};
		
		protected PendingAction() {
			// do nothing
		}
	}
	
	/**
	 * Whole seconds between onCreate and an onError call.
	 */
	long elapsedSeconds;
	
	/**
	 * Taken from System.nanoTime() in onCreate, so it is only meaningful next to another nanoTime
	 * reading.
	 */
	long startTime;
	
	/**
	 * Parsed with Integer.parseInt in onError, so it must hold a decimal integer.
	 */
	String timeoutSeconds;
	
	private Activity activity;
	
	private ConfirmDialog alertDialog;

	private ProgressDialog progressDialog;

	IntentFilter stateFilter;

	/**
	 * ready mirrors the reader connection reported by onConnectionChanged. cancelled is set once
	 * Cancel is pressed and then suppresses the retry dialog. visible is false between onStop and
	 * onResume.
	 */
	private boolean cancelled, ready, visible;
	
	private ReaderManager connector;
	
	private String macAddress;
	
	/**
	 * Holds one of the PendingAction states and is reset to STATE_NONE at the end of every
	 * onResume.
	 */
	private int pendingAction;
	
	private BroadcastReceiver stateReceiver;
	
	/**
	 * visible starts true, so callbacks that arrive before the first onStop show their dialogs at
	 * once.
	 */
	public BluetoothPairingFragment()
	{
		this.visible = true;
		this.pendingAction = PendingAction.STATE_NONE;
		this.stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		this.timeoutSeconds = "1";
	}
	
	private void disconnect() {
		// A disconnect is only sent after onConnectionChanged has reported a connection.
		if (this.ready) {
			ReaderManager.connectOrDisconnect(false, null);
		}
	}
	
	/**
	 * Replaces the progress dialog with a non-cancelable alert whose OK button disconnects the
	 * reader. Only the card read timeout message gets its own title.
	 */
	private void showErrorDialog(int messageId)
	{
		this.progressDialog.dismiss();
		
		final ConfirmDialog.Builder builder = new ConfirmDialog.Builder()
			.setMessageId(messageId)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					BluetoothPairingFragment.this.disconnect();
				}
			});
		
		if (messageId == R.string.card_read_timeout) {
			builder.setTitleId(R.string.card_reader_timeout_title);
		}
		
		this.alertDialog = builder.build();
		
		this.alertDialog.setCancelable(false);
		this.alertDialog.show(this.activity.getFragmentManager(), "AlertDialogFragment");
	}
	
	/**
	 * Retry casts the host activity to SetupActivity and calls testWalkerConnection, so this path
	 * needs a SetupActivity host. The negative button dismisses this fragment.
	 */
	private void showRetryDialog() {
		if (this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		
		final int resTitle = R.string.bt_not_found_title;
		final int resMessage = R.string.walker_device_bt_off;
		
		final ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
		builder.setPositiveButton(R.string.retry,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final SetupActivity act = (SetupActivity)BluetoothPairingFragment.this.activity;
					act.testWalkerConnection();
				}
		})
		.setNegativeButton(R.string.button_ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					BluetoothPairingFragment.this.dismiss();
				}
		})
		.build();
		
		this.alertDialog = builder.setTitleId(resTitle)
			.setMessageId(resMessage).build();
		
		this.alertDialog.setCancelable(false);
		this.alertDialog.show(this.activity.getFragmentManager(), "AlertDialogFragment");
	}

	/*
	 * (non-Javadoc)
	 * @see com.telvofen.openedgemobile.dialog.ReaderManager.CardCheckListener#onWaitingForCard()
	 */
	@Override
	public void onWaitingForCard()
	{
		// getDialog returns null when no dialog currently exists, so the text update is skipped in
		// that case.
		final ProgressDialog progress = (ProgressDialog)getDialog();
		
		if (null != progress) {
			progress.setTitle(R.string.ready_to_insert_swipe);
			progress.setMessage(getString(R.string.please_insert_or_swipe_card));
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.telvofen.openedgemobile.dialog.ReaderManager.CardCheckListener#showMessage(int)
	 */
	@Override
	public void showMessage(int messageId)
	{
		// While stopped, every message is recorded as a timeout, so onResume later shows the card
		// read timeout text whatever messageId was given.
		if (!this.visible) {
			this.pendingAction = PendingAction.STATE_TIMED_OUT;
		}
		else {
			this.showErrorDialog(messageId);
		}
	}

	@Override
	public void onError(final com.bbpos.b.a_2.r error)
	{
		if (!this.visible) {
			// While stopped, only FAIL_TO_START_BT is remembered. Other errors are dropped.
			if (error == com.bbpos.b.a_2.r.FAIL_TO_START_BT) {
				this.pendingAction = PendingAction.STATE_BT_FAILED;
			}
		}
		else {
			// Nanoseconds are cut down to whole seconds, e.g. 2,500,000,000 ns becomes 2.
			elapsedSeconds = System.nanoTime() - this.startTime;
			elapsedSeconds /= 1000000000;
			// With timeoutSeconds "1", an error arriving 0 whole seconds after onCreate is
			// ignored. From 1 second on, every error reaches the switch.
			final boolean userTimeout = elapsedSeconds < Integer.parseInt(timeoutSeconds);
			
			if (!userTimeout) {
				// The named case falls into default, so every error type shows the retry dialog
				// unless the user pressed Cancel.
				switch (error) {
					case BLUETOOTH_PERMISSION_DENIED:
					default:
						if (!this.cancelled)
						{
							this.showRetryDialog();
							this.dismiss();
						}
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.telvofen.openedgemobile.dialog.ReaderManager.CardCheckListener#onConnectionChanged(boolean)
	 */
	@Override
	public void onConnectionChanged(boolean connected)
	{
		// A lost connection closes this fragment only while it is visible. While stopped, only
		// ready is cleared.
		this.ready = connected;
		
		if (connected) {
			this.connector.startCardCheck();
		}
		else if (this.visible) {
			this.dismiss();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Built here and registered in onResume, so the receiver exists before the first
		// registration.
		this.stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					
					switch (state) {
						// When Bluetooth is off or turning off, the progress dialog is dismissed,
						// the reader is disconnected if it was connected, and a notice is shown
						// whose OK only closes that notice.
						case BluetoothAdapter.STATE_OFF:
						case BluetoothAdapter.STATE_TURNING_OFF:
							BluetoothPairingFragment.this.progressDialog.dismiss();
							BluetoothPairingFragment.this.disconnect();
							final ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
							builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
							BluetoothPairingFragment.this.alertDialog = builder
								.setTitleId(R.string.bt_not_found_title)
								.setMessageId(R.string.device_bt_off)
								.build();
							BluetoothPairingFragment.this.alertDialog.setCancelable(false);
							BluetoothPairingFragment.this.alertDialog.show(BluetoothPairingFragment.this.activity.getFragmentManager(), "AlertDialogFragment");
						break;
					}
				}
			}
		};
	}

	@Override
	public void onAttach(Activity activity)
	{
		// Pointing the shared reader's cardListener at this fragment routes all ReaderManager
		// callbacks here.
		this.activity = activity;
		
		this.connector = ReaderManager.getInstance(activity);
		this.connector.cardListener = this;
		
		// Call the "superclass" method, too.
		super.onAttach(activity);
		
		// Keeps alertDialog non-null before any error dialog has been built.
		if (null == this.alertDialog) {
			this.alertDialog = new ConfirmDialog.Builder().build();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// NOTE: only button in progress dialog is "Cancel".
		if (DialogInterface.BUTTON_NEGATIVE == which) {
			this.cancelled = true;
			this.disconnect();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		final Bundle args = this.getArguments();
		// getArguments must not be null here, so the arguments must be set before the fragment is
		// created. A missing address becomes "".
		this.macAddress = args.getString("KEY_MAC_ADDRESS_WALKER", "");
		
		// Start of the grace period that onError measures against timeoutSeconds.
		startTime = System.nanoTime();
		
		// Obtain the device reference and initiate the connection.
		final BluetoothDevice device = ReaderManager.findRemoteDevice(this.macAddress, BluetoothAdapter.getDefaultAdapter());
       	ReaderManager.connectOrDisconnect(true, device);
       	
		// A retained fragment is not recreated on configuration changes, so onCreate and its
		// connect call run once rather than on each rotation.
		this.setRetainInstance(true);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The dialog is created once and reused when the retained fragment rebuilds its view.
		// Because it cannot be cancelled, its Cancel button is the only way out.
		if (null == this.progressDialog) {
			this.progressDialog = new ProgressDialog(this.activity);
			
			this.progressDialog.setTitle(this.getString(R.string.connecting_title));
			this.progressDialog.setMessage(this.getString(R.string.please_wait_msg));
			this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), this);
			this.progressDialog.setCancelable(false);
		}
		
		return this.progressDialog;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Releases the shared ReaderManager only when the fragment itself is destroyed, not when
		// its view is.
		ReaderManager.clearInstance();
	}

	@Override
	public void onDestroyView()
	{
		final Dialog dialog = this.getDialog();
		
		// Clearing the dismiss message keeps a retained dialog fragment from being dismissed when
		// its view is torn down on rotation.
		if (null != dialog && this.getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		
		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pairs with the registration in onResume, so the receiver runs only while the fragment is
		// resumed.
		this.activity.unregisterReceiver(this.stateReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.activity.registerReceiver(this.stateReceiver, this.stateFilter);
		
		// Shows at most one deferred dialog. The fragment is then marked visible and the pending
		// state is cleared.
		if (this.pendingAction == PendingAction.STATE_BT_FAILED) {
			this.showRetryDialog();
		}
		else if (this.pendingAction == PendingAction.STATE_TIMED_OUT) {
			this.showErrorDialog(R.string.card_read_timeout);
		}
		
		this.visible = true;
		this.pendingAction = PendingAction.STATE_NONE;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onStop()
	 */
	@Override
	public void onStop()
	{
		// Set before super.onStop, so callbacks arriving from here on are deferred rather than
		// shown.
		this.visible = false;
		
		super.onStop();
	}
}
