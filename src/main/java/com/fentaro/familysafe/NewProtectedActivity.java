/*
 * Form for a guardian to register a new protected person by phone number and name, using the
 * credentials passed in the User and Password extras. The register button builds a User and a
 * PersonalLocated and starts CreateNewProtectedDataTask, which calls the server off the UI thread
 * and reports the outcome as a dialog or a custom toast. Only a successful creation sets changes.
 * In that case the back button finishes with result code RELOAD_DEVICES; otherwise it finishes
 * without setting a result.
 */
package com.fentaro.familysafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class NewProtectedActivity extends Activity {
    
    private Button buttonBack;
    private Button buttonRegistry;
    String phoneNumber="";
    String name="";
    String User;
    String Password;
    Context context;
    private User user;
    private PersonalLocated personalLocated;
    /**
     * Result code returned to the caller when at least one protected person was created.
     */
    public static final int RELOAD_DEVICES = 11;
    /**
     * Set to true only in onPostExecute after the server call succeeded.
     */
    private boolean changes=false;
    
    ServerCommunicationManager serverCommunicationManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newprotected);
        this.context=getApplicationContext();
        
        this.serverCommunicationManager=new ServerCommunicationManager(this.getString(R.string.Server_url),this.context);
        this.changes=false;
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Stay null when no extras are given and are then passed unchanged into User.
            User = extras.getString("User");
            Password=extras.getString("Password");
        }
        
        buttonBack=(Button)findViewById(R.id.buttonNewProtectedBack);
        buttonBack.setOnClickListener(new Button.OnClickListener() { 
    	    @Override
    	    public void onClick(View v) {
    		if (changes)
    		{
    		    Intent intent=new Intent();
    	            // The result must be set before finish so the caller receives it.
    	            setResult(RELOAD_DEVICES, intent); 
    	            finish();
    		}
    		else
    		{
    		    finish();
    		}
    	    } 
    	});
        
        buttonRegistry=(Button)findViewById(R.id.buttonNewProtected);
        buttonRegistry.setOnClickListener(new Button.OnClickListener() { 

	     @Override
	     public void onClick(View v) {
	    	 
	    	try {
        	 
	    	EditText txt=(EditText)findViewById(R.id.editTextPhoneNumber);
	    	phoneNumber=txt.getText().toString();
	    	// Every plus becomes 00, so a number typed as +34600111222 is sent as 0034600111222.
	    	phoneNumber=phoneNumber.replace("+", "00");
	
	    	txt=(EditText)findViewById(R.id.editTextName);
	    	name=txt.getText().toString();
        
	    	// Stored in fields because the background task reads them; they must exist before
	    	// CreateNewProtected starts it.
	    	user = new User(User,Password);
	    	personalLocated = new PersonalLocated(name,phoneNumber);	
	    	CreateNewProtected();		
	    	
	    	} catch (Exception e) {
        	Toast(getString(R.string.Error_alta));
	    	}
	     } 
        });         
    }
    
    private void ShowAlertDialog(String text) { 

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Family.Safe");
        alertDialogBuilder.setMessage(text);
        alertDialogBuilder.setPositiveButton(getString(R.string.Aceptar),new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog,int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }    
    
    /**
     * Inflates the toast layout with the info icon and the given text, and shows it centred
     * vertically for the long duration.
     */
    private void Toast(String text)  { 
        
        LayoutInflater inflater = getLayoutInflater();
        
        View layout = inflater.inflate(R.layout.toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));
         
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.info);
        TextView toastText = (TextView) layout.findViewById(R.id.text);
        toastText.setText(text);
         
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

   public void CreateNewProtected() {         
       new CreateNewProtectedDataTask().execute();         
   }
 
 // Uses an AsyncTask to create a task on a background thread separated from the user interface
    public class CreateNewProtectedDataTask extends AsyncTask<String, Void, String> {

      /**
       * Built on the activity rather than the application context, because a dialog needs an
       * activity window.
       */
      private final ProgressDialog dialog = new ProgressDialog(NewProtectedActivity.this);

      // can use UI thread here
      protected void onPreExecute() {
          this.dialog.setMessage(getString(R.string.Procesando));
          this.dialog.show();
      }

      // automatically done on worker thread (separate from UI thread)
      protected String doInBackground(final String... args) { 

          // AlreadyExistsException must be caught before Exception, or it would be reported as a
          // generic ERROR.
          String resultado="ALREADY_EXISTS_ERROR";
          
            try {         
              serverCommunicationManager.CreatePersonalLocated(user, personalLocated);
              
              resultado="OK";
            } catch (AlreadyExistsException e) { 
              resultado="ALREADY_EXISTS_ERROR";
            } catch (Exception e) { 
              resultado="ERROR";
            }                      
          return resultado;
      }

      // can use UI thread here
      protected void onPostExecute(final String result) {
          // Dismiss failures are ignored so the outcome message below is still shown.
          try {
             if (this.dialog.isShowing()) {
                this.dialog.dismiss();
             }
          } catch (Exception e) {
          }
          
          if (result.equals("OK")) {
        	 // The confirmation includes the phone number after the plus-to-00 conversion.
        	 ShowAlertDialog(getString(R.string.Alta_protegido_ok)+" "+phoneNumber);
        	 changes=true;
          }
          else if(result.equals("ALREADY_EXISTS_ERROR"))
          {
        	  Toast(getString(R.string.Ya_existe_protegido));
          }
          else if(result.equals("ERROR"))
          {
        	  Toast(getString(R.string.Error_alta));
          }
      }
    }

}
