package com.vallanor.pos.fertilizersale;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth devices LaunchActivity found; the one chosen is saved as the printer.
 */
public class BluetoothDialog extends Dialog {

    public BluetoothDialog(final LaunchActivity activity, final List<BluetoothDevice> deviceList) {
        super(activity);
        setTitle("Select Printer");

        List<String> names = new ArrayList<String>();
        for (BluetoothDevice device : deviceList) {
            String name = device.getName();
            names.add(name == null ? device.getAddress() : name + "\n" + device.getAddress());
        }

        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.bluetoothRegister(deviceList.get(position));
                dismiss();
            }
        });
        setContentView(listView);
    }
}
