/*
 * Shows Bluetooth devices in a list, one row per device, labelled with the device name. The list
 * passed in is handed to the superclass and also kept here, and getView indexes it directly by
 * position. getView inflates the row layout, puts the name into its text1 field and stores the
 * BluetoothDevice itself as the row's tag. A click handler can then read the device straight from
 * the clicked view, as the device-select dialog does.
 */
package com.talvaria.android.wunelliui.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.talvaria.android.vanguard.R;
import com.talvaria.android.wunelliui.widgets.WTextView;

import java.util.ArrayList;

public class AdapterBluetoothDevice extends ArrayAdapter<BluetoothDevice>
{
    private final LayoutInflater inflater;
    private final ArrayList<BluetoothDevice> devices;      

    public AdapterBluetoothDevice( Context context, ArrayList<BluetoothDevice> devices ) 
    {
        super( context, R.layout.wlistitem_dialog_select, android.R.id.text1, devices );
        this.devices    = devices;
        this.inflater   = (LayoutInflater) context.getSystemService(
                          Context.LAYOUT_INFLATER_SERVICE );        
    }

    @Override
    public View getView( int position, View view, ViewGroup parent ) 
    {
        View rowView = inflater.inflate( R.layout.wlistitem_dialog_select, null );
        WTextView text = (WTextView) rowView.findViewById( android.R.id.text1 );
        text.setText( devices.get(position).getName() );
        rowView.setTag( devices.get(position) );
        return rowView;
    }
}
