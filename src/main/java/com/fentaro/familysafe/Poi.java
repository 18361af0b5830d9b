/*
 * Describes one point of interest on a map: an id, a name, a numeric type code, a coordinate and
 * an integer radius, plus an icon and the map marker and circle drawn for it. The constructor
 * looks up the icon from the type through the supplied Context, so that context must already be
 * able to serve resources when the object is built. getTypeString also reads its label through the
 * same context each time it is called. The marker and circle start null and are filled in by
 * callers through their setters, so the point can keep the map objects that show it.
 */
package com.fentaro.familysafe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class Poi {
	/**
	 * Type codes are compared by plain value with the type passed to the constructor, so they must
	 * match the numbers the caller supplies; the set has gaps (7, 20 and 23 have no constant, and
	 * park is 42), and codes 43 to 45 sit apart from the rest.
	 */
	public static final int POI_TYPE_HOUSE = 1;
	public static final int POI_TYPE_STORE = 2;
	public static final int POI_TYPE_CLIENT = 3;
	public static final int POI_TYPE_OFFICE = 4;
	public static final int POI_TYPE_GARAGE = 5;
	public static final int POI_TYPE_MARKET = 6;
	public static final int POI_TYPE_PARK = 42;

	public static final int POI_TYPE_AIRPORT = 8;
	public static final int POI_TYPE_BUS_STATION = 9;
	public static final int POI_TYPE_METRO_STATION = 10;
	public static final int POI_TYPE_TRAIN_STATION = 11;
	public static final int POI_TYPE_MALL = 12;
	public static final int POI_TYPE_POLICE_STATION = 13;
	public static final int POI_TYPE_CASINO = 14;
	public static final int POI_TYPE_LIBRARY = 15;
	public static final int POI_TYPE_CONSTRUCTION = 16;
	public static final int POI_TYPE_HARBOR = 17;
	public static final int POI_TYPE_MUSEUM = 18;
	public static final int POI_TYPE_PARKING = 19;
    
	public static final int POI_TYPE_FERRY = 21;
	public static final int POI_TYPE_GAS_STATION = 22;

	public static final int POI_TYPE_HOSPITAL = 24;
	public static final int POI_TYPE_CINE = 25;
	
	/**
	 * POI_TYPE_NURSING_HOME has no branch in GetPoiDrawable or getTypeString, so such a point gets
	 * a null image and an empty type string.
	 */
	public static final int POI_TYPE_NURSING_HOME = 45;
	public static final int POI_TYPE_SCHOOL = 44;
	public static final int POI_TYPE_SECURITY_ZONE = 43;

	private int id;
    private String name;
    private int type;
    private double latitude;
    private double longitude;
    private Context context;
    private int radius;
    
    /**
     * Icon cached once by the constructor; setImage can replace it, while calling GetPoiDrawable
     * again builds a new drawable without updating this field.
     */
    private Drawable image;
    
    /**
     * Both map objects start null and are only set through setMapMarker and setMapCircle.
     */
    private com.google.android.gms.maps.model.Marker mapMarker;
    private com.google.android.gms.maps.model.Circle mapCircle;
   
    public Poi(int _id,String _name,int _type,double _latitude,double _longitude,int _radius,Context _context){
    	id=_id;
    	name=_name;
    	type=_type;
    	latitude=_latitude;
    	longitude=_longitude;
    	// context must be assigned before the next statement, because GetPoiDrawable reads
    	// resources through it; moving the image line above this one would throw a
    	// NullPointerException.
    	context = _context;
    	radius=_radius;
       	image=GetPoiDrawable();
    }
    
    /**
     * Maps the type code to a drawable resource through a chain of equality checks, so the first
     * match wins, and a code with no branch leaves d null; POI_TYPE_SECURITY_ZONE is the only type
     * mapped to circlesr instead of a drawable whose name ends in 32.
     */
    public Drawable GetPoiDrawable(){
    	Drawable d = null;
    	Resources res = this.context.getResources();
    	
    	if(type == POI_TYPE_HOUSE) d=res.getDrawable(R.drawable.house32);
    	else if(type == POI_TYPE_STORE) d=res.getDrawable(R.drawable.store32);    	
    	else if(type == POI_TYPE_CLIENT) d=res.getDrawable(R.drawable.client32);    	
    	else if(type == POI_TYPE_OFFICE) d=res.getDrawable(R.drawable.office32);    	
    	else if(type == POI_TYPE_GARAGE) d=res.getDrawable(R.drawable.garage32);
    	else if(type == POI_TYPE_MARKET) d=res.getDrawable(R.drawable.market32);
    	else if(type == POI_TYPE_PARK) d=res.getDrawable(R.drawable.park32);
    	else if(type == POI_TYPE_AIRPORT) d=res.getDrawable(R.drawable.airport32);
    	else if(type == POI_TYPE_BUS_STATION) d=res.getDrawable(R.drawable.busstation32);
    	else if(type == POI_TYPE_METRO_STATION) d=res.getDrawable(R.drawable.metrostation32);
    	else if(type == POI_TYPE_TRAIN_STATION) d=res.getDrawable(R.drawable.trainstation32);
    	else if(type == POI_TYPE_MALL) d=res.getDrawable(R.drawable.mall32);
    	else if(type == POI_TYPE_POLICE_STATION) d=res.getDrawable(R.drawable.police32);
    	else if(type == POI_TYPE_CASINO) d=res.getDrawable(R.drawable.casino32);
    	else if(type == POI_TYPE_LIBRARY) d=res.getDrawable(R.drawable.library32);
    	else if(type == POI_TYPE_CONSTRUCTION) d=res.getDrawable(R.drawable.construction32);
    	else if(type == POI_TYPE_HARBOR) d=res.getDrawable(R.drawable.harbor32);
    	else if(type == POI_TYPE_MUSEUM) d=res.getDrawable(R.drawable.museum32);
    	else if(type == POI_TYPE_PARKING) d=res.getDrawable(R.drawable.parking32);
    	else if(type == POI_TYPE_FERRY) d=res.getDrawable(R.drawable.ferry32);
    	else if(type == POI_TYPE_GAS_STATION) d=res.getDrawable(R.drawable.gasstation32);
        else if(type == POI_TYPE_SCHOOL) d=res.getDrawable(R.drawable.school32);
    	else if(type == POI_TYPE_HOSPITAL) d=res.getDrawable(R.drawable.hospital32);
    	else if(type == POI_TYPE_CINE) d=res.getDrawable(R.drawable.cinema32);
    	else if(type == POI_TYPE_SECURITY_ZONE) d=res.getDrawable(R.drawable.circlesr);
    	return d;
    }
    
    /**
     * Returns a localized label for the type, read through the stored context; types without a
     * case, such as POI_TYPE_STORE, POI_TYPE_CLIENT, POI_TYPE_GARAGE, POI_TYPE_CASINO,
     * POI_TYPE_CONSTRUCTION, POI_TYPE_HARBOR, POI_TYPE_FERRY or POI_TYPE_SECURITY_ZONE, keep the
     * empty string.
     */
    public String getTypeString(){    	
    	String result = "";
    	switch(type){
    	case POI_TYPE_HOUSE:
    		result = this.context.getString(R.string.Casa);
    		break;
    	case POI_TYPE_OFFICE:
    		result = this.context.getString(R.string.Oficina);
    		break;
    	case POI_TYPE_MARKET:
    		result = this.context.getString(R.string.Mercado);
    		break;
    	case POI_TYPE_PARK:
    		result = this.context.getString(R.string.Parque);
    		break;
    	case POI_TYPE_AIRPORT:
    		result = this.context.getString(R.string.Aeropuerto);
    		break;
    	case POI_TYPE_BUS_STATION:
    		result = this.context.getString(R.string.Estacion_autobus);
    		break;
    	case POI_TYPE_METRO_STATION:
    		result = this.context.getString(R.string.Estacion_metro);
    		break;
    	case POI_TYPE_TRAIN_STATION:
    		result = this.context.getString(R.string.Estacion_tren);
    		break;
    	case POI_TYPE_MALL:
    		result = this.context.getString(R.string.Centro_comercial);
    		break;
    	case POI_TYPE_POLICE_STATION:
    		result = this.context.getString(R.string.Comisaria_policia);
    		break;
    	case POI_TYPE_LIBRARY:
    		result = this.context.getString(R.string.Biblioteca);
    		break;
       	case POI_TYPE_MUSEUM:
    		result = this.context.getString(R.string.Museo);
    		break;   
       	case POI_TYPE_PARKING:
    		result = this.context.getString(R.string.Parking);
    		break;    
       	case POI_TYPE_SCHOOL:
    		result = this.context.getString(R.string.Colegio);
    		break;  	
    	case POI_TYPE_HOSPITAL:
    		result = this.context.getString(R.string.Hospital);
    		break;	
       	case POI_TYPE_GAS_STATION:
    		result = this.context.getString(R.string.Gasolinera);
    		break;   
           	
    	case POI_TYPE_CINE:
    		result = this.context.getString(R.string.Cine);
    		break;   
    	}
    	
    	return result;

    }
	
    public int getId(){
    	return id;
    }
    public String getName(){
    	return name;
    }
    public int getType(){
    	return type;
    }
    public double getLatitude(){
    	return latitude;
    }
    public double getLongitude(){
    	return longitude;
    }
    public int getRadius(){
    	return radius;
    }
    /**
     * Returns the cached icon, which is null when the type had no drawable branch, unless setImage
     * has replaced it.
     */
    public Drawable getImage(){
    	return image;
    }
    public void setImage(Drawable d){
		this.image=d;
	}
    
    /**
     * These getters and setters only hold the reference and never touch the map itself.
     */
    public com.google.android.gms.maps.model.Marker getMapMarker(){
    	return mapMarker;
    }
    public void setMapMarker(com.google.android.gms.maps.model.Marker marker){
		this.mapMarker=marker;
	}
    
    public com.google.android.gms.maps.model.Circle getMapCircle(){
    	return mapCircle;
    }
    public void setMapCircle(com.google.android.gms.maps.model.Circle circle){
		this.mapCircle=circle;
	}
}
