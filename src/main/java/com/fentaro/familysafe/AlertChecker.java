/*
 * Service that posts a status-bar notification which opens LoginActivity when tapped. Control
 * enters through run(), which only queues a message for a Handler built in the constructor.
 * handleMessage then calls Notificar on that Handler's thread, not on the thread that called
 * run(). onStartCommand only logs.
 */
package com.fentaro.familysafe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obderia.communicator.Communicator;

public class AlertChecker extends Service implements Runnable{

	public static final int APP_ID_NOTIFICATION = 0;
	
	private NotificationManager mManager;
	private final int MSG_KEY_ES_IMPAR = 1;
	private final int MSG_KEY_ES_PAR = 2;
	private Communicator communicator;
	private Handler handler;
	
	public AlertChecker(){
		
		
		// The no-argument Handler binds to the Looper of the thread that constructs the service,
		// so messages sent from any thread are handled there.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Only MSG_KEY_ES_PAR is acted on; any other what value is dropped.
				case MSG_KEY_ES_PAR:
					Log.e("alarmChecker", "Se va a notificar");
					Notificar();
					break;
				}
			}

		};
		
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("alarmChecker", "Se inicia Alarm Checker. onStartCommand");		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void run(){
		Log.e("alarmChecker", "Se inicia Alarm Checker. Run");		
		handler.sendEmptyMessage(MSG_KEY_ES_PAR);
	}
	
	/**
	 * Posts under the fixed id APP_ID_NOTIFICATION, so each call replaces the previous
	 * notification instead of adding another.
	 */
	private void Notificar(){
		
		int icono = R.drawable.ic_menu_view2;

		Intent intentNot = new Intent(this, LoginActivity.class);

		Notification notification = new Notification(icono, "Hay cambios",
				System.currentTimeMillis());

		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this
		// intent before making a new one.
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				"", PendingIntent.getActivity(getBaseContext(), 0,
						intentNot, PendingIntent.FLAG_CANCEL_CURRENT));
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Plain assignment drops any earlier flags and keeps only auto-cancel, so a tap removes
		// the notification; FLAG_SHOW_LIGHTS is added next.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		try {
			notification.ledARGB = 0xFF00FF00;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		} catch (Exception e) {
		}

		mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mManager.notify(APP_ID_NOTIFICATION, notification);
   
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service can only be started.
		return null;
	}

}
