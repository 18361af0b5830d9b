/*
 * Value object for one alert: who raised it, the related place or zone, its type code and its
 * time. getName turns the type code into a localized sentence using string resources loaded
 * through the stored context, and getDateTimeString formats the time for display.
 */
package com.fentaro.familysafe;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Event {
	
	/**
	 * Codes 1 to 5 select the sentence in getName; any other code gives the unknown-event text.
	 */
	public static final int SOS_EVENT = 1;
	public static final int POI_ARRIVING = 2;
	public static final int POI_LEAVING = 3;
	public static final int SECURITY_ZONE_LEAVING = 4;
	public static final int SECURITY_ZONE_ENTERING = 5;
	
	public int id;
	public int deviceId;
	public String SourceName;
	public int ParameterId;
	public String ParameterName;
	public int eventType;
	private Drawable image;
	public Calendar date;
	/**
	 * Needed by getName to load strings; only the full constructor sets it, and there is no
	 * setter.
	 */
	private Context context;
	
	public Event(int _id, int _deviceid, String _sourcename, int _parameterid, String _parametername, int _eventtype, Calendar _date, Context _context) {
		this.id=_id;
		this.deviceId=_deviceid;
		this.SourceName=_sourcename;
		this.ParameterId=_parameterid;
		this.ParameterName=_parametername;
		this.eventType=_eventtype;
		this.date=_date;
		this.context=_context;					
	}
	
	/**
	 * Leaves context and date null, so getName and getDateTimeString throw NullPointerException on
	 * such an instance.
	 */
	public Event() {}
	
	public String getName() {
	
		String htmlName;
		
		// For eventType 2, SourceName Phone and ParameterName School, the result is Phone, a
		// space, the ha_llegado_a string, a space, then School; the SOS text adds no parameter.
		switch (this.eventType) {
		case SOS_EVENT:
			htmlName = this.SourceName + " " + context.getString(R.string.enviado_SOS);
			break;
		case POI_ARRIVING:
			htmlName = this.SourceName + " " + context.getString(R.string.ha_llegado_a) + " "+this.getParameterName(this.ParameterId);
			break;
		case POI_LEAVING:
			htmlName = this.SourceName + " " + context.getString(R.string.se_ha_marchado_de)+ " "+this.getParameterName(this.ParameterId);
			break;
		case SECURITY_ZONE_LEAVING:
			htmlName = this.SourceName + " " + context.getString(R.string.ha_salido_de_la_zona_de_seguridad)+ " "+this.getParameterName(this.ParameterId);
			break;
		case SECURITY_ZONE_ENTERING:
			htmlName = this.SourceName + " " +context.getString(R.string.ha_entrado_en_la_zona_de_seguridad)+ " "+this.getParameterName(this.ParameterId);
			break;
		default:
			htmlName =  this.SourceName + " " +context.getString(R.string.Evento_desconocido);
			break;
		}
				
		return htmlName;		
	}
	
	public String getDateTimeString() {
		String dateTimeString;
		
		// Day and month names follow the device's default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss"); 
		dateTimeString = dateFormat.format(this.date.getTime());  
		
		return dateTimeString;
	}

	public Drawable getImage() {
		return image;
	}

	public void setImage(Drawable image) {
		this.image = image;
	}

	/**
	 * Ignores its argument and returns the stored ParameterName.
	 */
	public String getParameterName(int ParameterId) {
		return this.ParameterName;		
	}
}
