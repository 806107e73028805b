/*
 * Lets the user pick which card reader the app uses, pair or test it, and save the choice to
 * SettingsFile. Choosing a radio button runs toggleDetailsPanel, which loads any saved MAC
 * address, fills the labels and enables or disables save and test. The chosen address lives in the
 * static macAddress, so it is shared by all instances and survives recreation. Tests and device
 * picks return through onActivityResult by request code: 2 and 5 after Bluetooth-enable prompts, 1
 * and 4 after DeviceListActivity picks, and 3 after the card-read activity. Because startCardTest
 * writes the selection into SettingsFile, onActivityResult writes the earlier values back unless
 * ANYWHERE_COMMERCE is selected; only saveSettings commits the choice.
 */
package com.telvofen.openedgemobile.legacy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.dialog.BluetoothPairingFragment;
import com.telvofen.openedgemobile.dialog.ConfirmDialog;
import com.telvofen.openedgemobile.dialog.DeviceListDialog;
import com.telvofen.openedgemobile.dialog.DialogFactory;
import com.telvofen.openedgemobile.emv.validation.ActivityResultHelper;
import com.telvofen.openedgemobile.permissions.PermissionChecker;
import com.telvofen.openedgemobile.permissions.RecordAudioPermission;
import com.telvofen.openedgemobile.permissions.StoragePermission;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.SettingsFile;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.legacy.cardreader.PromptForCreditEntryActivity;
import com.telvofen.openedgemobile.legacy.cardreader.syvivia.DeviceListActivity;
import com.telvofen.openedgemobile.util.PermissionHelper;
import com.telvofen.openedgemobile.util.ReaderType;

public class SetupActivity extends Activity implements DeviceListDialog.DeviceSelectListener {

	/**
	 * The field is static, so onCreate does not clear it. toggleDetailsPanel and
	 * loadAnyWhereCommerceSettings reload it from SettingsFile or set it to null.
	 */
	private static String macAddress;
	/**
	 * Holds the device type that SettingsFile held before startCardTest overwrote it.
	 * onActivityResult writes it back for non-ANYWHERE_COMMERCE readers, and it is kept in the
	 * instance state across recreation.
	 */
	private static String savedDeviceType;
	/**
	 * Holds the MAC address that SettingsFile held before a test, restored in the same way as
	 * savedDeviceType.
	 */
	private String previousMacAddress;
	/**
	 * Holds the text of the last showDialogMessage dialog. onSaveInstanceState stores it only
	 * while that dialog is showing, so recreation shows the dialog again.
	 */
	private String dialogMessage;
	/**
	 * A single slot shared by showDialogMessage and checkAudioPermission. Each of them dismisses
	 * the dialog held here before replacing it, so at most one of their dialogs stays open.
	 */
	private AlertDialog alertDialog;
	
    private PermissionChecker audioPermissionChecker;
    private PermissionChecker storagePermissionChecker;

	@InjectView(R.id.saveButton)
	public Button saveButton;
	@InjectView(R.id.testButton)
	public Button testButton;
	@InjectView(R.id.detailDescription)
	public TextView settingsDetailLabel;
	@InjectView(R.id.specificSettings)
	public TextView settingsHeaderLabel;

	@InjectView(R.id.checkBoxIsMacAddressSaved)
	public CheckBox saveMacAddressCheckBox;

	@InjectView(R.id.radioGroupSwipers)
	public RadioGroup radioGroupSwiperList;

	@InjectView(R.id.radioBullet)
	public RadioButton radioBullet;
	@InjectView(R.id.radioShuttle)
	public RadioButton radioShuttle;
	@InjectView(R.id.radioUDynamo)
	public RadioButton radioUDynamo;	
	@InjectView(R.id.radioNone)
	public RadioButton radioNone;
	@InjectView(R.id.radio_anywhere_commerce)
	public RadioButton radioAnywhereCommerce;

	/**
	 * The handler is created while the activity is constructed on the main thread, so the delayed
	 * runnables below may touch views.
	 */
	private Handler handler = new Handler();


//AnyWhereCommerce Scanner and Listener

    @Override
    public void onNoDeviceSelected()
    {
        // Runs when the device list finds nothing and shows device_not_found.
        final ConfirmDialog dialog = new ConfirmDialog.Builder().setMessageId(R.string.device_not_found).build();
        dialog.show(getFragmentManager(), "AlertDialogFragment");
    }

