/*
 * Holds one reported fix as integer longitude, latitude and speed with a timestamp; neither
 * constructor sets locationString.
 */
package com.fentaro.familysafe;

import java.util.Calendar;

public class Position {

	public int Longitude;
	public int Latitude;
	public int Speed;
	public Calendar	Date;
	public String locationString;
	
	public Position(int _Longitude,int _Latitude,int _Speed,Calendar _Date){
		Longitude=_Longitude;
		Latitude=_Latitude;
		Speed=_Speed;
		Date=_Date;
	}
	public Position(){}
}
