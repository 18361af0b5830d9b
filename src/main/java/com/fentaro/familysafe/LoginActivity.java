/*
 * Entry screen that routes by the USER_TYPE value in default shared preferences. Unknown users go
 * to InitialSelectionActivity and protected users go to ProtegidoActivity. Guardians go to
 * RegistryActivity until REGISTERED is set; otherwise they see the login form. If automatic login
 * is set and the activity was started without extras, it reads the saved credentials from the
 * private file userdata and goes straight to FamilySafeGuardian with User and Password extras.
 * Otherwise the login button saves both checkbox flags, writes or deletes the credentials file,
 * and then launches FamilySafeGuardian the same way.
 */
package com.fentaro.familysafe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;

public class LoginActivity extends Activity {

    /**
     * Values stored under the USER_TYPE preference key; a missing key reads as USER_TYPE_UNKNOWN.
     */
    public final static int USER_TYPE_UNKNOWN = 0;
    public final static int USER_TYPE_GUARDIAN = 1;
    public final static int USER_TYPE_PROTEGIDO = 2;
    
    private Button buttonLogin;
    /**
     * Filled by loadActivityParameters from the form fields; the login click handler uses its own
     * locals instead.
     */
    String sUser="";
    String sPassword="";
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        int iTipoUser;        
        
        Intent intent;
        Bundle bundle;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Application context used for the credentials file, both for writing and deleting it.
        this.context=getApplicationContext();
        
        final CheckBox checkBoxUserPass = (CheckBox)findViewById(R.id.checkBox1);
        final CheckBox checkBoxStartSession = (CheckBox)findViewById(R.id.checkBox2); 
        
        iTipoUser = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("USER_TYPE", USER_TYPE_UNKNOWN);
        
