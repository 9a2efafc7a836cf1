/*
 * Shows Bluetooth devices to pick from and returns the chosen one's address. Paired devices are
 * added in onCreate, and devices found by a scan arrive through mReceiver. Both pass through
 * addDevice, which formats each row as name and address on two lines and skips exact duplicates. A
 * tap cancels any scan, takes the text after the last newline as the address, and finishes.
 */
package com.evmetro.android.exgauge.demoversion;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and, after a scan, the devices found. A tap ends the activity with
 * the device's address under EXTRA_DEVICE_ADDRESS; Back ends it with RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesAdapter;

    // Adds each device that discovery finds
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) addDevice(device);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Set first, so finishing any way other than a tap reports RESULT_CANCELED with no intent.
        setResult(Activity.RESULT_CANCELED);

        mDevicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView devices = findViewById(R.id.devices);
        devices.setAdapter(mDevicesAdapter);
        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBtAdapter.cancelDiscovery();
                // Each row is "name\naddress"
                String info = mDevicesAdapter.getItem(position);
                Intent intent = new Intent();
                // Using lastIndexOf keeps the address right even if the name contains a newline,
                // and a null name still leaves the address last.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.lastIndexOf('\n') + 1));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running scan is cancelled so that startDiscovery begins a fresh one.
                if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
                mBtAdapter.startDiscovery();
            }
        });

        // Registered here and unregistered in onDestroy; found devices arrive on the main thread,
        // where addDevice can update the adapter.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // The listeners read mBtAdapter only when a row or the button is tapped, which happens
        // after this line has run.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
    }

    private void addDevice(BluetoothDevice device) {
        String info = device.getName() + "\n" + device.getAddress();
        // getPosition compares whole strings, so a scanned device already listed as paired under
        // the same name is not added twice.
        if (mDevicesAdapter.getPosition(info) < 0) mDevicesAdapter.add(info);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any scan still running so it does not continue after the list closes.
        if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }
}
