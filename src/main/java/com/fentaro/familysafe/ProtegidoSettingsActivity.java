/*
 * Edits the device settings and saves them only after the server accepts the device id. onCreate
 * fills the form from string extras; Save normalizes the id and starts verifyDeviceIdDataTask,
 * which sends it to the server on a worker thread. Back on the UI thread, a reply starting with OK
 * causes the form fields to be parsed and written to the default shared preferences, followed by a
 * confirmation dialog whose button returns RESULT_OK. Any other reply, including the empty string
 * left by a failed request, shows an error toast and saves nothing.
 */
package com.fentaro.familysafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obderia.communicator.Communicator;

import java.net.URLEncoder;

public class ProtegidoSettingsActivity extends Activity {
	private EditText editTextDeviceId;
	private EditText editTextReportPeriod;
	private EditText editTextServerUrl;
	private EditText editTextServerPort;
	
	private Spinner spinnerWorkingMode;
	
	private Button buttonSave;
	private Button buttonCancel;
	
	/**
	 * The activity itself, needed because AlertDialog.Builder must be given a context that has a
	 * window.
	 */
	final Context context = this;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
	     
	     setContentView(R.layout.protegidosettings);
	     
	     editTextDeviceId = (EditText)findViewById(R.id.editTextDeviceId);
	     editTextReportPeriod = (EditText)findViewById(R.id.editTextReportPeriod);
	     editTextServerUrl = (EditText)findViewById(R.id.editTextServerUrl);
	     editTextServerPort = (EditText)findViewById(R.id.editTextServerPort);
	     
	     spinnerWorkingMode = (Spinner)findViewById(R.id.spinnerWorkingMode);
	     
	     
	     buttonSave = (Button)findViewById(R.id.buttonSave);
	     buttonCancel = (Button)findViewById(R.id.buttonCancel);
	     
	     Bundle  extras = getIntent().getExtras();
	     
	     if (extras != null) {
	    	editTextDeviceId.setText(extras.getString("deviceid"));
	    	editTextReportPeriod.setText(extras.getString("trackingperiod"));
	    	editTextServerUrl.setText(extras.getString("serverurl"));
	    	editTextServerPort.setText(extras.getString("serverport"));
	    	// workingmode arrives as a string and must parse as an int; the value is used directly
	    	// as the spinner position.
	    	int workingMode = Integer.parseInt(extras.getString("workingmode")); 
	    	spinnerWorkingMode.setSelection(workingMode);
	     }
	     
	     buttonSave.setOnClickListener(new View.OnClickListener(){
	       	   public void onClick(View v){
	       		   try{
	       			   // Every plus sign becomes 00, so +12345 is checked and stored as 0012345;
	       			   // any exception in this handler is swallowed.
	       			   String deviceId = editTextDeviceId.getText().toString().replace("+", "00");
	       			   verifyDeviceId(deviceId);	       		         		   
	       		   }catch(Exception ex){}	       				
	           }
	       });
	     
	     buttonCancel.setOnClickListener(new View.OnClickListener(){
	       	   public void onClick(View v){
	       		   finish();
	          }
	      });
	     
	 }
	 
	 
	 void verifyDeviceId(String strdeviceId){
		 new verifyDeviceIdDataTask().execute(strdeviceId);
	 }
	 public class verifyDeviceIdDataTask  extends AsyncTask<String, Void, String> 
	 {
		 private final ProgressDialog dialog = new ProgressDialog(ProtegidoSettingsActivity.this);
		 /**
		  * Filled from the form only after the server accepts the id, then written to preferences.
		  */
		 int trackingPeriod=0;
		 String serverUrl = "";
		 int serverPort = 0;
		 int workingMode = 0;
		 String deviceId = "";
	       // can use UI thread here
	 
	       protected void onPreExecute() {
	    	   dialog.setMessage(getString(R.string.Verificando));
	           dialog.show();
	       }
	              // automatically done on worker thread (separate from UI thread)
	       protected String doInBackground(final String... parametros) 
	       {
	       	String respuesta="";
	       	try{
	       		Communicator comm= new Communicator();
	       		// The id is URL-encoded as a query parameter; if the request throws, respuesta
	       		// stays empty and deviceId keeps its empty default.
	       		respuesta= comm.executeHTTPGet(getString(R.string.Server_IP) + "/manager.aspx?cmd=verifydeviceidv2&deviceid=" + URLEncoder.encode(parametros[0], "UTF-8"));
	       		deviceId = parametros[0];
	       	}catch(Exception ex){	
	         				
	 		}
	       	return respuesta;
	       }  
	       
	       protected void onPostExecute(final String result) {
	      	if (dialog.isShowing()) {
	               dialog.dismiss();
	            }
	    	// Because startsWith is used, any reply that begins with OK counts as accepted.
	    	if(result.startsWith("OK")){	    
	    		try{
	    			// If the period or port field is not a whole number, parsing throws and the
	    			// method returns before commit, with the progress dialog already closed and no
	    			// message shown.
	    			trackingPeriod = Integer.parseInt(editTextReportPeriod.getText().toString());
	    			serverUrl = editTextServerUrl.getText().toString();
	    			serverPort = Integer.parseInt(editTextServerPort.getText().toString());
	    			workingMode = spinnerWorkingMode.getSelectedItemPosition();
	    			
	    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	 		        SharedPreferences.Editor editor = prefs.edit();
	 		        // The three numeric settings are stored as ints even though they arrived as
	 		        // string extras, so they must be read back with getInt.
	 		        editor.putString("deviceid", deviceId);
	 		        editor.putInt("trackingperiod", trackingPeriod);
	 		        editor.putString("serverurl", serverUrl);
	 		        editor.putInt("serverport", serverPort);
	 		        editor.putInt("workingmode", workingMode);
	 		        editor.commit();	 		        
	    		}catch(Exception ex){
		    		return;
		    	}
	 		        
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	     		alertDialogBuilder.setTitle("Family.Safe");
	     		alertDialogBuilder.setMessage(getString(R.string.Numero_telefono_guardado));
	     		alertDialogBuilder.setPositiveButton(getString(R.string.Aceptar),new DialogInterface.OnClickListener() {
	     			public void onClick(DialogInterface dialog,	int id){
	     				// setResult is called only here, so leaving through Cancel keeps the
	     				// default cancelled result.
	     				setResult(RESULT_OK);
	     				finish();
	     			}
	     			});
	    				
	     		AlertDialog alertDialog = alertDialogBuilder.create();
	     		alertDialog.show();
	    	}else{
	    		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.Numero_telefono_incorrecto), Toast.LENGTH_LONG);
	    		toast.show();
	    	}
	       }
	 }
}
