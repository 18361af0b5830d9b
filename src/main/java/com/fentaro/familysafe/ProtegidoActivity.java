package com.fentaro.familysafe;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * The protected phone's main screen: it keeps the tracking daemon running with the saved settings.
 */
public class ProtegidoActivity extends Activity {

	public static final int SETTINGS_CODE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protegido);

		startService(getDaemonIntent());

		findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProtegidoActivity.this, ProtegidoSettingsActivity.class);
				intent.putExtras(getDaemonIntent());
				startActivityForResult(intent, SETTINGS_CODE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SETTINGS_CODE && resultCode == RESULT_OK) {
			stopService(new Intent(this, FamilySafeProtegidoDaemon.class));
			startService(getDaemonIntent());
		}
	}

	/**
	 * The settings that ProtegidoSettingsActivity saved, as string extras; AutoStarter's values
	 * where none is saved yet.
	 */
	private Intent getDaemonIntent() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Intent service = new Intent(this, FamilySafeProtegidoDaemon.class);
		service.putExtra("deviceid", prefs.getString("deviceid", ""));
		service.putExtra("trackingsource", "GPS");
		service.putExtra("trackingperiod", String.valueOf(prefs.getInt("trackingperiod", 3 * 60)));
		service.putExtra("serverurl", prefs.getString("serverurl", getString(R.string.Server_TCP_IP)));
		service.putExtra("serverport", String.valueOf(prefs.getInt("serverport", 6006)));
		service.putExtra("workingmode", String.valueOf(prefs.getInt("workingmode", 1)));
		return service;
	}
}
