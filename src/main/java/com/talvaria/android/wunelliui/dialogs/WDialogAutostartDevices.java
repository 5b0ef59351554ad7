/*
 * A full-screen dialog that lists the Bluetooth devices already bonded to this device and reports
 * the chosen device's address to the host. The host activity must implement
 * IDeviceSelectDialogListener. Tapping a row passes the address; the close button and cancel pass
 * null.
 */
package com.talvaria.android.wunelliui.dialogs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.talvaria.android.vanguard.R;
import com.talvaria.android.wunelliui.adapters.AdapterBluetoothDevice;

import java.util.ArrayList;

public class WDialogAutostartDevices extends DialogFragment 
{
  public static final String   TAG_DIALOG_DEVICES = "dialog_devices";
  private IDeviceSelectDialogListener listener;

  public interface IDeviceSelectDialogListener {
      void onDeviceSelectDialogClosed( String selectedAddress );
  }
  
  
  /** 
   * Creates a new instance of this dialog.<br>
   * To get a callback, make sure the context implements IDeviceSelectDialogListener.
   */
   public static WDialogAutostartDevices newInstance()
   {
       WDialogAutostartDevices dialog = new WDialogAutostartDevices();
       return dialog;
   }
  
  
  /**
   * Fails at attach time with a ClassCastException naming the context if the host does not
   * implement the listener. The item and close click handlers then call the listener without a
   * null check.
   */
  @Override
  public void onAttach (Context context) 
  {
    super.onAttach( context );
    try 
    {
        listener = (IDeviceSelectDialogListener)context;
    }
    catch(ClassCastException e) {
        throw new ClassCastException( context.toString() + " must implement IDeviceSelectDialogListener" );
    }
  }
  
  
  /**
   * A back press or outside touch counts as choosing no device, reported as a null address.
   */
  @Override              
  public void onCancel( DialogInterface dialog )
  { 
      if ( listener != null )
      {
          listener.onDeviceSelectDialogClosed( null );
          dismiss();
      }
  }
  
  
  @Override
  public void onCreate( Bundle savedInstanceState ) 
  {
    super.onCreate( savedInstanceState );
    // Frameless, no-title style so the layout's own background fills the screen.
    setStyle( STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar );
  }

  
  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
  {
    // Make dialog transparent!
    getDialog().getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );

    View view = inflater.inflate( R.layout.wdialog_itemselect, container );    
    ListView listView = (ListView) view.findViewById( R.id.wdialog_itemselect_listview );
    listView.setEmptyView( view.findViewById(R.id.wdialog_itemselect_emptyelement) );
    
    // enter data
    ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(0);
    // When getDefaultAdapter returns null, as on hardware without Bluetooth, the list stays empty
    // and the empty view set above is shown.
    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();    
    
    if ( bta != null ) {
        devices.addAll( bta.getBondedDevices() );
    }
    // Each row's tag holds its BluetoothDevice, which the click handler below relies on.
    listView.setAdapter( new AdapterBluetoothDevice(getActivity(), devices) );
    
    listView.setOnItemClickListener( new AdapterView.OnItemClickListener() 
    {
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) 
        {     
            // Reads the device from the row tag rather than by position. A row without a tag
            // closes the dialog with no callback.
            BluetoothDevice btd = (BluetoothDevice) view.getTag();
            if ( btd != null ) {
                listener.onDeviceSelectDialogClosed( btd.getAddress() );
            }
            dismiss();
        }
    });
    
    // close button
    View closeButton = view.findViewById( R.id.wdialog_itemselect_btn_close );        
    closeButton.setOnClickListener( new View.OnClickListener() 
    {     
        @Override
        public void onClick( View v ) 
        {
          // A null address means no device was chosen, the same as cancel.
          listener.onDeviceSelectDialogClosed( null );
          dismiss();
        }
    });
    
    return view;
  }
}