    /**
     * A non-null device becomes macAddress and checks the save box. When test is set, the
     * connection test follows at once. A null device keeps any earlier address and unchecks the
     * box only when there is none.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice device, boolean test)
    {

        if (device != null)
        {

            settingsDetailLabel.setText(getString(R.string.mac_address_label, device.getAddress()));
            macAddress = device.getAddress();
            saveMacAddressCheckBox.setChecked(true);
            if (test)
            {
                testWalkerConnection();
            }
        }
        else
        {//Selected Null device;
            LogWriter.logDebug(SetupActivity.class.getSimpleName(), "Walker BT selected null.");
            if (macAddress == null)
            {
                //Force unchecking CheckBox on cancelation on missing BT Device
                saveMacAddressCheckBox.setChecked(false);
            }
        }
        // The save button follows the checkbox after either branch. For example, cancelling with
        // no earlier address leaves the box unchecked and save disabled.
        setSaveButtonEnabled(saveMacAddressCheckBox.isChecked()); 
    }


    /**
     * Runs its guards in order: Bluetooth on, location permission, then a known address. Only when
     * all three pass is the pairing fragment shown. Request code 5 brings control back through
     * onActivityResult, which calls this method again after 500 ms.
     */
    public void testWalkerConnection()
    {
        if (isBluetoothDisabled())
        {
            LogWriter.logDebug(SetupActivity.class.getSimpleName(), "testWalkerBT Bluetooth disabled.");    
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 5);
        }
        else if (needsLocationPermission())
        {
            LogWriter.logDebug(SetupActivity.class.getSimpleName(), "testWalkerBT Location Permission needed.");
            PermissionHelper.showDeniedPermissionsDialog(this, 
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION});
        }
		else if (macAddress == null)
        {
            // With no address yet, the device search starts in test mode instead of pairing.
            searchForAnyWhereCommerce(true);
        }
        else 
        {
            // The fragment gets the address under KEY_MAC_ADDRESS_WALKER and cannot be dismissed
            // by the user.
            BluetoothPairingFragment dialog = new BluetoothPairingFragment();
            Bundle arguments = new Bundle();
			arguments.putString("KEY_MAC_ADDRESS_WALKER", macAddress);
            dialog.setArguments(arguments);
            dialog.setCancelable(false);
            dialog.show(SetupActivity.this.getFragmentManager(), "WalkerConnectorFragment");
        }

    }
	
    /**
     * Uses the same guards as testWalkerConnection. The request code chooses how onActivityResult
     * resumes: 5 re-runs the connection test, while 2 re-runs this search in non-test mode, or
     * opens DeviceListActivity for other readers.
     */
    private void searchForAnyWhereCommerce(boolean test)
    {
        if (isBluetoothDisabled())
        {
            LogWriter.logDebug(SetupActivity.class.getSimpleName(), "searchForAnyWhereCommerce Bluetooth Disabled.");
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (test)
            {
            	startActivityForResult(intent, 5);
            }
            else
            {
                startActivityForResult(intent, 2);
            }
        }
        else if (needsLocationPermission())
        {
            LogWriter.logDebug(SetupActivity.class.getSimpleName(), "searchForAnyWhereCommerce Location Permission Needed.");
            PermissionHelper.showDeniedPermissionsDialog(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION});
        }
        else
        {
            DeviceListDialog dialog = new DeviceListDialog();
    		Bundle arguments = new Bundle();
			// The test flag goes to the dialog under Test_Mode.
			arguments.putBoolean("Test_Mode", test);
            dialog.setArguments(arguments);
            dialog.show(getFragmentManager(), "BluetoothDevices");
        }
    }

	/**
	 * Maps a reader type to its radio button. Any type not listed, including NONE, selects
	 * radioNone. Calling setChecked does not fire the buttons' click listeners, so callers run
	 * toggleDetailsPanel themselves when the panel must follow.
	 */
	private void selectSwiperRadio(ReaderType swiperId)
	{
		RadioButton selectedRadio;

		switch (swiperId)
		{
			case BULLET: selectedRadio = radioBullet; break;

			case ANYWHERE_COMMERCE: selectedRadio = radioAnywhereCommerce; break;

			case SHUTTLE: selectedRadio = radioShuttle; break;
			
			case UDYNAMO: selectedRadio = radioUDynamo; break;


			default: selectedRadio = radioNone;
		}

		// The radio is null only when the views have not been injected yet or have been reset.
		if(selectedRadio != null)
		{
			selectedRadio.setChecked(true);
		}
	}

	private void showDialogMessage(String resultMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SetupActivity.this);
		// Kept so that onSaveInstanceState can restore this dialog after recreation.
		dialogMessage = resultMessage;
		builder.setMessage(resultMessage)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					alertDialog.dismiss();
				}
			});

		// setCancelable(false) stops Back from closing the dialog, so this listener dismisses it
		// on Back. It returns true for every key, which means all key events are consumed while
		// the dialog is open.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					alertDialog.dismiss();
				}

				return true;
			}
		});

		// Dismisses any earlier dialog before the field is replaced, so it does not stay on screen
		// untracked.
		if (alertDialog != null)
		{
			alertDialog.dismiss();
		}
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Records the cancellation in the response history, reports it only in the extended edition,
	 * and finishes with RESULT_CANCELED. onBackPressed also routes here.
	 */
	@OnClick(R.id.cancelButton)
	public void cancelForm()
    {
    	TransactionSettings.responseHistory.parseResponse("Action was cancelled.");

    	if(TransactionSettings.extendedEdition) ActivityResultHelper.reportCanceled(getString(R.string.settings_canceled));

        setResult(RESULT_CANCELED);
        finish();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Every result first stores the generic failure text. Only case 3 replaces it with the
		// real outcome.
		SettingsFile.saveString("TestResultRequestCode", getString(R.string.device_test_failed), this);
		
		LogWriter.logDebug(SetupActivity.class.getSimpleName(), "onActivityResult: requestCode: " + requestCode
                + " : resultCode: " + resultCode);
		// For every reader but ANYWHERE_COMMERCE, the type and address saved before startCardTest
		// are written back for any request code. If no test has run, these are the values onCreate
		// read, so nothing changes.
		ReaderType deviceType = getSelectedSwiperType();
        if (!deviceType.equals(ReaderType.ANYWHERE_COMMERCE))
        {	
        	SettingsFile.saveString("Client_DeviceType", savedDeviceType, this);
        	SettingsFile.saveString("Client_MacAddress", previousMacAddress, this);
        	String returnedMacAddress = null;	
	        if (data != null && data.hasExtra("Client_MacAddress"))
	        {
				returnedMacAddress = data.getStringExtra("Client_MacAddress");
			}
	
			// A returned address counts only if more than one character remains after trimming.
			// For example, " A " trims to "A", length 1, and is ignored.
			if (returnedMacAddress != null && returnedMacAddress.trim().length() > 1)
			{
				settingsHeaderLabel.setText(getString(R.string.setup_activity_bullet_setting_text));
	
				macAddress = returnedMacAddress;
				settingsDetailLabel.setText(getString(R.string.mac_address_label, macAddress));
	
				saveMacAddressCheckBox.setEnabled(true);
				saveMacAddressCheckBox.setChecked(true);
	
				saveButton.setTextColor(Color.BLACK);
				saveButton.setEnabled(true);
			}
			else if ((deviceType == ReaderType.BULLET) && (macAddress == null || macAddress.length() == 0))
			{
				saveMacAddressCheckBox.setChecked(false);
				saveButton.setEnabled(false);
				saveButton.setTextColor(Color.GRAY);
			}
        }
		
		String resultMessage;

		switch(requestCode)
		{
			// Bluetooth enable request
			case 2:
				// After the enable prompt, Bluetooth still off shows the settings dialog.
				// Otherwise the device search resumes.
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                {
                    showBluetoothDisabledDialog();
                }
                else if (getSelectedSwiperType().equals(ReaderType.ANYWHERE_COMMERCE))
                {
                    searchForAnyWhereCommerce(false);
                }
                else
                {
					Intent i = new Intent(this, DeviceListActivity.class);
					startActivityForResult(i, 1);
                }
				break;

			// Card reader test
			case 3:
			{
				//check if the card was read correctly
            	String deviceEncryptedData = TransactionSettings.requestParams.get("DeviceEncryptedData");
				if(TransactionSettings.requestParams.get("DeviceEncryptedData") != null)
                {
					// The timeout is checked first, so it wins over any read-failure text in the
					// data.
					if (resultCode == R.integer.deviceTimeOut)
					{
						resultMessage = "Swiper Connection Timed Out. Please Try Again.";
					}
					else if (deviceEncryptedData.contains("Incorrect card read") || resultCode == R.integer.invalidCardRead)
					{
						resultMessage = getString(R.string.device_test_failed_invalid_read_message);
					}
					else
					{
						resultMessage = "Success.";
					}
                    // The key is cleared so the next test starts with no data and cannot reuse
                    // this read.
                    TransactionSettings.requestParams.put("DeviceEncryptedData", null);
                }
				else //no data from swiper
                {
					if (resultCode == R.integer.deviceTimeOut)
					{
						resultMessage = "Swiper Connection Timed Out. Please Try Again.";
					}
					else
					{
						resultMessage = getString(R.string.device_test_failed_message);
					}
                }
				
				// Replaces the generic failure text stored at the top with this test's outcome.
				SettingsFile.saveString("TestResultRequestCode", resultMessage, this);
				showDialogMessage(resultMessage);
				break;
			}

			// Device chosen for a test
			case 4:
				// Only a pick that was not cancelled goes on to the card test. The top block has
				// already set macAddress if the pick returned one.
				if(resultCode != RESULT_CANCELED)
				{
					startCardTest();
				}
				break;

			// Bluetooth enable request before a test
			case 5:
				// Waits 500 ms before reading the adapter state, giving Bluetooth time to finish
				// turning on after the prompt returns.
				handler.postDelayed(new Runnable()
	              {
	                @Override
	                public void run()
                    {
							BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                             if (!defaultAdapter.isEnabled())
                             {
                                 showBluetoothDisabledDialog();
                             }
			                 else
			                 {
			                  	testWalkerConnection();
			                 }
	                }
	              }, 500);
				break;

			default:
				break;
		}
	}
	
	@Override
    public void onBackPressed() 
	{
    	// cancelForm sets RESULT_CANCELED before super handles Back, so the caller sees a cancel.
    	cancelForm();
        super.onBackPressed();
    }

	@Override    
	protected void onDestroy()    
	{
       super.onDestroy();    
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup);

        audioPermissionChecker = new RecordAudioPermission(this);
        storagePermissionChecker = new StoragePermission(this);

		// Injection must follow setContentView, because the views are looked up in the inflated
		// layout.
		ButterKnife.inject(this);
		
		// Only on a fresh start. After recreation the selection comes back through
		// onRestoreInstanceState instead, and the values to write back from the bundle.
		if(savedInstanceState == null)
		{
			selectSwiperRadio(ReaderType.fromName(SettingsFile.getString("Client_DeviceType", this)));
			previousMacAddress = SettingsFile.getString("Client_MacAddress", this);
			savedDeviceType = SettingsFile.getString("Client_DeviceType", this);
		}
		else
		{
			previousMacAddress = savedInstanceState.getString("previousMacAddress");
			savedDeviceType = savedInstanceState.getString("savedDeviceType");
		}
		
		// The saved setting decides this, not the current radio. For a recreated ANYWHERE_COMMERCE
		// screen, onRestoreInstanceState loads the settings again with the restored address.
		if(ReaderType.fromName(SettingsFile.getString("Client_DeviceType", this))
				.equals(ReaderType.ANYWHERE_COMMERCE))
		{
			loadAnyWhereCommerceSettings();
		}
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Assumes that grantResults is as long as permissions, as the framework supplies them in
		// pairs.
		for (int i = 0; i < permissions.length; i++)
		{
            LogWriter.logDebug(SetupActivity.class.getSimpleName(), "PermissionName: "
                    + permissions[i] + " GrantResult: "
                    + grantResults[i]);
		}
		// Marks the request as made, so the checkAudioPermission call below shows the settings
		// dialog if the permission is still denied, instead of asking again.
		SettingsFile.saveBoolean("AudioPermissionRequested", true, this);
		ReaderType deviceType = getSelectedSwiperType();
		
		checkAudioPermission(deviceType);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		// Shows the result dialog again if it was open when the state was saved.
		if(savedInstanceState.getString("dialogMessage") != null)
    	{
			String message = savedInstanceState.getString("dialogMessage");
			showDialogMessage(message);
    	}
		if(!ReaderType.fromName(savedInstanceState.getString("Client_DeviceType"))
				.equals(ReaderType.ANYWHERE_COMMERCE))
		{
			// Both checkers are recreated only when they are missing. onCreate normally creates
			// them before this runs.
			if (audioPermissionChecker == null)
			{
				audioPermissionChecker = new RecordAudioPermission(this);
			}
			if (storagePermissionChecker == null)
			{
				storagePermissionChecker = new StoragePermission(this);
			}
			selectSwiperRadio(ReaderType.fromName(savedInstanceState.getString("Client_DeviceType")));
			toggleDetailsPanel();
		}
		else
		{
			// The address is in the bundle only if the box was checked when the state was saved.
			// When it is null, loadAnyWhereCommerceSettings falls back to the saved setting.
			macAddress = savedInstanceState.getString("Client_MacAddress");
			loadAnyWhereCommerceSettings();
		}
		
		super.onRestoreInstanceState(savedInstanceState);       
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if ((alertDialog != null) && (alertDialog.isShowing()) && (dialogMessage != null))
		{
			outState.putString("dialogMessage", dialogMessage);
		}
		// These keys mirror the SettingsFile keys, so onRestoreInstanceState reads the selection
		// under the same names.
		outState.putString("Client_DeviceType", getSelectedSwiperType().toString());
		outState.putString("previousMacAddress", previousMacAddress);
		outState.putString("savedDeviceType", savedDeviceType);
		
		// Only the Bluetooth readers record whether the saved address is used. The address itself
		// is stored only when the box is checked.
		if (getSelectedSwiperType().equals(ReaderType.BULLET) || getSelectedSwiperType().equals(ReaderType.ANYWHERE_COMMERCE))
		{
			if (saveMacAddressCheckBox.isChecked())
			{
				outState.putString("Client_UseSavedMacAddress", "TRUE");
				outState.putString("Client_MacAddress", macAddress);
			}
			else
			{
				outState.putString("Client_UseSavedMacAddress", "FALSE");
			}
		}

		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart()
	{
		// Refreshes the panel on every start for saved readers other than ANYWHERE_COMMERCE, and
		// asks once for the audio permission when the reader is SHUTTLE or UDYNAMO.
		if(!ReaderType.fromName(SettingsFile.getString("Client_DeviceType", this))
				.equals(ReaderType.ANYWHERE_COMMERCE))
		{
			toggleDetailsPanel();
			ReaderType deviceType = getSelectedSwiperType();

            final boolean permissionRequested = SettingsFile.getBoolean("AudioPermissionRequested", this);
            if (!permissionRequested && !audioPermissionChecker.isGranted() && deviceType != null && 
                (deviceType == ReaderType.SHUTTLE || deviceType == ReaderType.UDYNAMO))
            {
                audioPermissionChecker.requestPermission();
            }	
		}		
		super.onStart();
	}

	@OnClick(R.id.checkBoxIsMacAddressSaved)
    public void CheckBoxChanged(View view)
    {
    	// A CheckBox click toggles the box before the listener runs, so this flip restores the
    	// state it had before the tap. toggleMacAddress then acts on that earlier state.
    	saveMacAddressCheckBox.setChecked(!saveMacAddressCheckBox.isChecked());          
        toggleMacAddress();
        
    }
	
	/**
	 * Writes the selected type, then the address for the Bluetooth readers. For BULLET, an
	 * unchecked box blanks macAddress so no address is written, and only the TRUE or FALSE flag
	 * changes. For ANYWHERE_COMMERCE, the address goes to its own key and is skipped when it is
	 * null or empty. The method ends by recording success and finishing with RESULT_OK.
	 */
	@OnClick(R.id.saveButton)
	public void saveSettings()
	{
		// Register the selected swiper
		SettingsFile.saveString("Client_DeviceType", getSelectedSwiperType().toString(), this);

		if (getSelectedSwiperType().equals(ReaderType.BULLET))
		{
			// If we're not using saved mac address, remove current saved address
			if (saveMacAddressCheckBox.isChecked() == false)
			{
				macAddress = "";
			}

			// If we have one to save, save it
			if (!DialogFactory.isNullOrEmpty(macAddress))
			{
				SettingsFile.saveString("Client_MacAddress", macAddress, this);
			}

			// Save boolean option for using saved address, or not
			if (saveMacAddressCheckBox.isChecked())
			{
				SettingsFile.saveString("Client_UseSavedMacAddress", "TRUE", this);
			}
			else
			{
				SettingsFile.saveString("Client_UseSavedMacAddress", "FALSE", this); 
			}
		}
		else if (getSelectedSwiperType().equals(ReaderType.ANYWHERE_COMMERCE))
        {
            if (!DialogFactory.isNullOrEmpty(macAddress))
            {
            	SettingsFile.saveString("Client_MacAddress_ANYWHERE_COMMERCE", macAddress, this);
            }
        }

        TransactionSettings.responseHistory.parseResponse("Success.");
        if(TransactionSettings.extendedEdition) ActivityResultHelper.reportSaved(getString(R.string.settings_saved));

        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
	}

	@OnClick(R.id.testButton)
	public void testSetup()
	{
		// Each branch prepares a reader-specific test. Every reader except ANYWHERE_COMMERCE then
		// falls through to startCardTest, unless BULLET returned early to pick a device first.
		try
		{
			TransactionSettings.resetAutoProcess();
			ReaderType deviceType = getSelectedSwiperType();
			if (deviceType.equals(ReaderType.SHUTTLE))
			{
				// Stores the SHUTTLE failure text in advance, so it remains as the stored result
				// if the test returns no data.
				SettingsFile.saveString("TestResultRequestCode", "Test failed. Possible causes may be:\n * Your swiper may not be connected\n * Swiper may not be compatible with your device", this);
			}
			else if (deviceType.equals(ReaderType.BULLET))
			{
				LogWriter.logInfo(SetupActivity.class.getSimpleName(), "MAC Address Test Setup " + macAddress);

				// If we don't have one
				if(macAddress == null || macAddress.length() == 0)
				{
					// Request code 4 makes onActivityResult start the card test once a device is
					// picked.
					requestDeviceList(4);
					return;
				}
				else
				{
					LogWriter.logInfo(SetupActivity.class.getSimpleName(), "macAddress " + macAddress);
				}
			}
			else if (deviceType.equals(ReaderType.ANYWHERE_COMMERCE))
            {
                // The button is disabled for 500 ms, so repeated taps do not start several
                // searches or connections.
                testButton.setEnabled(false);
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        testButton.setEnabled(true);
                    }
                }, 500);
                LogWriter.logInfo(SetupActivity.class.getSimpleName(), "MAC Address Test Setup " + macAddress);
                if(!DialogFactory.isNullOrEmpty(macAddress))
                {
                    testWalkerConnection();
                }
                else
                {
                    searchForAnyWhereCommerce(true);
                }
                LogWriter.logInfo(SetupActivity.class.getSimpleName(), "macAddress " + macAddress);
            }
            // The ANYWHERE_COMMERCE test runs through pairing, not through the card-read activity.
            if (!deviceType.equals(ReaderType.ANYWHERE_COMMERCE))
            {
                startCardTest();
            }
		}
		catch (Exception e)
		{
			// Any failure while preparing the test is logged and shown as a generic message rather
			// than being raised.
			LogWriter.logError(SetupActivity.class.getSimpleName(), e);
			showDialogMessage("An error occurred setting up the testing of the device.");
		}
	}

	@OnClick({R.id.radio_anywhere_commerce, R.id.radioBullet, R.id.radioUDynamo, R.id.radioShuttle, R.id.radioNone})
	protected void toggleDetailsPanel()
	{
		String cardSwiperDetail = "";
		String cardSwiperSettings = "";
		ReaderType deviceType = getSelectedSwiperType();
		// Save is enabled first, and the BULLET and ANYWHERE_COMMERCE cases disable it again when
		// they have no address.
		saveButton.setEnabled(true);
		saveButton.setTextColor(Color.BLACK);

		switch (deviceType)
		{
			case SHUTTLE:
			case UDYNAMO:
				cardSwiperSettings = getString(R.string.setup_activity_audio_swiper_setting_text);
				cardSwiperDetail = getString(R.string.setup_activity_audio_swiper_detail_text);
				saveMacAddressCheckBox.setVisibility(View.GONE);
				break;
			case ANYWHERE_COMMERCE:
				cardSwiperSettings = getString(R.string.setup_activity_bullet_setting_text);
				saveMacAddressCheckBox.setVisibility(View.VISIBLE);
				// If saved address, display it
				if (SettingsFile.getString("Client_MacAddress_ANYWHERE_COMMERCE", this) != null)
				{
					macAddress = SettingsFile.getString("Client_MacAddress_ANYWHERE_COMMERCE", this);
					cardSwiperDetail = getString(R.string.mac_address_label, macAddress);
					saveMacAddressCheckBox.setChecked(true);
				}
				else
				{
					cardSwiperDetail = getString(R.string.setup_activity_bullet_detail);
					saveMacAddressCheckBox.setChecked(false);
                    macAddress = null;
				}
				// With no stored address, toggleMacAddress runs at once. For BULLET with the box
				// unchecked, this opens the device list and checks the box. Selecting BULLET with
				// nothing saved therefore goes straight to the picker.
				if(macAddress == null)
				{
					saveButton.setEnabled(false);
					saveButton.setTextColor(Color.GRAY);
                    toggleMacAddress();
				}
				break;

			case BULLET:
			{
				cardSwiperSettings = getString(R.string.setup_activity_bullet_setting_text);
				saveMacAddressCheckBox.setVisibility(View.VISIBLE);
				// If saved address, display it
				if (SettingsFile.getString("Client_MacAddress", this) != null)
				{
					macAddress = SettingsFile.getString("Client_MacAddress", this);
					cardSwiperDetail = getString(R.string.mac_address_label, macAddress);
					saveMacAddressCheckBox.setChecked(true);
				}
				else
				{
					cardSwiperDetail = getString(R.string.setup_activity_bullet_detail);
					saveMacAddressCheckBox.setChecked(false);
                    macAddress = null;
				}
				if(macAddress == null)
				{
					saveButton.setEnabled(false);
					saveButton.setTextColor(Color.GRAY);
                    toggleMacAddress();
				}
				break;
			}
			// Unknown types fall through to NONE, so the test button is disabled for them as well.
			default:
			case NONE:
				cardSwiperDetail = "";
				cardSwiperSettings = getString(R.string.device_setup_not_applicable_label);
				saveMacAddressCheckBox.setVisibility(View.GONE);
				deviceType = ReaderType.NONE;
				break;
		}

		if (deviceType == ReaderType.NONE)
		{
			testButton.setEnabled(false);
			testButton.setTextColor(Color.GRAY);
		}
		else
		{
			testButton.setEnabled(true);
			testButton.setTextColor(Color.BLACK);
		}

		settingsHeaderLabel.setText(cardSwiperSettings);
		settingsDetailLabel.setText(cardSwiperDetail);

		// Runs after the labels are set, so a permission dialog appears over the panel that is
		// already updated.
		checkAudioPermission(deviceType);
	}
	
	private void checkAudioPermission(ReaderType deviceType)
    {
        final boolean permissionRequested = SettingsFile.getBoolean("AudioPermissionRequested", this);
        // Applies only to the audio readers. The first time, it asks through the system. After
        // that, it shows a dialog where deny switches the screen to NONE and SETTINGS opens this
        // app's settings page.
        if (!audioPermissionChecker.isGranted() && (deviceType == ReaderType.SHUTTLE || deviceType == ReaderType.UDYNAMO))
        {
            if (!permissionRequested)
            {
                audioPermissionChecker.requestPermission();
                // Marked at once, so onStart does not ask again while this request is open.
                SettingsFile.saveBoolean("AudioPermissionRequested", true, this);
            }
            else
            {
                if (alertDialog != null && alertDialog.isShowing())
                {
                    alertDialog.dismiss();
                }
                alertDialog = new AlertDialog.Builder(this).setTitle(R.string.permission_microphone_disabled)
                    .setMessage(R.string.permission_microphone_alert_message).setCancelable(true)
                    .setNeutralButton(R.string.button_deny, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                        	selectSwiperRadio(ReaderType.NONE);
                        	toggleDetailsPanel();
                        }
                    }).setPositiveButton("SETTINGS", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }).create();
                alertDialog.show();
            }
        }
    }
	
	private void setSaveButtonEnabled(boolean enabled)
    {
        // Pairs the enabled state with black or gray text, the same convention the other methods
        // set inline.
        saveButton.setEnabled(enabled);
        if (enabled)
        {
            saveButton.setTextColor(Color.BLACK);
        }
        else
        {
            saveButton.setTextColor(Color.GRAY);
        }       
    }	

	private void startCardTest()
	{
		// Writes the current choice into SettingsFile so the card-read activity uses it, keeping
		// the earlier values so that onActivityResult can write them back.
		previousMacAddress = SettingsFile.getString("Client_MacAddress", this);
		SettingsFile.saveString("Client_MacAddress", macAddress, this);
		savedDeviceType = SettingsFile.getString("Client_DeviceType", this);
		SettingsFile.saveString("Client_DeviceType", getSelectedSwiperType().toString(), this);
		Intent i = new Intent(this, PromptForCreditEntryActivity.class);
		
		startActivityForResult(i, 3);
	}

	private ReaderType getSelectedSwiperType()
	{
		ReaderType swiperType;

		// The result is never null. When no button is checked, the switch falls to the default and
		// returns NONE.
		switch (radioGroupSwiperList.getCheckedRadioButtonId())
		{
			case R.id.radioBullet: swiperType = ReaderType.BULLET; break;
			case R.id.radioUDynamo: swiperType = ReaderType.UDYNAMO; break;
			case R.id.radioShuttle: swiperType = ReaderType.SHUTTLE; break;
			case R.id.radio_anywhere_commerce: swiperType = ReaderType.ANYWHERE_COMMERCE; break;

			default: swiperType = ReaderType.NONE;
		}

		return swiperType;
	}
	
	private void loadAnyWhereCommerceSettings() 
    {
        String cardSwiperSettings = "";
        String cardSwiperDetail = "";
    	
    	cardSwiperSettings = getString(R.string.setup_activity_bullet_setting_text);
        saveMacAddressCheckBox.setVisibility(View.VISIBLE);
        // If saved address, display it
        if (SettingsFile.getString("Client_MacAddress_ANYWHERE_COMMERCE", this) != null || macAddress != null)
        {
            if (macAddress == null)
            {
            	macAddress = SettingsFile.getString("Client_MacAddress_ANYWHERE_COMMERCE", this);    
            }
            cardSwiperDetail = getString(R.string.mac_address_label, macAddress);
            saveMacAddressCheckBox.setChecked(true);
            
            testButton.setEnabled(true);
            testButton.setTextColor(Color.BLACK);
            
        }
        else
        {
            cardSwiperDetail = getString(R.string.setup_activity_bullet_detail);
            saveMacAddressCheckBox.setChecked(false);
            macAddress = null;
        }
        // Save is only disabled here, never enabled, so its state is otherwise whatever
        // toggleDetailsPanel or onCreate left.
        if (macAddress == null)
        {
            setSaveButtonEnabled(false);
        }    

        settingsHeaderLabel.setText(cardSwiperSettings);
        settingsDetailLabel.setText(cardSwiperDetail);
    }

    private static boolean isBluetoothDisabled()
    {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        // An adapter that is still turning on counts as enabled, so a second enable prompt is not
        // shown while it turns on.
        return (!defaultAdapter.isEnabled() 
                && defaultAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON);
    }

    private boolean needsLocationPermission()
    {
        // Both searching and pairing check this before they start.
        return !PermissionHelper.isPermissionGranted(this, 
            Manifest.permission.ACCESS_COARSE_LOCATION);
    }

	private void showBluetoothDisabledDialog()
	{
		// The dialog names the reader by the label of the checked radio button.
		String buttonText = ((RadioButton) findViewById(radioGroupSwiperList.getCheckedRadioButtonId())).getText().toString();
		String message = String.format(getString(R.string.cannot_configure_format), buttonText);
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
		builder.setPositiveButton(R.string.button_settings, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						SetupActivity.this.startActivity(i);
					}
				})
				.setNegativeButton(R.string.cancel, new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.build();
		ConfirmDialog.Builder titledBuilder = builder.setTitleId(R.string.bt_not_enabled_title);
		// The formatted message goes straight into the builder's arguments under message_text,
		// alongside the title set just before.
		titledBuilder.arguments.putString("message_text", message);
		ConfirmDialog dialog = titledBuilder.build();
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "AlertDialogFragment");
	}

	@OnClick(R.id.checkboxSettingLayout)
	public void toggleMacAddress()
	{
		switch(getSelectedSwiperType())
		{
			case ANYWHERE_COMMERCE:
			{
                // For ANYWHERE_COMMERCE, the row works as a switch: with an address it forgets it
                // and disables save, and with none it starts a search.
                if (macAddress != null)
                {
                    settingsHeaderLabel.setText(getString(R.string.setup_activity_bullet_setting_text));
                    settingsDetailLabel.setText(getString(R.string.setup_activity_bullet_detail));
                    macAddress = null;
                    setSaveButtonEnabled(false);
                    saveMacAddressCheckBox.setChecked(false);
                }
                else
                {
                    searchForAnyWhereCommerce(false);
                }
			}
            break;
			case BULLET:
			{
				if(radioBullet.isChecked())
				{					
					if (saveMacAddressCheckBox.isChecked() == false)
					{
						LogWriter.logProgress(SetupActivity.class.getSimpleName(), "check off");

						// The box is checked and save is enabled before a device comes back.
						// onActivityResult undoes both if the pick returns no address.
						requestDeviceList(1);
						saveMacAddressCheckBox.setChecked(true);
						saveButton.setEnabled(true);
						saveButton.setTextColor(Color.BLACK);
					}
					else
					{
						LogWriter.logProgress(SetupActivity.class.getSimpleName(), "check ON");

						settingsDetailLabel.setText("");
						settingsHeaderLabel.setText("");
						saveMacAddressCheckBox.setChecked(false);
						macAddress = null;
						saveButton.setEnabled(false);
						saveButton.setTextColor(Color.GRAY);
					}

					// Both BULLET branches end on the default labels. A device picked later is
					// shown by onActivityResult.
					settingsHeaderLabel.setText(getString(R.string.setup_activity_bullet_setting_text));
					settingsDetailLabel.setText(getString(R.string.setup_activity_bullet_detail));
				}
			}
            break;
			default:
				break;
		}
	}

	private void requestDeviceList(int requestCode)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off, the prompt uses request code 2 and the given code is dropped. Case 2
		// then opens DeviceListActivity with code 1, so a pick for a test becomes a plain pick.
		if(!adapter.isEnabled())
		{
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 2);
		}
		else
		{
			switch(getSelectedSwiperType())
			{
				// Only BULLET launches DeviceListActivity. Any other selection does nothing here.
				case BULLET:
					startActivityForResult(new Intent(this, DeviceListActivity.class), requestCode);
					break;

				default:
					break;
			}
		}
	}
}
