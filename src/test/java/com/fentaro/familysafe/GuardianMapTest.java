package com.fentaro.familysafe;

import static com.fentaro.familysafe.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class GuardianMapTest {

    static final String LUCIA_AT_SCHOOL = "600111222,40.4169,-3.7037,4.5,90.0,55,true,2";

    /** The guardian's account with two phones, a school and a safety zone. */
    private void fixture() throws Exception {
        User user = guardian();
        manager().CreatePersonalLocated(user, new PersonalLocated("Lucía", "600111222"));
        manager().CreatePersonalLocated(user, new PersonalLocated("Pablo", "600333444"));
        manager().CreatePoi(user, new Poi(0, "Colegio Norte", Poi.POI_TYPE_SCHOOL, 40.4168, -3.7038, 150, app()));
        manager().CreatePoi(user, new Poi(0, "Barrio", Poi.POI_TYPE_SECURITY_ZONE, 40.45, -3.69, 1000, app()));
    }

    private static Marker marker(FamilySafeGuardian map, String title) {
        for (Marker m : map.mMap.getMarkers())
            if (title.equals(m.getTitle())) return m;
        return null;
    }

    private static Poi poi(FamilySafeGuardian map, String name) {
        for (Poi p : map.pois)
            if (p.getName().equals(name)) return p;
        return null;
    }

    private static ListView drawer(FamilySafeGuardian map) {
        return (ListView) map.findViewById(R.id.left_drawer);
    }

    private static Intent lastStartedService() {
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    @Test
    public void mapShowsPhonesPoisZonesAndEvents() throws Exception {
        fixture();
        report(LUCIA_AT_SCHOOL);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("TERMINAL_SELECTED", "Pablo").commit();
        FamilySafeGuardian map = map();

        assertEquals(2, map.terminals.size());
        Marker lucia = map.terminals.get(0).getMapMarker();
        assertEquals(40.4169, lucia.getPosition().latitude, 1e-6);
        assertEquals(-3.7037, lucia.getPosition().longitude, 1e-6);
        assertEquals(40.4169, map.terminals.get(0).getArrowMarker().getPosition().latitude, 1e-6);
        Marker school = marker(map, "Colegio Norte");
        assertEquals(40.4168, school.getPosition().latitude, 1e-6);
        assertEquals(-3.7038, school.getPosition().longitude, 1e-6);
        assertNull(marker(map, "Barrio"));
        Circle zone = map.mMap.getCircles().get(0);
        assertEquals(40.45, zone.getCenter().latitude, 1e-6);
        assertEquals(1000, zone.getRadius(), 0);
        assertEquals("Pablo", ((Spinner) map.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals(1, map.eventList.size());
        assertTrue(shows(map.findViewById(R.id.buttonAlerts), R.drawable.ic_menu_reminder_color72));
    }

    @Test
    public void addProtectedPhoneThenReloadsPhones() throws Exception {
        fixture();
        final FamilySafeGuardian map = map();
        map.findViewById(R.id.buttonAddProtected).performClick();
        NewProtectedActivity add = follow();
        type(add, R.id.editTextName, "Marta");
        type(add, R.id.editTextPhoneNumber, "+34600555666");
        add.findViewById(R.id.buttonNewProtected).performClick();
        waitFor(() -> dialog().equals(app().getString(R.string.Alta_protegido_ok) + " 0034600555666"));

        add.findViewById(R.id.buttonNewProtected).performClick();
        waitFor(() -> app().getString(R.string.Ya_existe_protegido).equals(toast()));

        add.findViewById(R.id.buttonNewProtectedBack).performClick();
        returnResult(map, add);
        waitFor(() -> map.terminals.size() == 3 && map.terminals.get(2).getMapMarker() != null);
        assertEquals("0034600555666", map.terminals.get(2).Telefono);
        // The old markers go: a marker and an arrow a phone, one marker for the school, one circle for the zone.
        assertEquals(2 * 3 + 1, map.mMap.getMarkers().size());
        assertEquals(1, map.mMap.getCircles().size());
    }

    @Test
    public void createPoiAndSafetyZoneAtTheCentreOfTheMap() throws Exception {
        fixture();
        report(LUCIA_AT_SCHOOL);
        final FamilySafeGuardian map = map();
        map.findViewById(R.id.buttonAddPoi).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.newPoiLayout).getVisibility());
        type(map, R.id.editTextNewPoi, "Parque Sur");
        ((Spinner) map.findViewById(R.id.spinnerPoiType)).setSelection(2);
        map.findViewById(R.id.buttonSavePoi).performClick();
        waitFor(() -> app().getString(R.string.Punto_interes_creado).equals(toast()));
        assertEquals(View.VISIBLE, map.findViewById(R.id.defaultMenuLayout).getVisibility());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.newPoiLayout).getVisibility());
        assertFalse(map.CreatingPoi);
        Poi park = poi(map, "Parque Sur");
        LatLng centre = map.mMap.getCameraPosition().target;
        assertEquals(Poi.POI_TYPE_PARK, park.getType());
        assertEquals(centre.latitude, park.getLatitude(), 1e-3);
        assertEquals(centre.longitude, park.getLongitude(), 1e-3);
        assertEquals(park.getLatitude(), marker(map, "Parque Sur").getPosition().latitude, 1e-9);

        map.findViewById(R.id.buttonSavePoi).performClick();
        waitFor(() -> app().getString(R.string.Punto_interes_existe).equals(toast()));
        assertTrue(marker(map, "Parque Sur") != null);

        // A safety zone's radius follows the zoom: one level closer, half the radius.
        map.findViewById(R.id.buttonAddSR).performClick();
        type(map, R.id.editTextNewSR, "Casa");
        map.findViewById(R.id.buttonSaveSR).performClick();
        waitFor(() -> app().getString(R.string.Zona_seguridad_creada).equals(toast()));
        assertEquals(View.INVISIBLE, map.findViewById(R.id.newSRLayout).getVisibility());
        assertFalse(map.CreatingSR);
        map.findViewById(R.id.buttonSaveSR).performClick();
        waitFor(() -> app().getString(R.string.Zona_seguridad_existe).equals(toast()));
        map.mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(centre, map.mMap.getCameraPosition().zoom + 1));
        type(map, R.id.editTextNewSR, "Casa 2");
        map.findViewById(R.id.buttonSaveSR).performClick();
        waitFor(() -> poi(map, "Casa 2") != null && poi(map, "Casa 2").getMapCircle() != null);
        assertEquals(Poi.POI_TYPE_SECURITY_ZONE, poi(map, "Casa").getType());
        assertEquals(poi(map, "Casa").getRadius() / 2.0, poi(map, "Casa 2").getRadius(), 1);
        boolean circleShown = false;
        for (Circle c : map.mMap.getCircles())
            circleShown |= c.getRadius() == poi(map, "Casa 2").getRadius();
        assertTrue(circleShown);

        // The old list's markers and circles go: one marker per POI, none for a zone, one circle per zone.
        int zones = 0;
        for (Poi p : map.pois) {
            int shown = 0;
            for (Marker m : map.mMap.getMarkers())
                if (p.getName().equals(m.getTitle())) shown++;
            boolean zone = p.getType() == Poi.POI_TYPE_SECURITY_ZONE;
            assertEquals(p.getName(), zone ? 0 : 1, shown);
            if (zone) zones++;
        }
        assertEquals(zones, map.mMap.getCircles().size());
    }

    @Test
    public void poiManagementListsAndDeletesPois() throws Exception {
        fixture();
        final FamilySafeGuardian map = map();
        shadowOf(drawer(map)).performItemClick(2);
        PoiManagementActivity management = follow();
        final ListView list = (ListView) management.findViewById(R.id.listViewPois);
        waitFor(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("Colegio Norte", ((TextView) row.findViewById(R.id.poiname)).getText().toString());
        assertEquals(app().getString(R.string.Colegio), ((TextView) row.findViewById(R.id.poitype)).getText().toString());
        row.findViewById(R.id.buttonListDeletePoi).performClick();
        waitFor(() -> app().getString(R.string.Punto_interes_borrado).equals(toast()) && list.getAdapter().getCount() == 1);
        list.getChildAt(0).findViewById(R.id.buttonListDeletePoi).performClick();
        waitFor(() -> app().getString(R.string.Zona_seguridad_borrada).equals(toast()));

        management.findViewById(R.id.buttonPoiManagementBack).performClick();
        assertEquals(PoiManagementActivity.RELOAD_POIS, shadowOf(management).getResultCode());
        returnResult(map, management);
        waitFor(() -> map.pois.isEmpty());
        assertNull(marker(map, "Colegio Norte"));
    }

    @Test
    public void notificationSettingsAreSavedAndRestartTheDaemon() throws Exception {
        fixture();
        // A daemon already running when the map opens is restarted.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), FamilySafeGuardianDaemon.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        FamilySafeGuardian map = map();
        assertEquals(running.service, shadowOf(app()).getNextStoppedService().getComponent());
        assertTrue(lastStartedService().getBooleanExtra("NOTIFY_SOS_ALERT", false));
        shadowOf(drawer(map)).performItemClick(3);
        EventManagementActivity settings = follow();
        ToggleButton sos = (ToggleButton) settings.findViewById(R.id.toggleButtonSOSAlert);
        assertTrue(sos.isChecked());
        sos.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("NOTIFY_SOS_ALERT", true));
        settings.findViewById(R.id.buttonEventManagementBack).performClick();
        returnResult(map, settings);
        Intent daemon = lastStartedService();
        assertEquals(FamilySafeGuardianDaemon.class.getName(), daemon.getComponent().getClassName());
        assertFalse(daemon.getBooleanExtra("NOTIFY_SOS_ALERT", true));
        assertTrue(daemon.getBooleanExtra("NOTIFY_ARRIVING_POI", false));
    }

    @Test
    public void alertsListEventsAndMarkThemRead() throws Exception {
        fixture();
        report(LUCIA_AT_SCHOOL);
        report("600333444,40.4501,-3.6901,0,0,90,false,1");
        final FamilySafeGuardian map = map();
        map.findViewById(R.id.buttonAlerts).performClick();
        AlertsDialog alerts = follow();
        final ListView list = (ListView) alerts.findViewById(R.id.listViewAlerts);
        waitFor(() -> list.getChildCount() == 2);
        String all = ((TextView) list.getChildAt(0)).getText() + "|" + ((TextView) list.getChildAt(1)).getText();
        assertTrue(all, all.contains("Lucía ha llegado a Colegio Norte"));
        assertTrue(all, all.contains("Pablo ha entrado en la zona de seguridad Barrio"));

        alerts.findViewById(R.id.buttonOK).performClick();
        returnResult(map, alerts);
        assertTrue(shows(map.findViewById(R.id.buttonAlerts), R.drawable.botonalertas));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getString("LAST_RECEIVED_EVENT_DATE_TIME", "2001").startsWith("2001"));
    }

    @Test
    public void refreshMovesMarkersAndLightsTheAlertsButton() throws Exception {
        fixture();
        report("600111222,40.40,-3.72,0,0,80,false,2");
        final FamilySafeGuardian map = map();
        assertTrue(shows(map.findViewById(R.id.buttonAlerts), R.drawable.botonalertas));
        report(LUCIA_AT_SCHOOL);
        map.new UpdateTimeTask().run();
        waitFor(() -> map.terminals.get(0).getMapMarker().getPosition().latitude == 40.4169);
        map.new UpdateTimerEventTask().run();
        waitFor(() -> shows(map.findViewById(R.id.buttonAlerts), R.drawable.ic_menu_reminder_color72));
        assertEquals(Event.POI_ARRIVING, map.eventList.get(0).eventType);
    }

    @Test
    public void mapTools() throws Exception {
        fixture();
        report(LUCIA_AT_SCHOOL);
        report("600333444,40.43,-3.68,0,0,90,false,1");
        final FamilySafeGuardian map = map();

        map.findViewById(R.id.buttonmap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mMap.getMapType());
        map.findViewById(R.id.buttonmap).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mMap.getMapType());
        shadowOf(drawer(map)).performItemClick(0);
        assertTrue(map.mMap.isTrafficEnabled());
        shadowOf(drawer(map)).performItemClick(0);
        assertFalse(map.mMap.isTrafficEnabled());

        // My position: the first press turns it on; pressed again with no fix yet, the camera stays.
        double before = map.mMap.getCameraPosition().target.latitude;
        map.findViewById(R.id.buttonMyPosition).performClick();
        map.findViewById(R.id.buttonMyPosition).performClick();
        assertEquals(before, map.mMap.getCameraPosition().target.latitude, 1e-9);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.3);
        here.setLongitude(-3.8);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        map.findViewById(R.id.buttonMyPosition).performClick();
        assertTrue(map.mMap.isMyLocationEnabled());
        assertEquals(40.3, map.mMap.getCameraPosition().target.latitude, 1e-9);

        map.findViewById(R.id.buttontarget).performClick();
        assertEquals(app().getString(R.string.Siguiendo_a) + " Lucía", toast());
        assertEquals(40.4169, map.mMap.getCameraPosition().target.latitude, 1e-9);
        assertTrue(shows(map.findViewById(R.id.buttontarget), R.drawable.ic_menu_goto_72pls));
        map.findViewById(R.id.buttontarget).performClick();
        assertEquals(app().getString(R.string.Seguimiento_detenido), toast());
        assertTrue(shows(map.findViewById(R.id.buttontarget), R.drawable.botontarget));

        map.findViewById(R.id.buttonguide).performClick();
        assertEquals("google.navigation:q=40.4169,-3.7037", shadowOf(app()).getNextStartedActivity().getDataString());
        map.findViewById(R.id.buttoncall).performClick();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:600111222", call.getDataString());

        map.findViewById(R.id.buttonStreetView).performClick();
        waitFor(() -> !map.getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama).isHidden());
        com.google.android.gms.maps.SupportStreetViewPanoramaFragment street = (com.google.android.gms.maps.SupportStreetViewPanoramaFragment)
                map.getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        assertEquals(40.4169, street.getStreetViewPanorama().getLocation().position.latitude, 1e-9);
        map.findViewById(R.id.streetviewclosebutton).performClick();
        waitFor(street::isHidden);

        ((Spinner) map.findViewById(R.id.spinner)).setSelection(1);
        waitFor(() -> map.TerminalSelected == 1);
        assertEquals(40.43, map.mMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void infoWindowsOfAPhoneAndOfAPoi() throws Exception {
        fixture();
        report(LUCIA_AT_SCHOOL);
        FamilySafeGuardian map = map();
        map.mMap.getOnMarkerClickListener().onMarkerClick(map.terminals.get(0).getMapMarker());
        assertEquals("Lucía", text(map, R.id.name));
        assertEquals("4 Km/h", text(map, R.id.speed));
        assertEquals(app().getString(R.string.Ubicacion_desconocida), text(map, R.id.location_string));
        assertEquals(map.terminals.get(0).Estado.Fecha, text(map, R.id.date));
        assertEquals(View.VISIBLE, map.findViewById(R.id.imageViewCharging).getVisibility());
        assertTrue(map.terminals.get(0).getMapMarker().isInfoWindowShown());

        map.mMap.getOnMarkerClickListener().onMarkerClick(marker(map, "Colegio Norte"));
        assertEquals("Colegio Norte", text(map, R.id.name));
        assertEquals(app().getString(R.string.Colegio), text(map, R.id.speed));
    }

    @Test
    public void aboutFromTheDrawerAndTheMenu() throws Exception {
        fixture();
        FamilySafeGuardian map = map();
        shadowOf(drawer(map)).performItemClick(4);
        AboutDialog about = follow();
        assertEquals("Family.Safe 1.0", text(about, R.id.textViewAbout));
        about.findViewById(R.id.buttonClose).performClick();
        assertTrue(about.isFinishing());

        shadowOf(map).clickMenuItem(FamilySafeGuardian.MENU_ABOUT_DLG);
        assertTrue(follow() instanceof AboutDialog);
        shadowOf(map).clickMenuItem(FamilySafeGuardian.MENU_SETUP_POIS);
        assertTrue(follow() instanceof PoiManagementActivity);
        shadowOf(map).clickMenuItem(FamilySafeGuardian.MENU_SETUP_EVENTS);
        assertTrue(follow() instanceof EventManagementActivity);
    }

    @Test
    public void backSavesTheChosenPhoneAndReturnsToLogin() throws Exception {
        fixture();
        final FamilySafeGuardian map = map();
        ((Spinner) map.findViewById(R.id.spinner)).setSelection(1);
        waitFor(() -> map.TerminalSelected == 1);
        map.onBackPressed();
        assertEquals("Pablo", PreferenceManager.getDefaultSharedPreferences(app()).getString("TERMINAL_SELECTED", ""));
        assertTrue(map.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Once the screen is gone, its refresh timers are stopped.
        launched.pause().stop().destroy();
        for (Timer timer : new Timer[] {map.timer, map.timerEvents})
            try {
                timer.schedule(new TimerTask() { public void run() { } }, 0);
                fail("a timer still runs");
            } catch (IllegalStateException cancelled) {
            }
    }

    @Test
    public void sendLocationDialogShowsTheStatusItIsGiven() {
        Intent intent = new Intent(app(), SendLocationDialog.class).putExtra("Vehicle", "Lucía").putExtra("BatteryLevel", "55")
                .putExtra("Ignition", "apagado").putExtra("Temperature", "21");
        SendLocationDialog dialog = launch(SendLocationDialog.class, intent);
        assertEquals("Lucía", text(dialog, R.id.TextViewVehicle));
        assertEquals("Nivel de batería: 55 %", text(dialog, R.id.TextViewBatteryLevel));
        assertEquals("Estado del motor: apagado", text(dialog, R.id.TextViewIgnition));
        assertEquals("Temperatura: 21ºC.", text(dialog, R.id.TextViewTemperature));
        dialog.findViewById(R.id.buttonAceptar).performClick();
        assertTrue(dialog.isFinishing());
    }
}
