/*
 * Shows a vehicle's name, battery level, ignition state and temperature passed as string extras,
 * and closes when Accept is pressed.
 */
package com.fentaro.familysafe;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SendLocationDialog extends Activity{

     
	private Button buttonAccept;

	
	String Vehicle = "";
	String BatteryLevel = "";
	String Ignition = "";
	String Temperature = "";

     @Override
     public void onCreate(Bundle savedInstanceState)
     {
       super.onCreate(savedInstanceState);
       
       setContentView(R.layout.sendlocation);
       
       Bundle extras = getIntent().getExtras();
	     // Without extras all four values stay empty; a key missing from an existing bundle gives
	     // null, which string concatenation shows as the text null.
	     if (extras != null) {
	    	 Vehicle = extras.getString("Vehicle");
	    	 BatteryLevel = extras.getString("BatteryLevel");
	    	 Ignition = extras.getString("Ignition");
	    	 Temperature = extras.getString("Temperature");
	     }
	     TextView VehicleName = (TextView) findViewById( R.id.TextViewVehicle );
	     VehicleName.setText(Vehicle);
	     TextView TVBatteryLevel = (TextView) findViewById( R.id.TextViewBatteryLevel );
	     // These labels are fixed Spanish text built in code rather than read from string
	     // resources.
	     TVBatteryLevel.setText("Nivel de batería: " + BatteryLevel + " %"); 
	     TextView TVIgnition = (TextView) findViewById( R.id.TextViewIgnition );
	     TVIgnition.setText("Estado del motor: " + Ignition);
	     TextView TVTemperature = (TextView) findViewById( R.id.TextViewTemperature );
	     TVTemperature.setText("Temperatura: " + Temperature + "ºC."); 
	     
       
       // Closing is the only action, and no result is set for the caller.
       buttonAccept = (Button) findViewById( R.id.buttonAceptar );
       buttonAccept.setOnClickListener( new View.OnClickListener(){
         public void onClick( View v ){
        	 finish();
        }
      });
     
   
     }
     
}
