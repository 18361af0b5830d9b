/*
 * Receiver that starts one of two daemon services from stored state. onReceive saves the context,
 * calls loadPreferences to fill the fields from the default SharedPreferences and from fixed
 * values, then builds the service intent from those fields. The guardian path also calls
 * loadLoginData to read credentials from a file. All work runs synchronously inside onReceive.
 */
package com.fentaro.familysafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Starts a daemon from saved preferences. USER_TYPE_PROTEGIDO starts the protected daemon,
 * USER_TYPE_GUARDIAN starts the guardian daemon only when registered, and any other value starts
 * nothing.
 */
public class AutoStarter extends BroadcastReceiver  {
		
		    /**
		     * Scratch state for one onReceive call: filled by loadPreferences and loadLoginData,
		     * then read while building the intent.
		     */
		    boolean registered;
		    int userType;    
		    String user;
		    String password;
		    Context context;
		    Intent service;
	   	  			
		    //Variables para cargar propiedades
		    String deviceId = "";
		    int trackingPeriod = 0;
		    String serverUrl = "";
		    int serverPort = 0;
		    int workingMode = 0;
		    
		    boolean prefNotifySOSAlert;
		    boolean prefNotifyEnteringPOI;
		    boolean prefNotifyExitingPOI;
		    boolean prefNotifyExitingSR;
		    boolean prefNotifyEnteringSR;
		    
	    	@Override
			public void onReceive(Context context, Intent intent) {
						
				// Must be set first, because loadPreferences and loadLoginData both read this
				// field.
				this.context = context;
				
				try
		    	{
		    		//Se cargan las preferencias
		    		loadPreferences ();
		    	}
		    	catch (Exception ex)
		    	{
		    		// After a failure the fields keep whatever values they held, which on a fresh
		    		// instance are Java defaults such as 0, false and null.
		    		Log.e("MT","AutoStarter. Error al cargar las preferencias");
		    	}
				
				//Se arranca el servicio segun el tipo de usuario y si esta registrado
	            if(userType==LoginActivity.USER_TYPE_PROTEGIDO){
					service = new Intent(context,FamilySafeProtegidoDaemon.class);
	        		        		
	        		//Se establecen ahora los parametros a pasar en el intent        		
	        		service.putExtra("deviceid", deviceId);
	        		service.putExtra("trackingsource", "GPS");
	        		// Numbers travel as strings, so with the values from loadPreferences the
	        		// daemon receives "180", "6006" and "1".
	        		service.putExtra("trackingperiod", String.valueOf(trackingPeriod));	        		
	        		service.putExtra("serverurl", serverUrl);
	        		service.putExtra("serverport", String.valueOf(serverPort));
	        		service.putExtra("workingmode", String.valueOf(workingMode));

	        		try{
	        			// Any exception from startService is caught and discarded, so onReceive
	        			// returns normally either way.
	        			context.startService(service);
	        		}catch (Exception ex){}
				}
				else if(userType==LoginActivity.USER_TYPE_GUARDIAN&&registered){
					service = new Intent(context,FamilySafeGuardianDaemon.class);
			    	
					// Credentials are read only on this path; if the file cannot be read, user and
					// password keep their prior values, null on a fresh instance.
					loadLoginData();
					
			    	service.putExtra("user", user);
			    	service.putExtra("password", password);	    
			    			    					
			    	// Extra keys equal the preference keys, and each flag is true when it was
			    	// never saved.
			    	service.putExtra("NOTIFY_SOS_ALERT", prefNotifySOSAlert);
			        service.putExtra("NOTIFY_ARRIVING_POI", prefNotifyEnteringPOI);
			        service.putExtra("NOTIFY_EXITING_POI", prefNotifyExitingPOI);
			        service.putExtra("NOTIFY_EXITING_SR", prefNotifyExitingSR);
			        service.putExtra("NOTIFY_ENTERING_SR", prefNotifyEnteringSR);
			    				
					try {
						context.startService(service);					
					} catch (Exception ex) {}		
				}
		    }
	    	
	    	private void loadPreferences(){	
	    		
	    		//Se cargan los datos del usuario guardados
	    		userType = PreferenceManager.getDefaultSharedPreferences(context).getInt("USER_TYPE", LoginActivity.USER_TYPE_UNKNOWN);
		        // These defaults apply when the keys were never written.
		        registered = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("REGISTERED", false);
		        
		        prefNotifySOSAlert = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NOTIFY_SOS_ALERT", true);
		        prefNotifyEnteringPOI = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NOTIFY_ARRIVING_POI", true);
		        prefNotifyExitingPOI = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NOTIFY_EXITING_POI", true);
		        prefNotifyExitingSR = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NOTIFY_EXITING_SR", true);
		        prefNotifyEnteringSR = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NOTIFY_ENTERING_SR", true);
		        	       
	    		//Configuracion del servicio que se conectara con el servidor
	    		deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("deviceid", "");
	    		//Periodo fijo de 3 minutos entre localizaciones
	    		trackingPeriod = 3*60;
	             
	    		// The host comes from a string resource, while port and working mode are fixed;
	    		// none of the three is read from preferences.
	    		serverUrl = context.getString(R.string.Server_TCP_IP);
	    		serverPort = 6006;
	    		             
	    		workingMode = 1;

	            // logFile has an empty body, so this summary is built but written nowhere.
	            logFile("AutoStarter. Parameters: Id:" + deviceId + " TrackingPeriod:" + String.valueOf(trackingPeriod) + 
	            		" serverUrl:" + serverUrl + " serverPort:" + serverPort + " workingMode:" + workingMode);		        
	
	    	}
	    	
	    	/**
	    	 * Reads the first line of the file userdata in the app's private files directory as
	    	 * user and the second as password. A one-line file leaves password null because
	    	 * readLine returns null at end of stream; a read error leaves any field not yet read
	    	 * unchanged.
	    	 */
	    	public void loadLoginData(){
	    		try{		    		
	    	        //Se leen usuario y contrasena guardados
	    			FileReader fr = new FileReader (context.getFilesDir()+"/userdata");
	    			BufferedReader br = new BufferedReader(fr);
	                user = br.readLine();
	                password = br.readLine();
	                br.close();
	                fr.close();
	              
	            } catch (Exception ex) {}
	    	}

	        void logFile(String line){
	    	}
}
