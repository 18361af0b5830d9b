/*
 * A SAX handler that turns a route reply into Position objects. A "pr" element starts a new list,
 * replacing any earlier one, and each "r" element adds one Position built from its coordinate,
 * speed and timestamp attributes. Callers read positions after the parse.
 */
package com.fentaro.familysafe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class posrecorridosXMLHandler extends DefaultHandler{
    public ArrayList<Position> positions;
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        if ( localName.equals("pr")) {
                positions = new ArrayList<Position>();
        } else if ( localName.equals("r"))  {
        	// Degrees are scaled to integer millionths and truncated toward zero, so 40.4168
        	// becomes 40416800.
        	int latitude = (int)(Double.parseDouble(attributes.getValue("a"))*1E6);
        	int longitude = (int)(Double.parseDouble(attributes.getValue("b"))*1E6);
        	int speed = Integer.parseInt(attributes.getValue("c"));
        	String date = attributes.getValue("d");
        	
        	SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        	Date dDate = new Date();
            
        	try
            {
              dDate = df.parse(Utils.Compact2LegibleDateFormat(date));

              Calendar cDate = new GregorianCalendar();
              cDate.setTime(dDate);
              
          	  // This constructor takes the longitude first.
          	  Position p = new Position (longitude, latitude, speed, cDate);
          	  positions.add(p);
            }catch (Exception ex){
            	throw new SAXException(ex);
            }
        	
        }
    }


}
