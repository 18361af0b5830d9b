package com.fentaro.familysafe;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The protected phone's tracking service: each fix of the tracking source, at most one every
 * tracking period, goes to the server over TCP as one line
 * "deviceid,latitude,longitude,speed km/h,course,battery %,charging,location source".
 */
public class FamilySafeProtegidoDaemon extends Service implements LocationListener {

	private String deviceId;
	private String serverUrl;
	private int serverPort;
	private LocationManager lm;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_STICKY;
		}
		deviceId = intent.getStringExtra("deviceid");
		serverUrl = intent.getStringExtra("serverurl");
		serverPort = Integer.parseInt(intent.getStringExtra("serverport"));
		int trackingPeriod = Integer.parseInt(intent.getStringExtra("trackingperiod"));
		String provider = "GPS".equals(intent.getStringExtra("trackingsource")) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		lm.removeUpdates(this);
		try {
			lm.requestLocationUpdates(provider, trackingPeriod * 1000L, 0, this);
		} catch (Exception ex) {
			Log.e("FamilySafe", "Tracking could not start: " + ex.getMessage());
		}
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		if (lm != null) {
			lm.removeUpdates(this);
		}
		sender.shutdown();
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = 0;
		boolean charging = false;
		if (battery != null) {
			level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / Math.max(1, battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
			charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		}
		int source = FamilySafeGuardian.LOCATION_SOURCE_UNKNOWN;
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			source = FamilySafeGuardian.LOCATION_SOURCE_GPS;
		} else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			source = FamilySafeGuardian.LOCATION_SOURCE_GSM;
		}
		final String report = deviceId + "," + location.getLatitude() + "," + location.getLongitude() + ","
				+ location.getSpeed() * 3.6f + "," + location.getBearing() + "," + level + "," + charging + "," + source;
		sender.execute(new Runnable() {
			public void run() {
				send(report);
			}
		});
	}

	private void send(String report) {
		try {
			Socket socket = new Socket(serverUrl, serverPort);
			try {
				OutputStream out = socket.getOutputStream();
				out.write((report + "\n").getBytes("UTF-8"));
				out.flush();
			} finally {
				socket.close();
			}
		} catch (IOException ex) {
			Log.e("FamilySafe", "Position report not sent: " + ex.getMessage());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
