/*
 * Registers a new account from the entered user name and password, then lets the user continue to
 * login. The register button builds a User and starts RegistryMobileAccessDataTask, which calls
 * ServerCommunicationManager on a worker thread and reduces the outcome to one of three result
 * strings. On success the REGISTERED flag is saved in the default shared preferences, the start
 * button is shown and registration is disabled; the start button opens LoginActivity with
 * AutoLogin set to false and closes this screen.
 */
package com.fentaro.familysafe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class RegistryActivity extends Activity{
	
	Context context;
	
	private Button buttonRegistry;
	private Button buttonStart;
	
	ServerCommunicationManager serverCommunicationManager;
   
	/**
	 * Assigned on the UI thread in the click handler and read by doInBackground, so it must be set
	 * before the task is executed.
	 */
	User user;
	String sUser ="";
	String sPassword="";

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.registry);
      
      context=getApplicationContext();
      
      
      serverCommunicationManager=new ServerCommunicationManager(getString(R.string.Server_url),context);
      
      buttonRegistry = (Button)findViewById(R.id.button1);
  	  buttonRegistry.setOnClickListener(new View.OnClickListener(){
  	      public void onClick(View v){
  	    	  try{
	  				EditText txt = (EditText) findViewById(R.id.editTextUser);
	  				sUser=txt.getText().toString();
	  								
	  				txt =(EditText) findViewById(R.id.editTextPassword);
	  				sPassword=txt.getText().toString();
	  				
	  				user = new User(sUser,sPassword);
	  				RegistryMobileAccess();	
  	    	  }catch(Exception ex){
  	    		Toast(getString(R.string.Error_alta));
  	    	  }
  	      }
  	  });
  	
  	 buttonStart = (Button) findViewById(R.id.buttonStart);
     buttonStart.setOnClickListener(new View.OnClickListener(){
        public void onClick(View v){
        		Intent intent = new Intent(RegistryActivity.this, LoginActivity.class);
        		// Passed as the string false, not as a boolean extra.
        		intent.putExtra("AutoLogin", "false");
        		startActivity(intent);
        		finish();
	     }
     });
    }
	
	/**
	 * Shows a custom toast from the toast layout with the info icon; the method has the same name
	 * as the widget class, so Toast(...) calls this method and new Toast(...) builds the widget.
	 */
	private void Toast(String strToast){
		 LayoutInflater inflater = getLayoutInflater();
			 
		 View layout = inflater.inflate(R.layout.toast,(ViewGroup) findViewById(R.id.toast_layout_root));

	     ImageView image = (ImageView) layout.findViewById(R.id.image);
		
	     image.setImageResource(R.drawable.info);
		 	
	     TextView text = (TextView) layout.findViewById(R.id.text);
	     
	     text.setText(strToast);

		 Toast toast = new Toast(getApplicationContext());
	     toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	     toast.setDuration(Toast.LENGTH_LONG);
		 toast.setView(layout);
	     toast.show();
	}
	
 public void RegistryMobileAccess(){
	 
	 new RegistryMobileAccessDataTask().execute();
 }
 
public class RegistryMobileAccessDataTask  extends AsyncTask<String, Void, String> {
		
	
       private final ProgressDialog dialog = new ProgressDialog(RegistryActivity.this);

 	
       protected void onPreExecute() {
    	    	   dialog.setMessage(getString(R.string.Procesando));
           dialog.show();
       };

              // automatically done on worker thread (separate from UI thread)
       protected String doInBackground(final String... parametros) {
    	   
    	    // Every path below reassigns this value. The AlreadyExistsException catch sits before
    	    // the general one so that case gets its own result string.
    	    String respuesta="ALREADY_EXISTS_ERROR";
 		   try{
 			   serverCommunicationManager.RegistryMobileAccess(user);
 			  respuesta="OK";
 		   }catch(AlreadyExistsException ex2){
 			   respuesta="ALREADY_EXISTS_ERROR";
 		   }catch(Exception ex){
 			  respuesta="ERROR";
		   }
		   
 		   return respuesta;
 	   }  
       
       
	         
       protected void onPostExecute(final String result) {

    	   // Failures while dismissing the progress dialog are ignored so the result is still
    	   // handled.
    	   try {
    	            if (dialog.isShowing()) {
    	               dialog.dismiss();
    	            }
    	        } catch (Exception e) {}	    	
    	   
       	if(result.equals("OK")){
       		Toast(getString(R.string.Registro_completado));
       		
       		// Remember that registration succeeded
       		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 		    SharedPreferences.Editor editor = prefs.edit();
 		    editor.putBoolean("REGISTERED", true);
 		    editor.commit();
 		    // Showing start and disabling register means the form cannot be submitted again from
 		    // this screen after success.
 		    buttonStart.setVisibility(View.VISIBLE);
 		    buttonRegistry.setEnabled(false);
       	}else if(result.equals("ALREADY_EXISTS_ERROR")){
       		Toast(getString(R.string.Ya_existe_usuario_con_ese_correo));
       	}else if(result.equals("ERROR")){
       		Toast(getString(R.string.Error_alta));
       	}
       }


	     } 
	}
