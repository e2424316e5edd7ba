/*
 * Lets the user choose a Bluetooth reader. initView fills the list from the paired devices, then
 * registers for discovery results and starts discovery; both paths feed addDevice, which keeps the
 * devices list and the shown rows in the same order. A tap uses the row position to take the
 * device from that list. The receiver is registered and discovery started only when an adapter
 * exists, and onDestroy undoes both under the same check, so an unregistered receiver is never
 * unregistered.
 */
package com.veltefen.identitysdk.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veltefen.identitysdk.R;
import com.veltefen.identitysdk.bluetoolth.BTData;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices and those found by a discovery started here. A pick stores
 * the device in BTData and returns RESULT_OK; back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends BaseActivity {

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Index-aligned with the rows of listAdapter; addDevice is the only place that adds to either.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;

    /**
     * Adds each device a discovery finds, once.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                addDevice(device);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_list;
    }

    @Override
    protected void initView() {
        ListView listView = findViewById(R.id.lv_devices);
        // Created before any addDevice call, because addDevice writes into it.
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery keeps scanning until cancelled, so it is stopped before the screen
                // closes.
                bluetoothAdapter.cancelDiscovery();
                BTData.setmBD(devices.get(position));
                setResult(RESULT_OK);
                finish();
            }
        });

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No Bluetooth hardware: close at once, before the receiver is registered or discovery
        // started.
        if (bluetoothAdapter == null) {
            finish();
            return;
        }
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetoothAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        // Drops nulls and devices already listed, such as a paired device that discovery finds
        // again.
        if (device == null || devices.contains(device)) {
            return;
        }
        devices.add(device);
        listAdapter.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
            unregisterReceiver(receiver);
        }
    }
}
