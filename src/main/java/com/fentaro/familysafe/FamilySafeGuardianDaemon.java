package com.fentaro.familysafe;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obderia.communicator.Communicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The guardian's background service: it asks the server for new events every CHECK_PERIOD and
 * notifies, through AlertChecker, each one whose type's NOTIFY_* flag is on.
 */
public class FamilySafeGuardianDaemon extends AlertChecker {

	public static final int CHECK_PERIOD = 60 * 1000;

	private User user;
	private boolean[] notifyFlags = new boolean[6];
	private Calendar lastEvent;
	private Timer timer;
	private final Communicator communicator = new Communicator();
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			user = new User(intent.getStringExtra("user"), intent.getStringExtra("password"));
			notifyFlags[Event.SOS_EVENT] = intent.getBooleanExtra("NOTIFY_SOS_ALERT", true);
			notifyFlags[Event.POI_ARRIVING] = intent.getBooleanExtra("NOTIFY_ARRIVING_POI", true);
			notifyFlags[Event.POI_LEAVING] = intent.getBooleanExtra("NOTIFY_EXITING_POI", true);
			notifyFlags[Event.SECURITY_ZONE_LEAVING] = intent.getBooleanExtra("NOTIFY_EXITING_SR", true);
			notifyFlags[Event.SECURITY_ZONE_ENTERING] = intent.getBooleanExtra("NOTIFY_ENTERING_SR", true);
		}
		if (lastEvent == null) {
			lastEvent = Calendar.getInstance();
			try {
				lastEvent.setTime(sdf.parse(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getString("LAST_RECEIVED_EVENT_DATE_TIME", "2001-01-01 00:00:00")));
			} catch (Exception ex) {
			}
		}
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkEvents();
			}
		}, 0, CHECK_PERIOD);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Events after the last one seen; those on a safety zone (POI type 43) count as entering or
	 * leaving it, as on the guardian's map.
	 */
	void checkEvents() {
		try {
			String date = sdf.format(lastEvent.getTime()).replace(" ", "+");
			JSONArray jArray = new JSONArray(communicator.executeHTTPGet(getString(R.string.Server_url)
					+ "?cmd=eventlistfromtimev2&usr=" + Uri.encode(user.getName()) + "&pas=" + Uri.encode(user.getPassword()) + "&date=" + date));
			if (jArray.length() == 0) {
				return;
			}
			ArrayList<Poi> pois = new ServerCommunicationManager(getString(R.string.Server_url), getApplicationContext()).GetPoiList(user);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jData = jArray.getJSONObject(i);
				Calendar cal = Calendar.getInstance();
				cal.setTime(sdf.parse(jData.getString("DateTime").replace("T", " ").substring(0, 19)));
				if (cal.getTimeInMillis() < lastEvent.getTimeInMillis()) {
					continue;
				}
				cal.add(Calendar.SECOND, 1);
				lastEvent = cal;
				int eventType = jData.getInt("EventType");
				int parameterId = jData.optInt("EventParameterId");
				for (Poi poi : pois) {
					if (poi.getId() == parameterId && poi.getType() == Poi.POI_TYPE_SECURITY_ZONE) {
						if (eventType == Event.POI_ARRIVING)
							eventType = Event.SECURITY_ZONE_ENTERING;
						else if (eventType == Event.POI_LEAVING)
							eventType = Event.SECURITY_ZONE_LEAVING;
					}
				}
				if (eventType > 0 && eventType < notifyFlags.length && notifyFlags[eventType]) {
					run();
				}
			}
		} catch (Exception ex) {
			Log.e("BCare", "Exception checking new events: " + ex.getMessage());
		}
	}
}
