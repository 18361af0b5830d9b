/*
 * Holds one tracked terminal's details, its two icons, its map markers and its latest
 * TerminalState, which callers assign to Estado after construction.
 */
package com.fentaro.familysafe;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.Marker;

public class Terminal
{
	public int Id;
	private String Nombre;
	public String Imagen;
	public String ImagenNoVal;
	public String Observaciones;
	public Byte Peripherals;
	public String Telefono;
	public TerminalState Estado;
	public Drawable iconVal;
	public Drawable iconNoVal;
	
	private Marker mapMarker;
	private Marker arrowMarker;
	
	public Terminal (int id, String nombre, String imagen, String observaciones, Byte peripherals, String telefono)
	{
		this.Id = id;
		this.setNombre(nombre);
		this.Imagen = imagen;
		this.ImagenNoVal = imagen;
		this.Observaciones = observaciones;
		this.Peripherals = peripherals;
		this.Telefono = telefono;
		
		// Both icon fields load from the same address; if the first load fails iconVal is null,
		// and if the second fails iconNoVal reuses iconVal.
		try
		{
			this.iconVal = Utils.drawable_from_url(Imagen, "Src");
		}
		catch (Exception ex)
		{
			this.iconVal = null;
		}
		
		try
		{
			this.iconNoVal = Utils.drawable_from_url(ImagenNoVal, "Src");
		}
		catch (Exception ex)
		{
			this.iconNoVal = this.iconVal;
		}
	}
	
	public Terminal(int id, String nombre, Bitmap imagen, String observaciones, Byte peripherals, String telefono)
	{
		this.Id = id;
		this.setNombre(nombre);
		this.Imagen = "";
		this.ImagenNoVal = "";
		this.Observaciones = observaciones;
		this.Peripherals = peripherals;
		this.Telefono = telefono;		
		
		// Two separate drawables wrap the same bitmap, and the image address fields are set empty
		// because this constructor has no URL.
		this.iconVal = new BitmapDrawable(imagen);
		this.iconNoVal = new BitmapDrawable(imagen);
	}
	
	/**
	 * Leaves both icons, observations, phone and Estado null, so those must be set before icons
	 * are drawn or position is read.
	 */
	public Terminal(int id, String name, String image)
	{
		this.Id = id;
		this.setNombre(name);		
		this.Imagen = image;
	}

	public Marker getMapMarker()
	{
		return mapMarker;
	}

	public void setMapMarker(Marker mapMarker)
	{
		this.mapMarker = mapMarker;
	}

	public Marker getArrowMarker()
	{
		return arrowMarker;
	}

	public void setArrowMarker(Marker arrowMarker)
	{
		this.arrowMarker = arrowMarker;
	}
	
	public double getLatitud()
	{
		// Throws NullPointerException until Estado has been assigned.
		return this.Estado.Latitud;
	}
	
	public double getLongitud()
	{
		return this.Estado.Longitud;
	}

	public String getNombre() {
		return Nombre;
	}

	public void setNombre(String nombre) {
		Nombre = nombre;
	}
}
