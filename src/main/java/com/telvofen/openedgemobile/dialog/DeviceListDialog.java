/*
 * Lists nearby Bluetooth devices reported through the ReaderManager singleton and passes the
 * user's choice to the host activity, which must implement DeviceSelectListener. onAttach
 * registers this dialog as the manager's deviceListener, onCreateDialog builds the list and starts
 * a scan, and scan results refill the list through onDevicesFound. A row tap stores the device and
 * dismisses, and onDismiss then hands it to the host. Destroying the view clears the singleton so
 * the next dialog gets a fresh manager.
 */
package com.telvofen.openedgemobile.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.bbpos.b.a_2;
import com.telvofen.openedgemobile.R;
import com.telvofen.openedgemobile.legacy.config.LogWriter;

import java.util.List;

public final class DeviceListDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ReaderManager.DeviceScanListener {
    private DeviceSelectListener listener;
    private ReaderManager readerManager;
    private ArrayAdapter<String> deviceAdapter;
    private BluetoothDevice selectedDevice;
    private List<BluetoothDevice> devices;
    private Button cancelButton;

    public DeviceListDialog() {
        // Default constructor
    }

    /**
     * Reached through ReaderManager.d, which also tells any card listener that the connection
     * dropped.
     */
    @Override
    public final void onRescanRequested() {
        ReaderManager.scanForDevices();
    }

    @Override
    public final void onNoDevicesFound() {
        // The dialog closes only when nothing has been listed; if results are already shown, the
        // list stays open.
        if (devices == null || devices.size() == 0) {
            dismiss();
            listener.onNoDeviceSelected();
        }
    }

    @Override
    public final void onAttach(Activity ctx) {
        super.onAttach(ctx);
        // Throws ClassCastException if the host activity does not implement DeviceSelectListener.
        listener = (DeviceSelectListener) ctx;
        readerManager = ReaderManager.getInstance(getActivity());
        // Package-private field on ReaderManager; from here on its scan callbacks reach this
        // dialog.
        readerManager.deviceListener = this;
    }

    @Override
    public final void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.cancelButton) {
            dismiss();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        readerManager = ReaderManager.getInstance(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.bluetooth_2_device_list_dialog, null);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        // Holds display names only; positions match devices, which onItemClick relies on.
        deviceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView deviceList = (ListView) view.findViewById(R.id.discoveredDeviceList);
        deviceList.setOnItemClickListener(this);
        deviceList.setAdapter(deviceAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // Results come back later through onDevicesFound or onNoDevicesFound.
        ReaderManager.scanForDevices();
        return builder.create();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The next getInstance call then builds a new ReaderManager whose deviceListener stays
        // null until the next onAttach.
        ReaderManager.clearInstance();
    }

    @Override
    public final void onDevicesFound(List<BluetoothDevice> list) {
        devices = list;
        // Results that arrive before onCreateDialog are kept in devices but not shown until the
        // next call.
        if (deviceAdapter != null) {
            deviceAdapter.clear();
            int index = 0;
            while (index < devices.size()) {
                // A device that reports no name is listed by its address.
                String name = devices.get(index).getName();
                deviceAdapter.add(name != null ? name : devices.get(index).getAddress());
                ++index;
            }
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // selectedDevice is null when the dialog closes without a pick. Arguments must be set; a
        // missing Test_Mode key reads as false. A dialog torn down with its screen, as on a
        // rotation, tells the host nothing, since the user neither picked nor cancelled.
        if (isResumed()) {
            listener.onDeviceSelected(selectedDevice, getArguments().getBoolean("Test_Mode"));
        }
        super.onDismiss(dialog);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // index maps straight into devices because onDevicesFound fills the adapter in the same
        // order from the same list.
        selectedDevice = devices.get(index);
        dismiss();
    }

    @Override
    public final void onStop() {
        // Stop the Bluetooth scan
        LogWriter.logDebug(ReaderManager.class.getSimpleName(), "stopBTScan");
        a_2.T();
        super.onStop();
    }

    public interface DeviceSelectListener {
        void onDeviceSelected(BluetoothDevice selectedDevice, boolean isTestMode);
        void onNoDeviceSelected();
    }

}
