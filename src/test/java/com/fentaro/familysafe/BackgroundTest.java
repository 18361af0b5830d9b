package com.fentaro.familysafe;

import static com.fentaro.familysafe.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obderia.communicator.Communicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.List;

/** The daemons, the protected phone's screens and the start after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static User guardianWithLucia() throws Exception {
        User user = guardian();
        manager().CreatePersonalLocated(user, new PersonalLocated("Lucía", "600111222"));
        manager().CreatePoi(user, new Poi(0, "Colegio Norte", Poi.POI_TYPE_SCHOOL, 40.4168, -3.7038, 150, app()));
        manager().CreatePoi(user, new Poi(0, "Barrio", Poi.POI_TYPE_SECURITY_ZONE, 40.45, -3.69, 1000, app()));
        return user;
    }

    private static Intent lastStartedService() {
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    @Test
    public void guardianDaemonNotifiesOnlyEventsWhoseFlagIsOn() throws Exception {
        guardianWithLucia();
        report("600111222,40.4501,-3.6901,0,0,90,false,2");
        Intent intent = new Intent(app(), FamilySafeGuardianDaemon.class).putExtra("user", USER).putExtra("password", PASSWORD)
                .putExtra("NOTIFY_ENTERING_SR", false).putExtra("NOTIFY_EXITING_SR", false);
        ServiceController<FamilySafeGuardianDaemon> controller = Robolectric.buildService(FamilySafeGuardianDaemon.class, intent).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Entering a safety zone, whose flag is off: no notification.
        controller.get().checkEvents();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // Leaving the zone (flag off) and arriving at a point of interest (flag on), in a later second:
        // events carry whole seconds.
        Thread.sleep(1000);
        report("600111222,40.4169,-3.7037,0,0,90,false,2");
        controller.get().checkEvents();
        waitFor(() -> shadowOf(notifications).size() == 1);
        controller.destroy();
    }

    @Test
    public void protectedPhoneSettingsAreCheckedSavedAndRestartTheDaemon() throws Exception {
        guardianWithLucia();
        ProtegidoActivity main = launch(ProtegidoActivity.class, null);
        assertEquals("", lastStartedService().getStringExtra("deviceid"));
        main.findViewById(R.id.buttonSettings).performClick();
        ProtegidoSettingsActivity settings = follow();
        assertEquals("6006", text(settings, R.id.editTextServerPort));
        assertEquals("localhost", text(settings, R.id.editTextServerUrl));

        type(settings, R.id.editTextDeviceId, "699999999");
        settings.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> app().getString(R.string.Numero_telefono_incorrecto).equals(toast()));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("deviceid", null));

        type(settings, R.id.editTextDeviceId, "600111222");
        type(settings, R.id.editTextReportPeriod, "60");
        settings.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> dialog().equals(app().getString(R.string.Numero_telefono_guardado)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(settings::isFinishing);
        returnResult(main, settings);
        assertNotNull(shadowOf(app()).getNextStoppedService());
        Intent daemon = lastStartedService();
        assertEquals("600111222", daemon.getStringExtra("deviceid"));
        assertEquals("60", daemon.getStringExtra("trackingperiod"));
    }

    @Test
    public void trackingDaemonReportsFixesThatTheGuardianSees() throws Exception {
        guardianWithLucia();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("deviceid", "600111222").commit();
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        launch(ProtegidoActivity.class, null);
        ServiceController<FamilySafeProtegidoDaemon> controller =
                Robolectric.buildService(FamilySafeProtegidoDaemon.class, lastStartedService()).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4169);
        fix.setLongitude(-3.7037);
        fix.setSpeed(2.5f);
        fix.setBearing(270);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        final String statusUrl = app().getString(R.string.Server_url) + "?cmd=devicestatuslistv2&usr=" + USER + "&pas=" + android.net.Uri.encode(PASSWORD);
        waitFor(() -> new Communicator().executeHTTPGet(statusUrl).contains("40.4169"));
        controller.destroy();

        FamilySafeGuardian map = map();
        TerminalState lucia = map.terminals.get(0).Estado;
        assertEquals(-3.7037, lucia.Longitud, 1e-6);
        assertEquals(9, lucia.Velocidad);
        assertEquals(27, lucia.Rumbo);
        assertEquals(80, (int) lucia.BatteryLevel);
        assertTrue(lucia.Charging);
        assertEquals(FamilySafeGuardian.LOCATION_SOURCE_GPS, lucia.LocationSource);
        assertEquals(1, map.eventList.size());
        assertEquals("Lucía " + app().getString(R.string.ha_llegado_a) + " Colegio Norte", map.eventList.get(0).getName());
    }

    private Intent reboot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void afterARebootTheSavedUserTypeStartsItsDaemon() throws Exception {
        try (FileOutputStream userdata = app().openFileOutput("userdata", Context.MODE_PRIVATE)) {
            userdata.write((USER + "\r\n" + PASSWORD).getBytes());
        }
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("NOTIFY_EXITING_POI", false).commit();
        assertNull(reboot());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("USER_TYPE", 1).commit();
        assertNull(reboot());
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("REGISTERED", true).commit();
        Intent guardian = reboot();
        assertEquals(FamilySafeGuardianDaemon.class.getName(), guardian.getComponent().getClassName());
        assertEquals(USER, guardian.getStringExtra("user"));
        assertEquals(PASSWORD, guardian.getStringExtra("password"));
        assertFalse(guardian.getBooleanExtra("NOTIFY_EXITING_POI", true));
        assertTrue(guardian.getBooleanExtra("NOTIFY_ARRIVING_POI", false));

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("USER_TYPE", 2).putString("deviceid", "600111222").commit();
        Intent tracking = reboot();
        assertEquals(FamilySafeProtegidoDaemon.class.getName(), tracking.getComponent().getClassName());
        assertEquals("600111222", tracking.getStringExtra("deviceid"));
        assertEquals("localhost", tracking.getStringExtra("serverurl"));
        assertEquals("6006", tracking.getStringExtra("serverport"));
    }
}
