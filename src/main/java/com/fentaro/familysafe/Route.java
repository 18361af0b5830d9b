/*
 * Holds one trip between two calendar times with a whole-number distance, and formats it for
 * display using connecting words and unit names read from the context. Positions is not set by the
 * constructor and stays null until a caller assigns it.
 */
package com.fentaro.familysafe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

public class Route{

	public Calendar  InitDate;
	public Calendar  EndDate;
	public int Kilometers;
	public ArrayList<Position> Positions;
	private Context context;
	
	public Route(Calendar  _InitDate,Calendar  _EndDate,int  _Kilometers, Context context){
		InitDate=_InitDate;
		EndDate=_EndDate;
		Kilometers=_Kilometers;
		this.context = context;
				
	}
	
	/**
	 * Builds day/month/year, then the start and end times with hours unpadded and minutes padded
	 * to two digits, for example 9:05; Calendar months start at zero, hence the +1, and
	 * ShowDistance appends the kilometers.
	 */
	public String GetSummaryString(boolean ShowDistance){
		Formatter fmtID=new Formatter();
		fmtID.format("%02d",InitDate.get(Calendar.MINUTE));
		Formatter fmtED=new Formatter();
		fmtED.format("%02d",EndDate.get(Calendar.MINUTE));
		if(ShowDistance)
			return InitDate.get(Calendar.DAY_OF_MONTH)+ "/" + (InitDate.get(Calendar.MONTH)+1) + "/" + InitDate.get(Calendar.YEAR) + context.getString(R.string.de)+
					InitDate.get(Calendar.HOUR_OF_DAY) + ":" + fmtID + context.getString(R.string.a) + 
					EndDate.get(Calendar.HOUR_OF_DAY) + ":" + fmtED + "  " + Kilometers + " Km."; 
		else
			return InitDate.get(Calendar.DAY_OF_MONTH)+ "/" + (InitDate.get(Calendar.MONTH)+1) + "/" + InitDate.get(Calendar.YEAR) + context.getString(R.string.de)+
			InitDate.get(Calendar.HOUR_OF_DAY) + ":" + fmtID + context.getString(R.string.a) + 
			EndDate.get(Calendar.HOUR_OF_DAY) + ":" + fmtED;
	}
	
	public String GetDurationString(){

    	String result = "";
      	Date D1=InitDate.getTime(); 
    	Date D2=EndDate.getTime();

      	long L1,L2;
      	long HoursDif,MinsDif;
      	
      	L1=D1.getTime();
      	L2=D2.getTime();
      	
    	
      	long millsecDif=L2-L1;
      	HoursDif=millsecDif/(1000*60*60);
      	// Both divisions truncate: a 95-minute trip gives HoursDif 1 and MinsDif 35, exactly two
      	// hours gives 2 and 0, and 0 minutes still takes the plural minutes word.
      	MinsDif=(millsecDif/(1000*60))-(60*HoursDif);
      	if(HoursDif>0){
      		if(HoursDif!=1) result = result + HoursDif + context.getString(R.string.Horas);
      		else result = result + HoursDif + context.getString(R.string.Hora);
      		
      		if(MinsDif!=1) result = result + MinsDif  + context.getString(R.string.Minutos);
      		else result = result + MinsDif  + context.getString(R.string.Minuto);
      	}else{
      		if(MinsDif!=1) result = result + MinsDif  + context.getString(R.string.Minutos);
      		else result = result + MinsDif  + context.getString(R.string.Minuto);
      	}
		return result;
	}
}
