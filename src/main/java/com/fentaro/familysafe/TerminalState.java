/*
 * Holds one snapshot of a terminal's position and readings as public fields, set once by the
 * constructor and read directly by callers; Terminal takes its latitude and longitude from it.
 */
package com.fentaro.familysafe;

public class TerminalState 
{
	public int Id;
	public double Latitud;
	public double Longitud;
	public int Velocidad;
	public int Rumbo;
	public String Fecha;
	public String StringLocalizacion;
	public String ImagenRumbo;
	public boolean Actual;
	public int SegundosDesdeUltima;
	public float BatteryLevel;
	public int Ignition;
	public float Temperature;
	public boolean Charging;
	public int LocationSource;
	
	/**
	 * Copies each argument into its field with no checks or conversions, so out-of-range values
	 * are stored as given.
	 */
	public TerminalState(int id, double latitud, double longitud, int velocidad, 
			int rumbo, String fecha, String strLocalizacion, String imagenRumbo, 
			boolean actual, int segundosDesdeUltima, float batteryLevel, int ignition, 
			float temperature, boolean charging, int locationSource)
	{
		Id = id;
		Latitud = latitud;
		Longitud = longitud;
		Velocidad = velocidad;
		Rumbo = rumbo;
		Fecha = fecha;
		StringLocalizacion = strLocalizacion;
		ImagenRumbo = imagenRumbo;
		Actual = actual;
		SegundosDesdeUltima = segundosDesdeUltima;
		BatteryLevel = batteryLevel;
		Ignition = ignition;
		Temperature = temperature;
		Charging = charging;
		LocationSource = locationSource;
	}
}
