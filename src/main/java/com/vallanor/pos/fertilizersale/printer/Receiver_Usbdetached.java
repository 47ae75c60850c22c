/*
 * Reacts to a broadcast by clearing the static USB device fields of Usb_Printer and stopping its
 * shared executor service.
 */
package com.vallanor.pos.fertilizersale.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Receiver_Usbdetached extends BroadcastReceiver  
{

	  @Override
	public void onReceive(Context context, Intent intent) 
	{
		  
		 Log.e("BillSuccessActivity", "removed receiver");
		  Usb_Printer.usbdevice=null;
		  Usb_Printer.mUsb=null;

          if(Usb_Printer.es!=null)
          {
              // True unless the executor is both shut down and terminated; shutdownNow also
              // interrupts running tasks and drops queued ones.
              if(!Usb_Printer.es.isShutdown()||!Usb_Printer.es.isTerminated())    //to terminate the executor service
              {
                  Usb_Printer.es.shutdownNow();
              }
          }
		
	}


	
}
