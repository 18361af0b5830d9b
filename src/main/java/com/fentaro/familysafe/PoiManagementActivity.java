/*
 * Lists the points of interest passed in by the starting intent and lets the user go back.
 * onCreate decodes the string extras into Poi objects and a User, then hands both to a
 * ListButtonAdapter that backs the list view. The back button returns RELOAD_POIS to the caller
 * only when the changed flag is true.
 */
package com.fentaro.familysafe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class PoiManagementActivity extends Activity{
	
    public ListView  listViewPois;     
    Context context;
    
    ArrayList<String> spois;
    ArrayList<Poi> pois;
    
    /**
     * Set to false in onCreate; the back button reads it to decide whether to return RELOAD_POIS
     * or finish with the default result.
     */
    boolean  changed;

    User user;
    
    public static final int RELOAD_POIS = 12;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.poimanagement);
      
      context = getApplicationContext();
      
      changed = false;
      
      // If the intent has no extras bundle, the calls below throw and the outer catch logs it; the
      // list then stays empty, but the back button is still set up because that code sits after
      // the try.
      Bundle b = this.getIntent().getExtras();
		
      try{
    	  
    	 spois = b.getStringArrayList("pois");
    	 
    	 String suser = b.getString("User");
    	 String spassword = b.getString("Password");
    	 user = new User(suser,spassword);
    	 
    	 listViewPois =(ListView)findViewById(R.id.listViewPois);
   		 
   		 // With an empty list no adapter is set and pois stays null.
   		 if(spois.size()>0){
      		pois=new ArrayList<Poi>();
      			
      		// Each entry is "id,name,type,latitude,longitude,radius"
      		for (String s : spois) {
      				// An entry with fewer than six fields or any field that fails to parse is
      				// skipped silently, so one bad string does not drop the others.
      				try{
      					String[] data=s.split(",");
      					      					
      					int id = Integer.parseInt(data[0]);
      					String name = data[1];
      		            int type = Integer.parseInt(data[2]);
      		            double latitude = Double.parseDouble(data[3]);
      		            double longitude = Double.parseDouble(data[4]);
      		            int radius = Integer.parseInt(data[5]);
      		            
      		            pois.add(new Poi(id,name,type,latitude,longitude,radius,this.getApplicationContext()));
      			
      				  }catch(Exception ex2){
      				  }
      			}
      			
   			ListButtonAdapter adapter =new ListButtonAdapter(this, android.R.layout.simple_list_item_1,pois,user);
   			listViewPois.setAdapter(adapter);
   		}
      }catch(Exception ex){
    	  Log.e("BCare", "Exception listing events: " + ex.getMessage());
      }
      
      /*
       * Back to the previous screen
       */      
       Button buttonBack = (Button)findViewById(R.id.buttonPoiManagementBack);
       buttonBack.setOnClickListener(new View.OnClickListener(){
    	   public void onClick(View v){
    		   if(changed){
    			   Intent intent=new Intent();
    			   setResult(RELOAD_POIS,intent);
    			   finish(); 
    		   }else{
    			   finish(); 
    		   }
           }
       });
      
    }
}
