/*
 * Activity that shows the events passed in the launching intent's "events" string-list extra and
 * returns EVENTS_READED when OK is pressed. Each string is split into fields, turned into an Event
 * and shown through ListAdapter.
 */
package com.fentaro.familysafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AlertsDialog extends Activity {

	public static final int EVENTS_READED = 10;
	
	ArrayList<String> sevents;
	ArrayList<Event> events;
	ListView listViewAlerts;
	Button buttonOk;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.alertsdialog);    
        
        Bundle extras = getIntent().getExtras();  
    
        try{
        	// A missing extras bundle or list throws here and is only logged, so the list stays
        	// empty while the OK button below still works.
        	sevents = extras.getStringArrayList("events");
        	
        	listViewAlerts = (ListView) findViewById(R.id.listViewAlerts);
        	
        	// An empty list sets no adapter.
        	if(sevents.size()>0){
        		events = new ArrayList<Event>();
        		for (String sEvent:sevents){
        			try{
        				// Expected form is type,name,parameterId,parameterName,timestamp; for
        				// example 3,Phone,7,School plus a timestamp gives eventType 3 and
        				// parameter id 7. A comma inside a field shifts the rest, and a missing or
        				// non-numeric field drops that entry through the outer catch.
        				String[] fields = sEvent.split(",");
        				int eventtype = Integer.parseInt(fields[0]);
        				String name = fields[1];
        				int parameterid = Integer.parseInt(fields[2]);
        				String parametername = fields[3];
        				Calendar date = Calendar.getInstance();
        				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        				try{
        					// A timestamp not matching yyyy-MM-dd HH:mm:ss leaves the current time
        					// from Calendar.getInstance.
        					date.setTime(dateFormat.parse(fields[4]));        		
        				}catch(Exception ex){ 
        					}
        				// The string carries no id or device id, so both are 0; the application
        				// context lets Event.getName load strings.
        				events.add(new Event(0,0,name,parameterid,parametername,eventtype,date,getApplicationContext()));
        			}catch(Exception ex){}
        		}

        		ListAdapter adapter = new ListAdapter(this, android.R.layout.simple_list_item_1, events);
        		listViewAlerts.setAdapter(adapter);
        	}
        }catch(Exception ex){
	    	Log.e("BCare","Exception listing events: "+ex.getMessage());
	    }
        
        buttonOk = (Button) findViewById(R.id.buttonOK);
        buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
	            // EVENTS_READED is sent as the result code itself, not as RESULT_OK.
	            setResult(EVENTS_READED, result);  
	            finish();
			}          
        });
	}
}
