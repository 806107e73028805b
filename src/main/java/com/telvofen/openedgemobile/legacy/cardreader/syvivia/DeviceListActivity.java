package com.telvofen.openedgemobile.legacy.cardreader.syvivia;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;
import com.telvofen.openedgemobile.util.ServerMode;
import com.telvofen.openedgemobile.util.PermissionHelper;

import java.util.Set;

/**
 * Lets the user pick a Bluetooth device and returns its MAC address under "Client_MacAddress" with
 * RESULT_OK. Any other exit reports RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    
    private BluetoothAdapter bluetoothAdapter;
    
    // Member fields
    private ArrayAdapter<String> pairedDevicesAdapter;	// Already paired devices
    private ArrayAdapter<String> newDevicesAdapter;	// Newly discovered devices
    
    // The on-click listener for all devices in the ListViews
    // 
    // On item click
    // 
    // Tell the Activity to end Activity and result will be OK
    // Exit from this activity so not waste resources 
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
            // Get the texts
        	String no_devices_found = getResources().getText(R.string.none_found).toString();
            String no_devices_paired = getResources().getText(R.string.none_paired).toString();
            String device_scanning = getResources().getText(R.string.blueTooth_device_scanning).toString();
            
            String info = ((TextView) view).getText().toString();
            String address;
            

            // Rows read "name\naddress", and a MAC address in the "AA:BB:CC:DD:EE:FF" form is 17
            // characters, so the tail is the address. Shorter rows are placeholder texts and are
            // taken whole.
            if (info.length() >= 17){
            	address = info.substring(info.length() - 17);
            }
            else{
            	address = info;
            }
            
            LogWriter.logWithLevel(DeviceListActivity.class.getSimpleName(), "Device List closing", LogLevel.Progress);
            LogWriter.logWithLevel(DeviceListActivity.class.getSimpleName(), "MAC: "+address, LogLevel.Info);
            
            // Cancel discovery and continue if there are devices to pair with
            // otherwise
            // nothing is done... no point in completing the action
            if (!(info.startsWith(no_devices_found)
                    || info.startsWith(no_devices_paired) || info
                    .startsWith(device_scanning))) {
                // Placeholder rows (none paired, none found, scanning) fall through, so tapping
                // them leaves the list open. Discovery is stopped before returning because an
                // ongoing scan slows the connection the caller is about to make.
                bluetoothAdapter.cancelDiscovery();
                
                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                intent.putExtra("Client_MacAddress", address);
                
                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Besides returning RESULT_CANCELED, a back press adds a cancellation entry to
        // TransactionSettings.responseHistory. Picking a device adds none.
        super.onBackPressed();
        
        // Update the response for failing this kind of transaction.
        TransactionSettings.responseHistory.parseResponse("Action was cancelled.");
        
        // Create an empty result Intent
        Intent intent = new Intent();
        
        // Set result and finish this Activity
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
        
    }
    
    // @post: Window flags are set, Layout view is set, default result is
    // cancelled
    // Finds the reference to "discover" button and assigns appropriate click
    // handler.
    // Environment is checked to change the color of the "discover" button.
    // New ArrayAdapter instances for paired vs new devices.
    // The on-click listener for all list items assigned to itemClickListener.
    // Set to receive broadcasts for when new devices are found or discovery is
    // done.
    // Finds the current Bluetooth adapter of the device.
    // A list of paired devices is retrieved from the Bluetooth adapter and
    // added to the list of possible connections.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // This must stay after requestWindowFeature, because Android rejects window features
        // requested once content is set.
        setContentView(R.layout.device_list);
        
        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);
        
        // Initialize the button to perform device discovery
        Button scanButton = (Button) findViewById(R.id.button_scan);
        // The button hides itself even when doDiscovery only asks for the location permission. A
        // later grant starts discovery from onRequestPermissionsResult.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	doDiscovery();
            	v.setVisibility(View.GONE);
            }
        });
        
        // DEV shows green and TEST red. Any other mode keeps the layout's color.
        if (TransactionSettings.getMode().equals(ServerMode.DEV)){
        	scanButton.setTextColor(Color.GREEN);
        }
        else if (TransactionSettings.getMode().equals(ServerMode.TEST)){
        	scanButton.setTextColor(Color.RED);
        }
        
        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        
        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);
        
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);
        
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered for both actions, and the single unregisterReceiver in
        // onDestroy removes both registrations.
        this.registerReceiver(receiver, filter);
        
        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(receiver, filter);
        
        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        
        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices != null && pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(
                    View.VISIBLE);
            for (BluetoothDevice device :pairedDevices) {
                pairedDevicesAdapter.add(device.getName() + "\n"
                        + device.getAddress());
            }
        } else {
            String noDevices = getResources().getText(
                    R.string.none_paired).toString();
            // With no bonded devices the list shows the none_paired text, which the click listener
            // ignores.
            pairedDevicesAdapter.add(noDevices);
        }
    }
    
    // @post: Cancels Discovery and unregisters the receiver.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        
        // Unregister broadcast listeners
        this.unregisterReceiver(receiver);
    }
    
    // @post: Without the location permission, it is requested instead.
    // Otherwise the progress indicator progresses, title changes to
    // "scanning"...
    // The "devices found" title becomes visible so that new devices can be
    // populated under it.
    // Bluetooth discovery starts.
    // If bluetoothAdapter instance is already doing device discovery, stop its
    // discovery.
    // bluetoothAdapter instance starts device discovery.
    private void doDiscovery() {
    	
        // Android delivers discovery results only with location permission. Without it the
        // permission is requested and discovery waits for onRequestPermissionsResult.
        if (!PermissionHelper.isPermissionGranted(DeviceListActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        	PermissionHelper.requestWithRationale(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, R.integer.locationPermissionRequestCode);
        }
        else {
	    	LogWriter.logWithLevel(DeviceListActivity.class.getSimpleName(), "doDiscovery()", LogLevel.Progress);
	        // Indicate scanning in the title
	        setProgressBarIndeterminateVisibility(true);
	        // The scanning text added below is a placeholder. The receiver removes it on the first
	        // device found, or replaces it with none_found when discovery ends.
	        setTitle(R.string.scanning);
	        // Turn on sub-title for new devices
	        newDevicesAdapter.add(getString(R.string.blueTooth_device_scanning));
	        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
	        
	        // If we're already discovering, stop it
	        if (bluetoothAdapter.isDiscovering()) {
	            // Any running discovery is cancelled first so startDiscovery begins a fresh scan.
	            bluetoothAdapter.cancelDiscovery();
	        }
	        
	        // Request discover from BluetoothAdapter
	        bluetoothAdapter.startDiscovery();
        }
    }
    
    // @pre: Intent is received (from BluetoothDevice.ACTION_FOUND and
    // BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    // @post: Appropriate title changes and progress bar progresses...
    // for ACTION_FOUND the new adapter matches the device found in its putExtra
    // for ACTION_FINISHED the scanning title is no longer there
    // The BroadcastReceiver that listens for discovered devices and
    // changes title when discovery is finished
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed
                // already
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    
                    // remove "scanning" text, if necessary
                    if (newDevicesAdapter.getCount() == 1
                            && getString(R.string.blueTooth_device_scanning).equals(newDevicesAdapter.getItem(0))) {
                        // The scanning placeholder is dropped only while it is the sole row, so
                        // the first real device replaces it. Bonded devices never reach here
                        // because onCreate already lists them.
                        newDevicesAdapter.clear();
                    }
                    
                    newDevicesAdapter.add(device.getName() + '\n' + device.getAddress());
                }
                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                // If discovery ends with only the placeholder showing, it is swapped for the
                // none_found text.
                if (newDevicesAdapter.getCount() == 1
                        && getString(R.string.blueTooth_device_scanning).equals(newDevicesAdapter.getItem(0))) {
                    newDevicesAdapter.clear();
                    // no devices found text
                    String no_devices_found = getResources().getText(
                            R.string.none_found).toString();
                    newDevicesAdapter.add(no_devices_found);
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The resource id itself serves as the request code, matching the one passed to
        // requestWithRationale in doDiscovery. Only the first result is checked because one
        // permission is requested. On denial nothing happens and the scan button stays hidden.
        if (requestCode == R.integer.locationPermissionRequestCode)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission is granted... Bluetooth discovery started.
                doDiscovery();

            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