        if(iTipoUser==USER_TYPE_UNKNOWN) {
            intent = new Intent(this, InitialSelectionActivity.class);
            startActivity(intent);
            finish();
        } else if(iTipoUser==USER_TYPE_GUARDIAN) {

            boolean registered = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("REGISTERED", false);
            
            Log.i("BCare", "Registro de aplicación: "+registered);
            
            if(!registered) {
                intent = new Intent(this, RegistryActivity.class);
                startActivity(intent);
                finish();
            } else {
              
                boolean InicioAutomaticoSesion = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("INICIO_AUTOMATICO_SESION", false);
                if (InicioAutomaticoSesion==true)
                {
                  // With extras present, automatic login is skipped and the form is only
                  // prefilled, with both boxes ticked.
                  bundle = getIntent().getExtras();
                  if(bundle==null)
                  {
                      checkBoxStartSession.setChecked(true);
                      // Order matters: loadLoginData fills the EditTexts from the file, and
                      // loadActivityParameters then copies those fields into sUser and sPassword
                      // for the intent.
                      loadLoginData();
                      loadActivityParameters();
                      
                      final InputMethodManager imm = (InputMethodManager) getSystemService(
                              INPUT_METHOD_SERVICE);
                      imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.editTextPassword)).getWindowToken(), 0);
                      
                      intent = new Intent(this, FamilySafeGuardian.class);
                      intent.putExtra("User", sUser);
                      intent.putExtra("Password",sPassword);
                      startActivity(intent);
                      finish();
                      // Returning here skips wiring the login button on an activity that is
                      // already finishing.
                      return;
                  } else {
                      checkBoxStartSession.setChecked(true);
                      checkBoxUserPass.setChecked(true);
                      loadLoginData();
                  }
                }
                else
                {
                    checkBoxStartSession.setChecked(false);
                }
    
                boolean SaveUserPass = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("GUARDAR_USUARIO_CONTRASENA", false);
                if (SaveUserPass==true)
                {
                    checkBoxUserPass.setChecked(true);
                    // May reread the file after the automatic-login branch already did; the fields
                    // end with the same contents.
                    loadLoginData();
                }
                else
                {
                    checkBoxUserPass.setChecked(false);
                }
                
                buttonLogin=(Button)findViewById(R.id.button1); 
                
    
                buttonLogin.setOnClickListener(new Button.OnClickListener() { 

                    @Override
                    public void onClick(View v) {

                        String sUser;
                        String sPassword;

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

                        final CheckBox checkBoxUserPass = (CheckBox)findViewById(R.id.checkBox1);
                        final CheckBox checkBoxStartSession = (CheckBox)findViewById(R.id.checkBox2);

                        // Flags are only queued in the editor; nothing is stored until commit
                        // below.
                        if (checkBoxUserPass.isChecked()==true) {
                            editor.putBoolean("GUARDAR_USUARIO_CONTRASENA", true);

                        } else {
                            editor.putBoolean("GUARDAR_USUARIO_CONTRASENA", false);
                        }               

                        EditText txt=(EditText)findViewById(R.id.editTextUser);
                        sUser=txt.getText().toString();

                        txt=(EditText)findViewById(R.id.editTextPassword);
                        sPassword=txt.getText().toString();

                        try {
                            // Credentials are kept if either box is ticked, because automatic
                            // login needs them later; otherwise the file is deleted. Errors from
                            // either path are ignored.
                            if (checkBoxUserPass.isChecked() || checkBoxStartSession.isChecked())
                                SaveFile(sUser,sPassword);
                            else
                                context.deleteFile("userdata");
                        } catch(Exception e) {
                        }

                        if (checkBoxStartSession.isChecked()==true) {
                            editor.putBoolean("INICIO_AUTOMATICO_SESION", true);

                        }
                        else
                        {
                            editor.putBoolean("INICIO_AUTOMATICO_SESION", false);
                        }    

                        editor.commit();    

                        // Updates the fields from the form, though the intent below is built from
                        // the click handler's own locals.
                        loadActivityParameters();

                        final InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.editTextPassword)).getWindowToken(), 0);

                        Intent intent;                
                        intent = new Intent(LoginActivity.this, FamilySafeGuardian.class);
                        intent.putExtra("User", sUser);
                        intent.putExtra("Password",sPassword);
                        startActivity(intent);
                        finish();

                    } 
                }); 
            }
        } else if (iTipoUser==USER_TYPE_PROTEGIDO) {
            intent = new Intent(this, ProtegidoActivity.class);
            startActivity(intent);
            finish();            
        }
    }

    /**
     * Writes the user, a CRLF, then the password, as bytes in the default charset; for example
     * user ana and password pw1 give ana\r\npw1, which BufferedReader.readLine returns as two
     * lines. Write errors are dropped silently.
     */
    public void SaveFile(String User, String Password) {
        try {
            //Write file
            String filename = "userdata";
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(User.getBytes());
            fos.write("\r\n".getBytes());
            fos.write(Password.getBytes());
            fos.close();
        } catch(Exception e) {
        }   
    }


    public void loadActivityParameters() { 

        EditText txt=(EditText)findViewById(R.id.editTextUser);                
        sUser=txt.getText().toString();

        txt=(EditText)findViewById(R.id.editTextPassword);
        sPassword=txt.getText().toString();
    } 

    public void loadLoginData() {

        EditText txt;
        FileReader fr;
        BufferedReader br;
        String sReadUser="";
        String sReadPassword="";

        try{
            // Same file that openFileOutput writes, since it lives in getFilesDir.
            fr = new FileReader(context.getFilesDir()+"/userdata");
            br = new BufferedReader(fr);
            // If the file is missing the exception leaves both values as empty strings, so the
            // fields are cleared.
            sReadUser = br.readLine();
            sReadPassword = br.readLine();
            br.close();
            fr.close();
        } catch (Exception e) {
        }

        txt=(EditText)findViewById(R.id.editTextUser);
        txt.setText(sReadUser);

        txt=(EditText)findViewById(R.id.editTextPassword);
        txt.setText(sReadPassword);    
    }
}
