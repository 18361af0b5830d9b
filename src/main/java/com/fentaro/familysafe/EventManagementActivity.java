/*
 * Settings screen with five toggles, one per alert type, each backed by a boolean in the default
 * SharedPreferences under the same keys AutoStarter reads. onCreate loads each stored value, true
 * when absent, into its toggle. Every click writes the new state at once and sets change. The back
 * button then returns RELOAD_DAEMON as the result code only if some toggle was clicked, so the
 * caller learns that the flags changed.
 */
package com.fentaro.familysafe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

public class EventManagementActivity extends Activity {

	/**
	 * Used only as a result code; the Intent returned with it is empty.
	 */
	public static final int RELOAD_DAEMON = 13;
	
	Context context;
	
	/**
	 * Records clicks, not net changes: switching a toggle off and back on still leaves this true.
	 */
	boolean change = false;
	
	@Override	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.eventmanagement);
		
		context = getApplicationContext();
		
		// Reset on each onCreate, so a recreated activity forgets clicks made before recreation
		// even though those values were already committed.
		change = false;
		
		final Button buttonBack;
		final ToggleButton toggleButtonSOSAlert;
        final ToggleButton toggleButtonArrivingPoi;
        final ToggleButton toggleButtonExitingPoi;
        final ToggleButton toggleButtonEnteringSR;
        final ToggleButton toggleButtonExitingSR;
    
		// Keys never saved default to true, the same as in AutoStarter, so every alert is on until
		// switched off.
		boolean prefNotifySOSAlert = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_SOS_ALERT", true);
        // The arriving-POI toggle is backed by the key NOTIFY_ARRIVING_POI, although the local
        // name says entering.
        boolean prefNotifyEnteringPOI = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_ARRIVING_POI", true);
        boolean prefNotifyExitingPOI = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_EXITING_POI", true);
        boolean prefNotifyExitingSR = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_EXITING_SR", true);
        boolean prefNotifyEnteringSR = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_ENTERING_SR", true);
        
        buttonBack = (Button) findViewById(R.id.buttonEventManagementBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// Only this button reports the change; leaving through the system back key
				// finishes with the default result, RESULT_CANCELED.
				if(change){
					Intent result = new Intent();
		            setResult(RELOAD_DAEMON, result);  
		            finish(); 
		        } else {
		        	// No setResult call on this branch, so the caller receives RESULT_CANCELED.
		        	finish(); 
		        }
			}          
        });
        
        toggleButtonSOSAlert = (ToggleButton) findViewById(R.id.toggleButtonSOSAlert);
        toggleButtonSOSAlert.setChecked(prefNotifySOSAlert);
        
        toggleButtonSOSAlert.setOnClickListener(new View.OnClickListener() { 
             public void onClick(View v) { 
                 // A ToggleButton flips its checked state before the click listener runs, so
                 // isChecked already gives the new value.
                 boolean on = ((ToggleButton) v).isChecked(); 
                 
                 //Obtenemos el editor 
                 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit(); 
                 
                 if (on) { 
                	 editor.putBoolean("NOTIFY_SOS_ALERT", true);
                 } else {
                	 editor.putBoolean("NOTIFY_SOS_ALERT", false);
                 } 
                 
                 //Confirmamos la insercion de los datos 
                 editor.commit(); 
                 
                 // Set on every click, even one that leaves the preference equal to its value at
                 // start.
                 change = true;
             } 
         }); 
        
        // Each remaining toggle repeats the SOS pattern with its own key; a new alert type needs a
        // view id, a preference read, setChecked and a listener that writes its own key.
        toggleButtonArrivingPoi = (ToggleButton) findViewById(R.id.toggleButtonArrivingPoi);
        toggleButtonArrivingPoi.setChecked(prefNotifyEnteringPOI);
        
        toggleButtonArrivingPoi.setOnClickListener(new View.OnClickListener() { 
             public void onClick(View v) { 
                 boolean on = ((ToggleButton) v).isChecked(); 
                 
                 //Obtenemos el editor 
                 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit(); 
                 
                 if (on) { 
                	 editor.putBoolean("NOTIFY_ARRIVING_POI", true);
                 } else {
                	 editor.putBoolean("NOTIFY_ARRIVING_POI", false);
                 } 
                 
                 //Confirmamos la insercion de los datos 
                 editor.commit(); 
                 
                 change = true;
             } 
         });
        
        toggleButtonExitingPoi = (ToggleButton) findViewById(R.id.toggleButtonExitingPoi);
        toggleButtonExitingPoi.setChecked(prefNotifyExitingPOI);
        
        // Writes NOTIFY_EXITING_POI, the key AutoStarter also passes as an extra of the same name
        // to the guardian daemon.
        toggleButtonExitingPoi.setOnClickListener(new View.OnClickListener() { 
             public void onClick(View v) { 
                 boolean on = ((ToggleButton) v).isChecked(); 
                 
                 //Obtenemos el editor 
                 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit(); 
                 
                 if (on) { 
                	 editor.putBoolean("NOTIFY_EXITING_POI", true);
                 } else {
                	 editor.putBoolean("NOTIFY_EXITING_POI", false);
                 } 
                 
                 //Confirmamos la insercion de los datos 
                 editor.commit(); 
                 
                 change = true;
             } 
         });
        
        // Wired before the entering-zone toggle; the order does not matter because each listener
        // touches only its own key.
        toggleButtonExitingSR = (ToggleButton) findViewById(R.id.toggleButtonExitingSR);
        toggleButtonExitingSR.setChecked(prefNotifyExitingSR);
        
        toggleButtonExitingSR.setOnClickListener(new View.OnClickListener() { 
             public void onClick(View v) { 
                 boolean on = ((ToggleButton) v).isChecked(); 
                 
                 //Obtenemos el editor 
                 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit(); 
                 
                 if (on) { 
                	 editor.putBoolean("NOTIFY_EXITING_SR", true);
                 } else {
                	 editor.putBoolean("NOTIFY_EXITING_SR", false);
                 } 
                 
                 //Confirmamos la insercion de los datos 
                 editor.commit(); 
                 
                 change = true;
             } 
         });
        
        toggleButtonEnteringSR = (ToggleButton) findViewById(R.id.toggleButtonEnteringSR);
        toggleButtonEnteringSR.setChecked(prefNotifyEnteringSR);
        
        // Like the other toggles, this listener writes only NOTIFY_ENTERING_SR and leaves the
        // other four keys as they are.
        toggleButtonEnteringSR.setOnClickListener(new View.OnClickListener() { 
             public void onClick(View v) { 
                 boolean on = ((ToggleButton) v).isChecked(); 
                 
                 //Obtenemos el editor 
                 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit(); 
                 
                 if (on) { 
                	 editor.putBoolean("NOTIFY_ENTERING_SR", true);
                 } else {
                	 editor.putBoolean("NOTIFY_ENTERING_SR", false);
                 } 
                 
                 //Confirmamos la insercion de los datos 
                 editor.commit(); 
                 
                 change = true;
             } 
         });
	}
	
}
