/*
 * Shows each Poi in a row with its name, type text, an optional image capped at 100 by 100, and a
 * delete button. Pressing delete stores the row's position and item in shared fields, then starts
 * a DeletePoiDataTask. The task asks the server to delete that item for currentUser while a
 * progress dialog is shown. On success the item is removed from the list, the adapter is
 * reattached to the PoiManagementActivity's list view, and that activity's changed flag is set.
 * The context must be that activity for the success path to work, because onPostExecute casts it.
 */
package com.fentaro.familysafe;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ListButtonAdapter extends ArrayAdapter<Poi> {
    
    private static class ViewHolder {
    }
    
    private Context context;
    /**
     * The same list object handed to the superclass, so removing from it in onPostExecute changes
     * the rows the adapter serves.
     */
    private ArrayList<Poi>pois;
    /**
     * Self-reference so the inner task can pass this adapter back to the list view without naming
     * the outer instance.
     */
    ListButtonAdapter thisObject;
    /**
     * These two are written by the click handler and read when the task finishes, so they always
     * hold the row clicked most recently.
     */
    int currentPosition;
    Poi poiToDelete;
    User currentUser;
    ServerCommunicationManager serverCommunicationManager;
    
    public ListButtonAdapter(Context context, int resourceId, ArrayList<Poi>pois,User currentUser) {
        super(context, resourceId, pois);
        this.context = context;
        this.pois=pois;
        this.currentUser=currentUser;
        this.thisObject=this;
        // The server address comes from a string resource, so every adapter talks to the same
        // configured server.
        this.serverCommunicationManager = new ServerCommunicationManager(context.getString(R.string.Server_url), context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View v = convertView;
      
      // A recycled row is reused as is; only a fresh row is inflated from the listitembutton
      // layout.
      if (v == null) {
          LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.listitembutton, null);
      }
      
      final Poi poi = pois.get(position);
      if (poi != null) {
          TextView textViewPoi = (TextView) v.findViewById(R.id.poiname);
          TextView textViewPoiType = (TextView) v.findViewById(R.id.poitype);

          ImageView avatar=(ImageView) v.findViewById(R.id.avatar);
          if (textViewPoi != null) {
              textViewPoi.setText(poi.getName());                            
          }

          if (textViewPoiType != null) {
              textViewPoiType.setText(poi.getTypeString()); 
          }
          
          // Image and size limits are applied only when the Poi has a drawable, so rows without
          // one keep whatever the view already shows.
          if (avatar != null && poi.getImage()!=null) {
              avatar.setImageDrawable(poi.getImage());
              avatar.setAdjustViewBounds(true);
              avatar.setMaxHeight(100);
              avatar.setMaxWidth(100);
          }
          
          Button buttonListDeletePoi = (Button) v.findViewById(R.id.buttonListDeletePoi);
          // The listener captures this call's final position, which is later used both to fetch
          // the item and to remove it.
          buttonListDeletePoi.setOnClickListener(new View.OnClickListener() { 
              @Override
              public void onClick(View v) {
                
                  currentPosition=position;
                  poiToDelete=pois.get(position);
                  DeletePoi();
              }
          });

      }

      return v;
    }
    
    public void DeletePoi() {         
        // The two null arguments are ignored, since doInBackground never reads args.
        new DeletePoiDataTask().execute(null,null);       
    }
    
    
    
 // Uses an AsyncTask to create a task on a background thread separated from the user interface
    public class DeletePoiDataTask extends AsyncTask<String, Void, String> {

      /**
       * Result codes passed from doInBackground to onPostExecute; any failure of the server call
       * collapses to ERROR.
       */
      private static final String ERROR = "1";
      private static final String OK = "0";
      /**
       * Built from the adapter's context when the task object is created, before onPreExecute
       * shows it.
       */
      private final ProgressDialog dialog = new ProgressDialog(context);

      // can use UI thread here
      protected void onPreExecute() {
          this.dialog.setMessage(context.getString(R.string.Procesando));
          this.dialog.show();
      }

      // automatically done on worker thread (separate from UI thread)
      protected String doInBackground(final String... args) { 

          String resultado=ERROR;
          
          try {         
               serverCommunicationManager.DeletePoi(currentUser, poiToDelete);
               resultado=OK;
            } catch (Exception e) { 
              resultado=ERROR;
            }                      
          return resultado;
      }

      // can use UI thread here
      protected void onPostExecute(final String result) {
          try {
             if (dialog.isShowing()) {
                dialog.dismiss();
             }

             // result is always one of the two constants above, so this tells success from any
             // server exception.
             if (result==OK) {

                  // The toast wording depends on whether the deleted item is a security zone or
                  // another kind of point.
                  if (poiToDelete.getType()!=Poi.POI_TYPE_SECURITY_ZONE) {	                         	                 
                      Toast.makeText(context,context.getString(R.string.Punto_interes_borrado), Toast.LENGTH_LONG).show(); 	  
                  } else {
                      Toast.makeText(context,context.getString(R.string.Zona_seguridad_borrada), Toast.LENGTH_LONG).show();
                  }    
                  // Remove by the stored position, then setting the adapter again redraws the
                  // list; the changed flag tells the activity its data was modified.
                  pois.remove(currentPosition);
                  ((PoiManagementActivity)context).listViewPois.setAdapter(thisObject);
                  ((PoiManagementActivity)context).changed=true;
  	         } else {
  	             if (poiToDelete.getType()!=Poi.POI_TYPE_SECURITY_ZONE) {	                         	                 
  	                 Toast.makeText(context,context.getString(R.string.Punto_interes_error_borrando), Toast.LENGTH_LONG).show(); 
  	             } else {
  	                 Toast.makeText(context,context.getString(R.string.Zona_seguridad_error_borrando), Toast.LENGTH_LONG).show();
  	             }
  	         }
          } catch (Exception e) {
          }
      }
    }
}
