package com.fentaro.familysafe;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that pulls one address string out of an XML reply made of type and formatted_address
 * elements. It remembers the text of the latest type element, and when a formatted_address starts
 * while that type is street_address or route, it clears LocationString and then appends that
 * element's text. After parsing, LocationString holds the last matching address; a type element
 * must come before the first formatted_address.
 */
public class LocationXMLHandler extends DefaultHandler {
    boolean bType = false;
    boolean bAddress = false;
    public String Type;
    public String LocationString;
    
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        // Only marks the element; the text is captured in characters, which then clears the flag.
        if (qName.equalsIgnoreCase("type")) {
            bType = true;
        }
        if (qName.equalsIgnoreCase("formatted_address")) {
            bAddress = true;
            // Starting a fresh string here means a later matching result replaces an earlier one
            // rather than adding to it.
            if (Type.equals("street_address") || Type.equals("route") ) {
                LocationString = "";
            }
        }

    }    

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Any closing tag ends address capture, not just formatted_address.
        bAddress = false;
    }
    
    public void characters(char ch[], int start, int length)
            throws SAXException {

        if (bType) {
            // Only the first text chunk of a type element is kept, since the flag is cleared right
            // after.
            Type = new String(ch, start, length);
            bType = false;
        }


        if (bAddress) {        
            if (Type.equals("street_address") || Type.equals("route") ) {
                // Appended because the parser may deliver one element's text in several chunks.
                LocationString += new String(ch, start, length);
            } 
        }

    }
}
