/*
 * Fetches tracking data from remote servers over HTTP and parses a location reply held in XML.
 * Each get method builds its own HTTP client, sends a request, and joins the lines of the response
 * body into one string. A reply other than 200 returns the status line text instead. getAcceso
 * posts to a fixed endpoint, while the terminal and route methods post to pages under the shared
 * static ServerURL, which callers must set first. parseLocationString runs a SAX parse of an XML
 * string through LocationXMLHandler. Most methods log a failure and then rethrow it.
 */
package com.fentaro.familysafe;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLServerDataManager {
	/**
	 * Base address shared by the terminal and route requests, each of which appends its own page
	 * name. getPosterm and getListaTerm return an empty string while it is null, but the route
	 * methods concatenate it without a check.
	 */
	public static String ServerURL;
	
    public static String parseLocationString (String XMLlocation) throws Exception {
    
    	try {
	      /* Obtenemos una referencia a una factoria de parsers sax*/
	      SAXParserFactory saxfct = SAXParserFactory.newInstance();
	
	      /* Obtenemos una referencia al parser y al lector xml */
	      SAXParser sp = saxfct.newSAXParser();
	      XMLReader xr = sp.getXMLReader();
	
	      /* Creamos nuestro manejador de eventos y le asociamos al lector */
	      LocationXMLHandler hndlocation = new LocationXMLHandler ();
	      // The handler collects its result while xr.parse runs, so it must be attached before the
	      // parse and read only after it.
	      xr.setContentHandler(hndlocation);

	      /* No se resuelven entidades externas */
	      xr.setEntityResolver(new EntityResolver() {
	          // Returning an empty source replaces each external entity or DTD reference with
	          // empty content, so the parser reads nothing beyond the given string.
	          public InputSource resolveEntity(String publicId, String systemId) {
	              return new InputSource(new StringReader(""));
	          }
	      });
	
	      // The XML is already in memory, so it is wrapped in a StringReader rather than read from
	      // a stream.
	      InputSource entrada = new InputSource(new StringReader(XMLlocation));
	      xr.parse(entrada);
	      
	      // Holds whatever the handler stored during the parse, and is valid only once parse has
	      // returned without an exception.
	      return hndlocation.LocationString;	      
		}
    	catch (Exception ex) {
			Log.e("localiza.movil", "parseLocationString. Excepcion parseando location string: "+ex.getMessage());
			// Rethrown after logging so the caller still sees the parse failure.
			throw ex;
    	}      
    }
    
    
    /**
     * Posts the credentials to a fixed endpoint and returns the raw response body, or the status
     * line when the reply is not 200.
     */
    public static String getAcceso(String User, String Password) throws Exception {
    	String sRes = "";
    	String URL="https://tracking.example/SoporteMovil/acceso.aspx";
		  String str;	
		  
		  try {
			  Log.v("localiza.movil", "Inicio de getAcceso");
			  
			  HttpClient hc = new DefaultHttpClient(); 
			  HttpPost post = new HttpPost(URL); 
			  
			  List<NameValuePair> pares = new ArrayList<NameValuePair>(2); 
			  pares.add(new BasicNameValuePair ("UserName",User)); 
			  pares.add(new BasicNameValuePair ("UserPass",Password)); 
			  // The pairs are sent as a URL-encoded form body, so a password "a&b" travels as
			  // "UserPass=a%26b".
			  post.setEntity( new UrlEncodedFormEntity(pares)); 
			  
			  Log.v("localiza.movil", "getAcceso. Se va a ejecutar Post");
			  HttpResponse rp = hc.execute(post);
			  Log.v("localiza.movil", "getAcceso. Se ha ejecutado Post");
			  		  
			  // On any other status the status line text, such as "HTTP/1.1 404 Not Found", is
			  // returned in place of a body. Callers get a string either way and must tell the two
			  // cases apart.
			  if(rp.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			  {
				  BufferedReader in = new BufferedReader(new InputStreamReader(rp.getEntity().getContent()));
			      // readLine drops line terminators, so a body of "<a>" and "<b/>" on two lines
			      // becomes "<a><b/>".
			      while ((str = in.readLine()) != null) {
			          sRes = sRes.concat(str);
			      }	  
			      in.close();
			  }
			  else 
				  sRes = rp.getStatusLine().toString();		      
			  // Releases the client's connections; an exception skips this step and jumps to the
			  // catch blocks.
			  hc.getConnectionManager().shutdown();
		  } 
		  catch (IOException ex) {				
				Log.e("localiza.movil", "getAcceso. Excepcion IOException descargando acceso: "+ex.getMessage());
				throw ex;
		  } 
		  catch (Exception ex) {				
				Log.e("localiza.movil", "getAcceso. Excepcion Exception descargando acceso: "+ex.getMessage());
				throw ex;
		  } 
	      Log.i("localiza.movil", "GetAcceso resultado: "+sRes);

	      return sRes;
    }
    
    /**
     * Posts the same credential form to ServerURL's posterm.asp page and returns the body or the
     * status line.
     */
    public static String getPosterm(String User, String Password) throws Exception {
    	String sRes = "";
		  String str;	
		  
		  // With no server address, no request is made and the empty initial result is returned.
		  if (ServerURL == null) {
			  
		  }
		  else{
			  try {
				  HttpClient hc = new DefaultHttpClient(); 
				  Log.i("localiza.movil", "Se pide posterm: "+ServerURL+"/posterm.asp");
				  HttpPost post = new HttpPost(ServerURL+"/posterm.asp");
				  
				  List<NameValuePair> pares = new ArrayList<NameValuePair>(2); 
				  pares.add(new BasicNameValuePair ("UserName",User)); 
				  pares.add(new BasicNameValuePair ("UserPass",Password)); 
				  post.setEntity( new UrlEncodedFormEntity(pares)); 

				  HttpResponse rp = hc.execute(post);
				  
				  if(rp.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				  {
					  BufferedReader in = new BufferedReader(new InputStreamReader(rp.getEntity().getContent()));
				      while ((str = in.readLine()) != null) {
				          sRes = sRes.concat(str);
				      }	  
				  }
				  else 
					  sRes = rp.getStatusLine().toString();		      
			  } 
			  catch (IOException ex) {				
					Log.e("localiza.movil", "getPosterm. Excepcion IOException descargando posterm: "+ex.getMessage());
					throw ex;
			  } 
			  catch (Exception ex) {				
					Log.e("localiza.movil", "getPosterm. Excepcion Exception descargando posterm: "+ex.getMessage());
					throw ex;
			  } 			  
		  }
		  return sRes;
    }
    
    /**
     * Same credential post as getPosterm, sent to the listaterm.asp page.
     */
    public static String getListaTerm(String User, String Password) throws Exception {
	  	String sRes = "";
	  	String str;	
		  
		  if (ServerURL == null) {
			  
		  }
		  else{
			  try {
				  HttpClient hc = new DefaultHttpClient(); 
				  HttpPost post = new HttpPost(ServerURL+"/listaterm.asp");
				  
				  List<NameValuePair> pares = new ArrayList<NameValuePair>(2); 
				  pares.add(new BasicNameValuePair ("UserName",User)); 
				  pares.add(new BasicNameValuePair ("UserPass",Password)); 
				  post.setEntity( new UrlEncodedFormEntity(pares)); 
				  
				  
				  HttpResponse rp = hc.execute(post);
				  
				  if(rp.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
				  {
					  BufferedReader in = new BufferedReader(new InputStreamReader(rp.getEntity().getContent()));
				      while ((str = in.readLine()) != null) {
				          sRes = sRes.concat(str);
				      }	  
				  }
				  else 
					  sRes = rp.getStatusLine().toString();		      
			  } 
			  catch (IOException ex) {				
					Log.e("localiza.movil", "getListaTerm. Excepcion IOException descargando listaterm: "+ex.getMessage());
					throw ex;
			  } 
			  catch (Exception ex) {				
					Log.e("localiza.movil", "getListaTerm. Excepcion Exception descargando listaterm: "+ex.getMessage());
					throw ex;
			  } 			  
		  }
		  return sRes;
    }
    
    /**
     * Posts only the numeric Id, sent as its decimal text, to the listarecorridos.aspx page.
     */
    public static String getlistarecorridos(int id) throws Exception{
	  	String sRes = "";
	  	String str;	

        try { 
	    	HttpClient hc = new DefaultHttpClient(); 
	    	HttpPost post = new HttpPost(ServerURL+"/listarecorridos.aspx");
	    	
	    	List<NameValuePair> pares = new ArrayList<NameValuePair>(1); 
	    	pares.add(new BasicNameValuePair ("Id",String.valueOf(id))); 
	    	post.setEntity( new UrlEncodedFormEntity(pares)); 
	    	
	    	
	        HttpResponse rp = hc.execute(post);
	        
	        if(rp.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	        {
	      	  BufferedReader in = new BufferedReader(new InputStreamReader(rp.getEntity().getContent()));
	            while ((str = in.readLine()) != null) {
	                sRes = sRes.concat(str);
	            }	  
	        }
	        else 
	      	  sRes = rp.getStatusLine().toString();		      
        } 
        catch (IOException ex) {
        	Log.e("localiza.movil", "getlistarecorridos. Excepcion IOException descargando listarecorridos: "+ex.getMessage());
        	throw ex;
        } 
        catch (Exception ex) {
        	Log.e("localiza.movil", "getlistarecorridos. Excepcion Exception descargando listarecorridos: "+ex.getMessage());
        	throw ex;
        } 
	    
	    return sRes;
    }  

    /**
     * Same page as getlistarecorridos, with the FIni and FFin strings added unchanged, so their
     * format is whatever the server expects.
     */
    public static String getlistarecorridosFechas(int id, String fini, String ffin) throws Exception{
	  	String sRes = "";
	  	String str;	

        try { 
	    	HttpClient hc = new DefaultHttpClient(); 
	    	HttpPost post = new HttpPost(ServerURL+"/listarecorridos.aspx");
	    	
	    	List<NameValuePair> pares = new ArrayList<NameValuePair>(3); 
	    	pares.add(new BasicNameValuePair ("Id",String.valueOf(id))); 
	    	pares.add(new BasicNameValuePair ("FIni",fini)); 
	    	pares.add(new BasicNameValuePair ("FFin",ffin)); 
	    	post.setEntity( new UrlEncodedFormEntity(pares)); 
	    	
	    	
	        HttpResponse rp = hc.execute(post);
	        
	        if(rp.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	        {
	      	  BufferedReader in = new BufferedReader(new InputStreamReader(rp.getEntity().getContent()));
	            while ((str = in.readLine()) != null) {
	                sRes = sRes.concat(str);
	            }	  
	        }
	        else 
	      	  sRes = rp.getStatusLine().toString();		      
        } 
        catch (IOException ex) {
        	Log.e("localiza.movil", "getlistarecorridosFechas. Excepcion IOException descargando listarecorridos: "+ex.getMessage());
        	throw ex;
        } 
        catch (Exception ex) {
        	Log.e("localiza.movil", "getlistarecorridosFechas. Excepcion Exception descargando listarecorridos: "+ex.getMessage());
        	throw ex;
        } 
	    
	    return sRes;
    }  

    /**
     * Posts the Id with the FIni and FFin range to the posrecorridos.asp page. The reply is the
     * kind of XML that posrecorridosXMLHandler reads.
     */
    public static String getposrecorridos(int Id, String FIni, String FFin) throws Exception{
	  	String sRes = "";
	  	String str;	

        try { 
        	
        	HttpClient hc = new DefaultHttpClient();
        	HttpPost post = new HttpPost(ServerURL+"/posrecorridos.asp");

        	List<NameValuePair> pares = new ArrayList<NameValuePair>(1); 
        	pares.add(new BasicNameValuePair ("Id",String.valueOf(Id))); 
        	// String.valueOf on a null String yields the text "null" instead of throwing, so a
        	// missing date is sent as that literal.
        	pares.add(new BasicNameValuePair ("FIni",String.valueOf(FIni))); 
        	pares.add(new BasicNameValuePair ("FFin",String.valueOf(FFin))); 
        	post.setEntity( new UrlEncodedFormEntity(pares)); 

            HttpResponse rp = hc.execute(post);
	        
	        if(rp.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	        {
	      	  BufferedReader in = new BufferedReader(new InputStreamReader(rp.getEntity().getContent()));
	            while ((str = in.readLine()) != null) {
	                sRes = sRes.concat(str);
	            }	  
	        }
	        else 
	      	  sRes = rp.getStatusLine().toString();		      
        } 
        catch (IOException ex) {
        	Log.e("localiza.movil", "getposrecorridos. Excepcion IOException descargando posrecorridos: "+ex.getMessage());
        	throw ex;
        } 
        catch (Exception ex) {
        	Log.e("localiza.movil", "getposrecorridos. Excepcion Exception descargando posrecorridos: "+ex.getMessage());
        	throw ex;
        } 
	    
	    return sRes;
    }  
    
    /**
     * Asks a public reverse-geocoding service, with a GET request, for the address at a
     * coordinate, with results in Spanish. It returns the body or the status line, like the other
     * requests.
     */
    public static String getGoogleLocationString(float latitude, float longitude) throws Exception {
    	  HttpClient client = new DefaultHttpClient();
    	  String sURI = "http://maps.googleapis.com/maps/api/geocode/xml?latlng="+
    			  	  "%s,%s" +
    			  	  "&sensor=false&language=es";
    	  // %s formats each float with Float.toString, which does not depend on locale. For
    	  // example, 40.4168f and -3.7038f give "latlng=40.4168,-3.7038".
    	  sURI = String.format(sURI, latitude, longitude);  
    	  
    	  try {
    		String sRes = "";
    	  	String str;	

    		  // A malformed URI throws URISyntaxException, which leaves through the outer catch.
    		  URI website = new URI(sURI);
    	      HttpGet request = new HttpGet();
    	      request.setURI(website);
          	  
    	      try {
    	          HttpResponse response = client.execute(request);

    		        if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
    		        {
    		      	  BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    		            while ((str = in.readLine()) != null) {
    		                sRes = sRes.concat(str);
    		            }	  
    		        }
    		        else 
    		      	  sRes = response.getStatusLine().toString();		      
    	      }     		  
    		  catch (Exception ex) {
    			throw ex;
    		  }
    	      
    	      return sRes;
    	  }
    	  catch (Exception ex) {
    		  throw ex;
    	  }
    }

}
