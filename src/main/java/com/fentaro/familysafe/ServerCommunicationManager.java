/*
 * Builds GET request URLs against the configured server address, sends them through one shared
 * Communicator, and turns the server's text reply into a normal return, a result list or a thrown
 * exception. Every request carries the user's name and password as query parameters, so each call
 * authenticates on its own and no session state is kept between calls. Replies are classified by
 * their leading keyword, with specific exception types for known failure keywords and a plain
 * Exception for anything not starting with OK. GetPoiList is the only call that parses data,
 * reading a JSON array into Poi objects.
 */
package com.fentaro.familysafe;

import android.content.Context;

import com.obderia.communicator.Communicator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerCommunicationManager {
	
	String serverURL;
	
	TimeZone timeZone;
	
	Communicator communicator = new Communicator();
	
	Context context;
	
	public ServerCommunicationManager(String serverURL, Context context)
	{
		this.serverURL = serverURL;
		this.context = context;
	}
	
	/**
	 * Converts any value to text and percent-encodes it as UTF-8 form data, so a name like a b&c
	 * becomes a+b%26c and cannot break the query string.
	 */
	private static String encode(Object value) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	public void Login(User user) throws Exception
	{
		String getCommand = serverURL;
		getCommand += "?cmd=verifyuserv2";
        getCommand += "&usr=" + encode(user.getName());
        getCommand += "&pas=" + encode(user.getPassword());

        String responseData = communicator.executeHTTPGet(getCommand);
        
		// Reply prefixes are tested in this order and the first match wins; a reply starting with
		// none of the known keywords, including an empty one, falls through to the generic
		// Exception.
		if(responseData.startsWith("EXPIRATED"))
		{
			throw new ExpirationException();
		}		
		
		if(responseData.startsWith("LOGIN_ERROR"))
		{
			throw new AccessDeniedException();
		}
		
		if(responseData.startsWith("UNKNOWN_USER"))
		{
			throw new UnknownUserException();
		}
		
		if(!responseData.startsWith("OK"))
		{
			throw new Exception();
		}		
	}
	
	public void CreatePoi(User user, Poi poi) throws Exception
	{
		String getCommand = serverURL;
		getCommand += "?cmd=createpoiv2";
		getCommand += "&usr=" + encode(user.getName());
		getCommand += "&pas=" + encode(user.getPassword());
        // Only the name and the credentials are encoded; type, coordinates and radius are appended
        // in their default string form.
        getCommand += "&poiname=" + encode(poi.getName());
        getCommand += "&poitype=" + poi.getType();
        getCommand += "&latitude=" + poi.getLatitude();
        getCommand += "&longitude=" + poi.getLongitude();
        getCommand += "&radius=" + poi.getRadius();
        
		String responseData = communicator.executeHTTPGet(getCommand);
		
		if(responseData.startsWith("ALREADY_EXIST"))
		{
			throw new AlreadyExistsException();
		}
		if(responseData.startsWith("ERROR"))
		{
			throw new Exception();
		}
		if(!responseData.startsWith("OK"))
		{
			throw new Exception();
		}
	}
	
	public void DeletePoi(User user, Poi poi) throws Exception
	{
		String getCommand = serverURL;
		getCommand += "?cmd=deletepoiv2";
		getCommand += "&usr=" + encode(user.getName());
		getCommand += "&pas=" + encode(user.getPassword());
        getCommand += "&poiid=" + poi.getId();
        
		String responseData = communicator.executeHTTPGet(getCommand);
		
		if(responseData.startsWith("ERROR"))
		{
			throw new Exception();
		}
		if(!responseData.startsWith("OK"))
		{
			throw new Exception();
		}
	}
	
	public ArrayList<Poi> GetPoiList(User user) throws Exception
	{
		String getCommand = serverURL;
		getCommand += "?cmd=getpoilistv2";
		getCommand += "&usr=" + encode(user.getName());
		getCommand += "&pas=" + encode(user.getPassword());
        
		String responseData = communicator.executeHTTPGet(getCommand);
		
		// An empty JSON array yields an empty list; a reply that is not a JSON array, or any item
		// missing a key or holding the wrong type, discards the whole list and throws a plain
		// Exception.
		ArrayList<Poi> poiList = new ArrayList<Poi>();
		try
		{
			JSONArray arrayLocalizations = new JSONArray(responseData);
			for (int j = 0; j < arrayLocalizations.length(); j++) {
				try
				{
					JSONObject colitem = arrayLocalizations.getJSONObject(j);
					
				    int id = colitem.getInt("Id");
				    String name = colitem.getString("Name");
				    int type = colitem.getInt("Type");
				    double longitud = colitem.getDouble("Longitude");
				    double latitud = colitem.getDouble("Latitude");
				    int radius = colitem.getInt("Radius");
				    
				    // Keys are read longitude first, but the values are passed to Poi as latitude
				    // then longitude, matching the constructor's order.
				    Poi poi = new Poi(id, name, type, latitud, longitud, radius, context);
				    poiList.add(poi);
				}
				catch(Exception ex)
				{
					throw new Exception();
				}
			}
		}
		catch (Exception ex)
		{
			throw new Exception();
		}
		
		return poiList;
	}
	
	public void RegistryMobileAccess(User user) throws Exception
	{
		String getCommand = serverURL;
		getCommand += "?cmd=registrymobileaccess";
        getCommand += "&usr=" + encode(user.getName());
        getCommand += "&pas=" + encode(user.getPassword());

        String responseData = communicator.executeHTTPGet(getCommand);
        
		// USER_EXIST_ERROR does not start with ERROR, so it needs its own check to map to
		// AlreadyExistsException.
		if(responseData.startsWith("USER_EXIST_ERROR"))
		{
			throw new AlreadyExistsException();
		}	
		if(responseData.startsWith("ERROR"))
		{
			throw new Exception();
		}
		if(!responseData.startsWith("OK"))
		{
			throw new Exception();
		}		
	}
	
	public void CreatePersonalLocated(User user, PersonalLocated personalLocated) throws Exception
	{
		String getCommand = serverURL;
		getCommand += "?cmd=createpersonallocatedv2";
        getCommand += "&usr=" + encode(user.getName());
        getCommand += "&pas=" + encode(user.getPassword());
        getCommand += "&name=" + encode(personalLocated.getName());
        getCommand += "&phonenumber=" + encode(personalLocated.getPhoneNumber());

        String responseData = communicator.executeHTTPGet(getCommand);
        
		if(responseData.startsWith("USER_EXIST_ERROR"))
		{
			throw new AlreadyExistsException();
		}
		if(responseData.startsWith("ERROR"))
		{
			throw new Exception();
		}
		if(!responseData.startsWith("OK"))
		{
			throw new Exception();
		}
	}
	
}
