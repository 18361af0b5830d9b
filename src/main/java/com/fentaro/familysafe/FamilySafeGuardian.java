/*
 * Main map screen of a family tracking client: after login it downloads the user's tracked
 * devices, their latest positions, points of interest and alert events from a server, and shows
 * them as markers, circles and a device spinner on a Google map. onCreate reads the credentials
 * from the launching intent and starts or restarts the FamilySafeGuardianDaemon service with the
 * notification preferences. It then wires the buttons and spinners, and finally calls
 * ShowMainDialog, which verifies the user, runs the initial download and schedules two timers. The
 * timers keep launching AsyncTasks that replace the shared lists terminals, terminalsState, pois
 * and eventList and advance the lastEvent cursor; their onPostExecute steps redraw the map on the
 * UI thread. Child activities report back through result codes that onActivityResult turns into
 * reloads or a service restart.
 */
package com.fentaro.familysafe;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.obderia.communicator.Communicator;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilySafeGuardian extends FragmentActivity implements StreetViewPanorama.OnStreetViewPanoramaChangeListener {
	
	/**
	 * Street View start position, applied only when the activity starts without saved state.
	 */
	private static final LatLng MADRID = new LatLng(40.423878,-3.711380);
	
	public ArrayList<Route> routes;
	private boolean serviceInitiated = false;
	private StreetViewPanorama mSvp;
    private Fragment mPanoramaFragment;
	private NotificationManager mManager;
	
	/**
	 * Task status codes. Callers compare them with ==, so a task must return one of these
	 * constants itself; an equal string built elsewhere would not match.
	 */
	public static final String ERROR = "-1";
	public static final String OK = "0";
	public static final String USER_PASSWORD_ERROR = "1";
	public static final String INTERNET_CONECTIVITY_ERROR = "2";
	public static final String ALREADY_EXISTS_ERROR = "3";
	public static final String UNKNOWN_USER_ERROR= "4";
	public static final String EXPIRATION_ERROR= "5";
	public static final int APP_ID_NOTIFICATION = 0;
	
	/**
	 * Values of a terminal state's LocationSource; the info window picks its signal icon from
	 * them.
	 */
	public static final int LOCATION_SOURCE_UNKNOWN = 0;
	public static final int LOCATION_SOURCE_GSM = 1;
	public static final int LOCATION_SOURCE_GPS = 2;
	
	/**
	 * Toggled by the map button between satellite and normal map types.
	 */
	boolean SatelliteMode = false;
	String TerminalSelectedLocationString = "";
	Location UserLocation = null;
	int myLocationOverlayIndex = -1;
	String myLocationString = "";
	private static PendingIntent pendingIntent;
	/**
	 * Upper bound on geocoderCache entries: when an insert pushes the size past it, the oldest
	 * entry is dropped, so at most 10000 positions are kept.
	 */
	public static final int MAX_CACHE_SIZE = 10000;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Drawer labels from resources. selectItem acts on their positions 0 to 4, so reordering the
	 * array changes which action each label triggers.
	 */
	private String[] mNavigationDrawerItems;
	
	//Activity Parameters
	String User;
	String Password;
	String DefaultTerminalSelected;
	// User
	public User currentUser;
	// Terminal Info
	public ArrayList<Terminal> terminals;
	public ArrayList<TerminalState> terminalsState;
    public PhoneFeature phoneFeature;
	//Events
	public ArrayList<Event> eventList;
	//Pois
	public ArrayList<Poi> pois;
	Poi poiToCreate;
	public String densityTag;
	/**
	 * Display size in pixels captured in onCreate. screenY scales marker icons relative to a
	 * 1920-pixel-high screen.
	 */
	private int screenX;
	private int screenY;
	/**
	 * Reverse-geocoding results keyed by integer microdegree coordinates. Entries are appended at
	 * the end and searched newest first.
	 */
	public LinkedList<Position> geocoderCache;
	
	//Server communication manager
	private ServerCommunicationManager serverCommunicationManager;
	/**
	 * Request code for every child activity started for a result. The result codes below tell
	 * onActivityResult what to refresh.
	 */
	public static final int CREATE_CODE = 1;
	public static final int EVENTS_READED = 10;
	public static final int RELOAD_DEVICES = 11;
	public static final int RELOAD_POIS = 12;
	public static final int RELOAD_DAEMON = 13;

	
	// Terminal selected
	int TerminalSelected;
	int PoiTypeSelected;
	/**
	 * User position from the location listeners: latitude and longitude in microdegrees (degrees ×
	 * 1E6), altitude and accuracy in metres, course in degrees, speed in km/h.
	 */
	int myAltitude;
	int myLatitude;
	int myLongitude;
	int myAccuracy;
	int myCourse;
	float mySpeed;
	
	//ROUTES Time & date selection
	int RouteInitDateYear;
	int RouteInitDateMonth;
	int RouteInitDateDay;
	int RouteEndDateYear;
	int RouteEndDateMonth;
	int RouteEndDateDay;
	
	// Options

	public static final int MENU_ZOOM_IN=0;
	public static final int MENU_ZOOM_OUT=1;
	public static final int MENU_SATELLITE=2;
	public static final int MENU_MAP=3;
	public static final int MENU_TRAFFIC=4;
	public static final int MENU_VEHICE_TRACKING=5;
	public static final int MENU_MY_LOCATION=6;
	public static final int MENU_GO_TO_MY_VEHICLE=7;
	public static final int MENU_AUTO_REFRESH=8;
	public static final int MENU_SHOW_ONLY_SELECTED=9;
	public static final int MENU_CHANGE_USER=10;	
	public static final int MENU_ABOUT_DLG=11;
	public static final int MENU_SETUP_EVENTS=12;
	public static final int MENU_SETUP_POIS=13;
	
	/**
	 * Drawer row that toggles the my-location layer. The my-position button also checks this row,
	 * so the row and the layer stay in step.
	 */
	public static final int DRAWER_ITEM_MY_LOCATION = 1;
	// Client / Server Communication
	private Communicator communicator;
	
	//Variable control
	boolean stopRefresh = false;
	boolean autoRefresh = true;
	boolean previousVehicleTracking = true;
	/**
	 * When true, each terminal refresh recentres the camera on the selected device, unless a POI
	 * or zone is being placed.
	 */
	boolean VehicleTracking = false;
	boolean myLocation = false;
	boolean UserDriving = false;
	int UserDrivingErrors = 3;
	boolean ViewingTraffic = false;
	boolean GPSStarted = false;
	/**
	 * Set while the GPS listener delivers fixes that report an accuracy. While it is true, the
	 * network listener ignores its updates.
	 */
	boolean GPSAccuracy = false;
	boolean firstViewMyPosition = true;
	boolean RoutesActivated = false;
	boolean CenterInRoute = false;
	boolean DrawRoute = false;
	boolean SpinnerFirstLoad = false;
	boolean ShowOnlySelected = false;
	private boolean prefNotifySOSAlert;
	private boolean prefNotifyEnteringPOI;
	private boolean prefNotifyExitingPOI;
	private boolean prefNotifyExitingSR;
	private boolean prefNotifyEnteringSR;
	/**
	 * Set while the POI or safety-zone placement panel is open. Tracking reads these flags and
	 * stops moving the map under the placement target.
	 */
	boolean CreatingPoi = false;
	boolean CreatingSR = false;
	LocationManager lm = null;
	int timeCounter = 0;
	Intent service;
	ProgressDialog progressDialog;
	
	// Poi and target viewer
	Timer timer;
	Timer timerEvents;
	final Handler mHandler = new Handler();
	private String lastReceivedEventTimeString;
	/**
	 * Time cursor for event polling: one second past the newest event seen. It is persisted as
	 * LAST_RECEIVED_EVENT_DATE_TIME when alerts are read.
	 */
	private Calendar lastEvent;
	SharedPreferences.Editor editor;
	GoogleMap mMap;
	
	//Buttons
	private Button buttonFamilySafe;
	private Button buttonMyPosition;
	private Button buttonVehicleInformation;	
	private Button buttonMap;
	private Button buttonAlerts;
	private Button buttonAddProtected;
	private Button buttonAddPoi;
	private Button buttonAddSR;
	private Button buttonSaveNewPoi;
	private Button buttonCancelNewPoi;
	private Button buttonSaveNewSR;
	private Button buttonCancelNewSR;
	private Button buttonGuide;
	private Button buttonTarget;
	private Button buttonCall;
	private ZoomControls zoomControls;
	Drawable myLocationIcon;
	private Poi selectedPoi;
	private Terminal streetViewTerminal;
	private Terminal target_terminal;
    private ActionMode mActionMode;
	private ActionMode.Callback mActionModeCallback;

	// GPS location updates
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Only fixes that report an accuracy are stored. A fix without one clears GPSAccuracy,
			// which lets the network listener take over.
			if(location.hasAccuracy()){
				GPSAccuracy = true;
				UserLocation = location;
				// Coordinates are kept as integer microdegrees, so 40.423878 becomes 40423878.
				myLatitude = (int)(location.getLatitude()*1E6);
				myLongitude = (int)(location.getLongitude()*1E6);
				// Location speed is in metres per second; multiplying by 3.6 gives km/h, so 10 m/s
				// becomes 36 km/h.
				mySpeed = location.getSpeed()*3.6f;
				myAltitude = (int)location.getAltitude();
				myAccuracy = (int)location.getAccuracy();
				myCourse = (int)location.getBearing();
				try{
					ShowMyLocation();
					// Only the first fix frames both the user and the spinner's selected device,
					// centring at zoom 5 on the middle of the box they span. The catch below
					// absorbs any failure here, such as terminals not yet downloaded.
					if(firstViewMyPosition){
						firstViewMyPosition = false;
						Spinner s = (Spinner) findViewById(R.id.spinner);
						LatLngBounds locations = new LatLngBounds(new LatLng(location.getLatitude(), location.getLongitude()),
								new LatLng(terminals.get(s.getSelectedItemPosition()).Estado.Latitud, terminals.get(s.getSelectedItemPosition()).Estado.Longitud));
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locations.getCenter(), 5f));
					}
					// While tracking and driving, the camera follows the user rather than the
					// device.
					if(VehicleTracking && UserDriving){
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
						RefreshVehicleInfo();
					}
				}
				catch(Exception ex){
				}
			}
			else{
				GPSAccuracy = false;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	// Network location updates, used only while there is no accurate GPS fix
	private final LocationListener locationListenerNetwork = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The flag is maintained by the GPS listener, so a network fix does not overwrite a
			// position while accurate GPS fixes are arriving.
			if(!GPSAccuracy){
				UserLocation = location;
				myLatitude = (int)(location.getLatitude()*1E6);
				myLongitude = (int)(location.getLongitude()*1E6);
				mySpeed = location.getSpeed()*3.6f;
				myAltitude = (int)location.getAltitude();
				myAccuracy = (int)location.getAccuracy();
				myCourse = (int)location.getBearing();
				try{
					ShowMyLocation();
					if(firstViewMyPosition){
						firstViewMyPosition = false;
						Spinner s = (Spinner) findViewById(R.id.spinner);
						LatLngBounds locations = new LatLngBounds(new LatLng(location.getLatitude(), location.getLongitude()),
								new LatLng(terminals.get(s.getSelectedItemPosition()).Estado.Latitud, terminals.get(s.getSelectedItemPosition()).Estado.Longitud));
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(locations.getCenter(), 5f));
					}
					if(VehicleTracking && UserDriving){
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
						RefreshVehicleInfo();
					}
				}
				catch(Exception ex){
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Builds the screen in a fixed order: layout and drawer, credentials, server manager and user,
	 * service, map, Street View, button handlers, then ShowMainDialog. Later steps read fields
	 * that earlier ones set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try{
	        setContentView(R.layout.maindialog);
		}
		catch(Exception ex){
			Log.e("Guardian","Excepcion en SetContentView: "+ex.getMessage());
		}

		// Drawer Menu Set up
        mTitle = mDrawerTitle = getTitle();
        mNavigationDrawerItems = getResources().getStringArray(R.array.navigation_drawer_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, mNavigationDrawerItems));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
        //Ignore the orientation sensor
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // Both drawer callbacks invalidate the options menu, so onPrepareOptionsMenu can refresh
        // the my-location title.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.Active_GPS,  /* "open drawer" description for accessibility */
                R.string.Active_GPS  /* "close drawer" description for accessibility */
                ) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Must run before the User construction below, which takes the credentials read here. With
        // no extras, both stay null.
        loadActivityParameters();
		
		// The screen height read here later scales the device and POI marker icons.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenX = size.x;
		screenY = size.y;
		// The base URL comes from resources. The task URLs below are built on the same resource.
		this.serverCommunicationManager = new ServerCommunicationManager(getString(R.string.Server_url),getApplicationContext());
		currentUser = new User(User,Password);
		// Service creation
		service = new Intent(this,FamilySafeGuardianDaemon.class);
		// Set up location strings
		myLocationString = getString(R.string.Posicion_desconocida);
		TerminalSelectedLocationString = getString(R.string.Posicion_desconocida);

		//Get default terminal selection
		DefaultTerminalSelected = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("TERMINAL_SELECTED", "");
		ShowOnlySelected = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("SHOW_ONLY_SELECTED", false);
    	// Falls back to a fixed early timestamp, so on first run downloaded events count as newer
    	// than the cursor.
    	lastReceivedEventTimeString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LAST_RECEIVED_EVENT_DATE_TIME", "2001-01-01 00:00:00");
    	prefNotifySOSAlert = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_SOS_ALERT", true);
    	prefNotifyEnteringPOI = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_ARRIVING_POI", true);
    	prefNotifyExitingPOI = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_EXITING_POI", true);
    	prefNotifyExitingSR = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_EXITING_SR", true);
    	prefNotifyEnteringSR = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_ENTERING_SR", true);
    	lastEvent = Calendar.getInstance();
        SimpleDateFormat sdf = 
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // If the stored text cannot be parsed, lastEvent keeps the current time from
        // Calendar.getInstance.
        try {
			lastEvent.setTime(sdf.parse(lastReceivedEventTimeString));
		} catch (Exception e) {
		}
		editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		geocoderCache = new LinkedList<Position>();
		if(pendingIntent == null){
		}
	    // Scans the running services for the daemon class. If it is found, it is restarted with
	    // the current credentials and preferences; otherwise it is started fresh below.
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.fentaro.familysafe.FamilySafeGuardianDaemon".equals(info.service.getClassName())) {
	        	this.serviceReboot();
	        	serviceInitiated = true;
	        }
	    
	    }
	    
	    if(!serviceInitiated)
			this.serviceActivation();
	    
		// The map must exist before the handlers below, which call mMap directly.
		setUpMapIfNeeded();
	    setUpStreetViewPanoramaIfNeeded(savedInstanceState);
		
		buttonFamilySafe = (Button) findViewById(R.id.buttonFamilySafe);
		buttonFamilySafe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		// Enables the my-location layer and moves the camera to the user's position. The drawer
		// row is checked to match.
		buttonMyPosition = (Button) findViewById(R.id.buttonMyPosition);
		buttonMyPosition.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Layer already on: just recentre on the map's own location, if it has one yet.
				if(myLocation){

					Location vLocation = mMap.getMyLocation();
					mDrawerList.setItemChecked(DRAWER_ITEM_MY_LOCATION,true);
					if(vLocation != null)
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(vLocation.getLatitude(), vLocation.getLongitude())),2000, null);

				} else {
					myLocation = true;
					mMap.setMyLocationEnabled(true);
					mDrawerList.setItemChecked(DRAWER_ITEM_MY_LOCATION,true);
					// Right after the layer is enabled, the map may have no location yet. The
					// resulting exception is logged and the camera stays put.
					try{
						Location vLocation = mMap.getMyLocation();
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(vLocation.getLatitude(), vLocation.getLongitude())),2000, null);
					}
					catch(Exception ex){
						Log.w("familysafe","Excepcion localizando usuario: "+ex.getMessage());
					}
				}
			}
		});
		
		// Opens Street View at the selected device. The panorama is searched within 150 m of the
		// device position, then the hidden panorama fragment is shown.
		buttonVehicleInformation = (Button) findViewById(R.id.buttonStreetView);
		buttonVehicleInformation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSvp.setPosition(new LatLng(terminals.get(TerminalSelected).getLatitud(),terminals.get(TerminalSelected).getLongitud()), 150);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.show(mPanoramaFragment);
				fragmentTransaction.commit();
			}
		});

		buttonAlerts = (Button) findViewById(R.id.buttonAlerts);
		buttonAlerts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentAlerts = new Intent(FamilySafeGuardian.this, AlertsDialog.class);
	    		Bundle b = new Bundle();
				// Events reach AlertsDialog as strings from GetEventsStringArrayList. When the
				// dialog returns EVENTS_READED, onActivityResult resets the alert icon.
				ArrayList<String> asEvents = GetEventsStringArrayList();
				b.putStringArrayList("events", asEvents);
				intentAlerts.putExtras(b);
				startActivityForResult(intentAlerts,CREATE_CODE);
			}
		});

		buttonAddProtected = (Button) findViewById(R.id.buttonAddProtected);
		buttonAddProtected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The credentials are passed as extras. A RELOAD_DEVICES result later triggers a
				// full reload.
				Intent intent = new Intent(FamilySafeGuardian.this,NewProtectedActivity.class);
				intent.putExtra("User", User);
				intent.putExtra("Password", Password);
				startActivityForResult(intent,CREATE_CODE);
			}
		});

		buttonAddPoi = (Button) findViewById(R.id.buttonAddPoi);
		buttonAddPoi.setOnClickListener(new View.OnClickListener() {
			// Hides the default and zone panels and shows the POI panel and target. CreatingPoi
			// and CreatingSR are set so that only one is true.
			public void onClick(View v) {
				LinearLayout _NewMenu = (LinearLayout) findViewById(R.id.defaultMenuLayout);
				_NewMenu.setVisibility(View.INVISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.newSRLayout);
				_NewMenu.setVisibility(View.INVISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.layout_center_sr);
				_NewMenu.setVisibility(View.INVISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.newPoiLayout);
				_NewMenu.setVisibility(View.VISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.layout_center_target);
				_NewMenu.setVisibility(View.VISIBLE);
				CreatingSR=false;
				CreatingPoi=true;
			}
		});

		buttonAddSR = (Button) findViewById(R.id.buttonAddSR);
		buttonAddSR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout _NewMenu = (LinearLayout) findViewById(R.id.defaultMenuLayout);
				_NewMenu.setVisibility(View.INVISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.newPoiLayout);
				_NewMenu.setVisibility(View.INVISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.layout_center_target);
				_NewMenu.setVisibility(View.INVISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.newSRLayout);
				_NewMenu.setVisibility(View.VISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.layout_center_sr);
				_NewMenu.setVisibility(View.VISIBLE);
				
				//Initialize texto radio de SR
				int radius = getSRRadius();
				TextView _radiusTextView = (TextView) findViewById(R.id.textViewSRRadious);
				// Shows the radius the zone would get at the current zoom. Above 5000 m the text
				// switches to whole kilometres by integer division, so 12345 m reads 12km.
				if(radius > 5000)
					_radiusTextView.setText(getString(R.string.Radio) +": "+radius/1000+"km.");
				else
					_radiusTextView.setText(getString(R.string.Radio) +": "+radius+"m.");
				
				CreatingSR=true;
				CreatingPoi=false;
			}
		});
		
		buttonSaveNewPoi = (Button) findViewById(R.id.buttonSavePoi);
		buttonSaveNewPoi.setOnClickListener(new View.OnClickListener() {
			// Recovers the type constant by comparing the spinner label with the same string
			// resources FillPoiTypeSpinner uses. A label that matches none keeps POI_TYPE_HOUSE.
			public void onClick(View v) {
				EditText editTextName = (EditText) findViewById(R.id.editTextNewPoi);
			    String poiName = editTextName.getText().toString();
			    Spinner sPoiType = (Spinner) findViewById(R.id.spinnerPoiType);
			    String sType = sPoiType.getSelectedItem().toString();
			    int iPoiType = Poi.POI_TYPE_HOUSE;
			    if(sType.equals(getString(R.string.Casa))){
			    	iPoiType = Poi.POI_TYPE_HOUSE;
			    }
			    else if(sType.equals(getString(R.string.Colegio))){
			    	iPoiType = Poi.POI_TYPE_SCHOOL;
			    }
			    else if(sType.equals(getString(R.string.Parque))){
			    	iPoiType = Poi.POI_TYPE_PARK;
			    }
			    else if(sType.equals(getString(R.string.Oficina))){
			    	iPoiType = Poi.POI_TYPE_OFFICE;
			    }
			    else if(sType.equals(getString(R.string.Parking))){
			    	iPoiType = Poi.POI_TYPE_PARKING;
			    }
			    else if(sType.equals(getString(R.string.Mercado))){
			    	iPoiType = Poi.POI_TYPE_MARKET;
			    }
			    else if(sType.equals(getString(R.string.Centro_comercial))){
			    	iPoiType = Poi.POI_TYPE_MALL;
			    }
			    else if(sType.equals(getString(R.string.Cine))){
			    	iPoiType = Poi.POI_TYPE_CINE;
			    }
			    else if(sType.equals(getString(R.string.Estacion_autobus))){
			    	iPoiType = Poi.POI_TYPE_BUS_STATION;
			    }
			    else if(sType.equals(getString(R.string.Estacion_metro))){
			    	iPoiType = Poi.POI_TYPE_METRO_STATION;
			    }
			    else if(sType.equals(getString(R.string.Estacion_tren))){
			    	iPoiType = Poi.POI_TYPE_TRAIN_STATION;
			    }
			    else if(sType.equals(getString(R.string.Aeropuerto))){
			    	iPoiType = Poi.POI_TYPE_AIRPORT;
			    }
			    else if(sType.equals(getString(R.string.Comisaria_policia))){
			    	iPoiType = Poi.POI_TYPE_POLICE_STATION;
			    }
			    else if(sType.equals(getString(R.string.Museo))){
			    	iPoiType = Poi.POI_TYPE_MUSEUM;
			    }
			    else if(sType.equals(getString(R.string.Hospital))){
			    	iPoiType = Poi.POI_TYPE_HOSPITAL;
			    }
			    else if(sType.equals(getString(R.string.Gasolinera))){
			    	iPoiType = Poi.POI_TYPE_GAS_STATION;
			    }
			    else if(sType.equals(getString(R.string.Biblioteca))){
			    	iPoiType = Poi.POI_TYPE_LIBRARY;
			    }
			    
				// Converts the centre of the layout_center_sr view from screen pixels to map
				// coordinates. For example, getX 100 and width 200 give a centre x of 200.
				Projection proj = mMap.getProjection();
				LinearLayout _centerTargetCross = (LinearLayout) findViewById(R.id.layout_center_sr);
				Point poi = new Point();
				int centreX = (int) (_centerTargetCross.getX()+(_centerTargetCross.getWidth()/2));
				int centreY = (int) (_centerTargetCross.getY()+(_centerTargetCross.getHeight()/2));
				poi.set(centreX,centreY);
				LatLng _poi_position = proj.fromScreenLocation(poi);

				// POIs get id 0 and a fixed radius of 150. CreateNewPoiDataTask reads poiToCreate,
				// so it must be assigned before the task starts.
				poiToCreate = new Poi(0,poiName,iPoiType,_poi_position.latitude,_poi_position.longitude,150, getApplicationContext());
				CreateNewPoi();
				
			}
		});
		
		buttonCancelNewPoi = (Button) findViewById(R.id.buttonCancelPoi);
		buttonCancelNewPoi.setOnClickListener(new View.OnClickListener() {
			// Restores the default panel and hides the POI panel and its target, leaving the map
			// as it is.
			public void onClick(View v) {
				LinearLayout _NewMenu = (LinearLayout) findViewById(R.id.newPoiLayout);
				_NewMenu.setVisibility(View.INVISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.defaultMenuLayout);
				_NewMenu.setVisibility(View.VISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.layout_center_target);
				_NewMenu.setVisibility(View.INVISIBLE);
				CreatingPoi=false;
			}
		});
		
		buttonSaveNewSR = (Button) findViewById(R.id.buttonSaveSR);
		buttonSaveNewSR.setOnClickListener(new View.OnClickListener() {
			// A safety zone takes type POI_TYPE_SECURITY_ZONE and the zoom-derived radius shown in
			// the panel, so zooming before saving changes the zone size.
			public void onClick(View v) {
				EditText editTextName = (EditText) findViewById(R.id.editTextNewSR);
			    String poiName = editTextName.getText().toString();
			    Spinner sPoiType = (Spinner) findViewById(R.id.spinnerPoiType);
			    String sType = sPoiType.getSelectedItem().toString();
			    int iPoiType = Poi.POI_TYPE_SECURITY_ZONE;

				Projection proj = mMap.getProjection();
				LinearLayout _centerTargetCross = (LinearLayout) findViewById(R.id.layout_center_sr);
				Point poi = new Point();
				int centreX = (int) (_centerTargetCross.getX()+(_centerTargetCross.getWidth()/2));
				int centreY = (int) (_centerTargetCross.getY()+(_centerTargetCross.getHeight()/2));
				poi.set(centreX,centreY);
				LatLng _poi_position = proj.fromScreenLocation(poi);

				int radius = getSRRadius();
				poiToCreate = new Poi(0,poiName,iPoiType,_poi_position.latitude,_poi_position.longitude,radius, getApplicationContext());
				CreateNewPoi();
				
			}
		});
		
		buttonCancelNewSR = (Button) findViewById(R.id.buttonCancelSR);
		buttonCancelNewSR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinearLayout _NewMenu = (LinearLayout) findViewById(R.id.newSRLayout);
				_NewMenu.setVisibility(View.INVISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.defaultMenuLayout);
				_NewMenu.setVisibility(View.VISIBLE);
				_NewMenu = (LinearLayout) findViewById(R.id.layout_center_sr);
				_NewMenu.setVisibility(View.INVISIBLE);
				CreatingSR=false;
			}
		});

		Spinner spinnerPoiType = (Spinner) findViewById(R.id.spinnerPoiType);
		spinnerPoiType.setOnItemSelectedListener(
		    new AdapterView.OnItemSelectedListener(){
		    	// Records the chosen row index. The save handler reads the label text instead.
		    	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		    		PoiTypeSelected = parent.getSelectedItemPosition();
		    	}
		    	public void onNothingSelected(AdapterView<?> parent) {
		    		//Do nothing.
		    	}
		    }
		);
		
		Spinner s = (Spinner) findViewById(R.id.spinner);
		s.setOnItemSelectedListener(
		    new AdapterView.OnItemSelectedListener(){
		    	// Both ShowOnlySelected branches leave TerminalSelected equal to the chosen
		    	// position. The camera flies to that device at zoom 14 over 2 s, and its address
		    	// string is recomputed.
		    	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		    		
					if(ShowOnlySelected)
						TerminalSelected = parent.getSelectedItemPosition();
					
		    		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(terminals.get(parent.getSelectedItemPosition()).Estado.Latitud,terminals.get(parent.getSelectedItemPosition()).Estado.Longitud), 14f),2000, null);
		    		
		    		if(!ShowOnlySelected)
		    			TerminalSelected = parent.getSelectedItemPosition();
		    		
		    		TerminalSelectedLocationString = GetLocationString(terminals.get(TerminalSelected).Estado.Latitud,terminals.get(TerminalSelected).Estado.Longitud);
		    	}
		    	public void onNothingSelected(AdapterView<?> parent) {
		    		//Do nothing.
		    	}
		    }
		);
		
		buttonGuide = (Button) findViewById(R.id.buttonguide);
		buttonGuide.setOnClickListener(new View.OnClickListener() {
			// Starts turn-by-turn navigation to the selected device through a navigation URI built
			// from float-formatted coordinates. If no app handles it, the exception is swallowed.
			public void onClick(View v) {
				String sLatitude = String.valueOf((float)terminals.get(TerminalSelected).Estado.Latitud);
				String sLongitude = String.valueOf((float)terminals.get(TerminalSelected).Estado.Longitud);

		        Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
		        		Uri.parse("google.navigation:q="+sLatitude+","+sLongitude));
		        try{
		        	startActivity(i);
		        }
		        catch(Exception ex){
		        }
			}
		});

		buttonTarget = (Button) findViewById(R.id.buttontarget);
		buttonTarget.setOnClickListener(new View.OnClickListener() {
			// Toggles follow mode and swaps the button icon. Turning it on also flies to the
			// selected device right away, rather than waiting for the next refresh.
			public void onClick(View v) {
				if(VehicleTracking){
					VehicleTracking = false;
					previousVehicleTracking = false;
					Toast(getString(R.string.Seguimiento_detenido));
					buttonTarget.setBackgroundDrawable(getResources().getDrawable(R.drawable.botontarget));
					}
				else{
					VehicleTracking = true;
					buttonTarget.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_menu_goto_72pls));
					mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(terminals.get(TerminalSelected).Estado.Latitud, terminals.get(TerminalSelected).Estado.Longitud)),2000, null);
					Toast(getString(R.string.Siguiendo_a)+" "+terminals.get(TerminalSelected).getNombre());
				}
			}
		});

		buttonMap = (Button) findViewById(R.id.buttonmap);
		buttonMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					// Flips between satellite and normal map types; SatelliteMode remembers which
					// one is showing.
					if(!SatelliteMode){
						mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						SatelliteMode = true;
						}
					else{
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						SatelliteMode = false;
						}
			}
		});
		
		ImageButton buttonCloseStreetView = (ImageButton) findViewById(R.id.streetviewclosebutton);
		buttonCloseStreetView.setOnClickListener(new View.OnClickListener() {
			// Hides the panorama fragment with a fade. It stays attached, so the next open only
			// needs a new position.
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.hide(mPanoramaFragment);
				fragmentTransaction.commit();
			}
		});
		
		buttonCall = (Button) findViewById(R.id.buttoncall);
		buttonCall.setOnClickListener(new View.OnClickListener() {
			// ACTION_CALL dials directly and needs the call permission. Any failure, including a
			// missing permission, is ignored.
			public void onClick(View v) {
				try{
	    			Intent callIntent = new Intent(Intent.ACTION_CALL);
	            	callIntent.setData(Uri.parse("tel:"+terminals.get(TerminalSelected).Telefono));
	            	startActivity(callIntent);
				}
				catch(Exception ex){
				}
			}
		});

        // Street View starts hidden. The Street View button shows it and the close button hides it
        // again.
        mPanoramaFragment =
                getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.hide(mPanoramaFragment);
        fragmentTransaction.commit();
            
		// Runs last, so the map, spinners and handlers exist before downloads start updating them.
		ShowMainDialog();
	}

    /** Handles a click on a navigation drawer item */
    private void selectItem(int position) {
    	// Position indexes the drawer array: 0 traffic, 1 my location, 2 POI management, 3 event
    	// settings, 4 about. The two toggles keep their row checked to mirror the state; the
    	// launchers uncheck theirs because they are actions.
    	switch(position){

    	case 0:
				if(ViewingTraffic){
					mMap.setTrafficEnabled(false);
					ViewingTraffic = false;
					mDrawerList.setItemChecked(position, false);
				}
				else{
					mMap.setTrafficEnabled(true);
					ViewingTraffic = true;
					mDrawerList.setItemChecked(position,true);
				}
    		break;
    		
    	case DRAWER_ITEM_MY_LOCATION:
				if(myLocation){
					mMap.setMyLocationEnabled(false);
					myLocation = false;
					mDrawerList.setItemChecked(position, false);
				}
				else{
					mMap.setMyLocationEnabled(true);
					myLocation = true;
					mDrawerList.setItemChecked(position, true);
				}
    		break;
    		
    	case 2:
    		Intent intentSetupPois = new Intent(FamilySafeGuardian.this, PoiManagementActivity.class);
    		Bundle b = new Bundle();
			// POI management receives the current list as strings plus the credentials. A
			// RELOAD_POIS result reloads the markers and restarts the service.
			ArrayList<String> asPois = GetPoisStringArrayList();
			b.putStringArrayList("pois", asPois);
			b.putString("User", currentUser.getName());
			b.putString("Password", currentUser.getPassword());
			intentSetupPois.putExtras(b);
			startActivityForResult(intentSetupPois,CREATE_CODE);
			mDrawerList.setItemChecked(position, false);
    		break;
    		
    	case 3:
    		Intent intentSetupEvents = new Intent(FamilySafeGuardian.this, EventManagementActivity.class);
			startActivityForResult(intentSetupEvents,CREATE_CODE);
			mDrawerList.setItemChecked(position, false);
    		break;

    	case 4:
    		Intent intentAbout = new Intent(FamilySafeGuardian.this, AboutDialog.class);
			startActivity(intentAbout);
			mDrawerList.setItemChecked(position, false);
    		break;
    	}
        
        // Close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

	@Override
	public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
		
	}

	
    // Radius in metres of the safety zone shown at the current zoom
    private int getSRRadius() {
		// Divides the constant by 2^(zoom−1), then halves it, so each zoom step halves the radius.
		// At zoom 15: 5601367 / 16384 = 341, then 341 / 2 = 170 m. A fractional zoom gives a
		// fractional power, truncated to int before the division.
		return 5601367 / (int) Math.pow(2, mMap.getCameraPosition().zoom-1) / 2;
	}

	/**
	 * Stops and restarts the daemon so it picks up the current credentials and freshly re-read
	 * notification preferences. Used after POI changes and on a RELOAD_DAEMON result; failures are
	 * only logged.
	 */
	private void serviceReboot() {
		try{
			Log.i("BCare","Service reboot");
			getApplicationContext().stopService(service);
	    	prefNotifySOSAlert = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_SOS_ALERT", true);
	    	prefNotifyEnteringPOI = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_ARRIVING_POI", true);
	    	prefNotifyExitingPOI = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_EXITING_POI", true);
	    	prefNotifyExitingSR = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_EXITING_SR", true);
	    	prefNotifyEnteringSR = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NOTIFY_ENTERING_SR", true);
			service.putExtra("user", User);
			service.putExtra("password", Password);
			service.putExtra("NOTIFY_SOS_ALERT", prefNotifySOSAlert);
			service.putExtra("NOTIFY_ARRIVING_POI", prefNotifyEnteringPOI);
			service.putExtra("NOTIFY_EXITING_POI", prefNotifyExitingPOI);
			service.putExtra("NOTIFY_EXITING_SR", prefNotifyExitingSR);
			service.putExtra("NOTIFY_ENTERING_SR", prefNotifyEnteringSR);
       	 	getApplicationContext().startService(service);
		}
		catch(Exception ex){
			Log.e("BCare","Exception rebooting service: " + ex.getMessage() );
		}
	}


	/**
	 * Starts the daemon with the same extras as serviceReboot, but uses the preference fields
	 * loaded in onCreate. serviceInitiated is set only if startService returns.
	 */
	private void serviceActivation() {
			service.putExtra("user", User);
			service.putExtra("password", Password);
			service.putExtra("NOTIFY_SOS_ALERT", prefNotifySOSAlert);
			service.putExtra("NOTIFY_ARRIVING_POI", prefNotifyEnteringPOI);
			service.putExtra("NOTIFY_EXITING_POI", prefNotifyExitingPOI);
			service.putExtra("NOTIFY_EXITING_SR", prefNotifyExitingSR);
			service.putExtra("NOTIFY_ENTERING_SR", prefNotifyEnteringSR);
		try{
       	 	getApplicationContext().startService(service);
			serviceInitiated = true;
       	 	Log.i("BCare","Service initiated");
		}
		catch(Exception ex){}
	}

	// Read the credentials passed by the login activity
	void loadActivityParameters(){
	    Bundle extras = getIntent().getExtras(); 
	    // Without extras, User and Password keep their previous values, which are null on a fresh
	    // start.
	    if(extras !=null)
	    {
	        User = extras.getString("User");
	        Password = extras.getString("Password");
	    }
	}

	/**
	 * Shows msg in the custom toast layout with the info icon, centred vertically for a long
	 * duration. Java keeps method and type names apart, so new Toast below still builds the widget
	 * class.
	 */
	private void Toast(String msg){
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast,
			                               (ViewGroup) findViewById(R.id.toast_layout_root));

			ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageResource(R.drawable.info);
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(msg);

			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(android.widget.Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
	}

	
	/* Main Dialog */
	public void ShowMainDialog()
	{
		// The login check and the initial download are queued first. The communicator must be
		// assigned before the download task reads it.
		VerifyUser();
		communicator = new Communicator();
		lanzarlistatermpostermInitialDownload();
        timer=new Timer();
	    // The terminal refresh first runs after 31 s and then every 31 s; the event poll below
	    // works the same way on a 15 s period.
	    timer.schedule(new UpdateTimeTask() , 31000, 31000);
        timerEvents=new Timer();
	    timerEvents.schedule(new UpdateTimerEventTask() , 15000, 15000);
        FillPoiTypeSpinner();
    }
	
	
/////////////////////////////////////////////////
// BEGIN - Services functions  //////////////////
/////////////////////////////////////////////////
	    
    public void VerifyUser()
	{
		// The task ignores its parameters and logs in with currentUser.
		new VerifyUserDataTask().execute(new String[] {null,null});
	}
    
	public void lanzarlistatermpostermInitialDownload()
	{
		Log.i("BCare","lanzarlistatermpostermInitialDownload");
		new DownloadInitialTerminalDataTask().execute(new String[] {User,Password});
	}

	public void lanzarTerminalDownload()
	{
		new DownloadTerminalDataTask().execute(new String[] {User,Password});
	}

	public void lanzarEventDownload()
	{
		new DownloadEventDataTask().execute(new String[] {User,Password});
	}

	public void ReloadPois()
	{
		new ReloadPoisDataTask().execute(new String[] {});
	}
	
	public void CreateNewPoi()
	{
		new CreateNewPoiDataTask().execute(new String[] {});
	}
	
	/**
	 * Removes POI markers, refetches the list off the UI thread and redraws. It returns OK even
	 * when the fetch fails; pois then keeps its old contents, so the old markers are simply
	 * redrawn.
	 */
	public class ReloadPoisDataTask extends AsyncTask <String, Void, String >{
		@Override
		protected void onPreExecute(){
			dialog.setMessage(getString(R.string.Procesando));
			dialog.show();
			hidePoiMarkers();
		}
		
		private final ProgressDialog dialog = new ProgressDialog(FamilySafeGuardian.this);
		@Override
		protected String doInBackground(String... params) {
			try{
				try{
					pois = serverCommunicationManager.GetPoiList(currentUser);
				}
				catch(Exception ex){
					Log.e("Bcare","Exception getting Pois: " + ex.getMessage() );
				}
			}
			catch(Exception ex){
				Log.e("Bcare","Exception reloading Pois: " + ex.getMessage() );
			}
		    return OK;
		}

		@Override
		protected void onPostExecute(final String result) {
			try{
				if (dialog.isShowing()) {
				    dialog.dismiss();
				}
			}catch(Exception ex){
			}
			addPoiMarkers();
		}
	}
	
	/**
	 * Sends poiToCreate to the server, then refetches the list. AlreadyExistsException maps to
	 * ALREADY_EXISTS_ERROR and any other failure to ERROR.
	 */
	public class CreateNewPoiDataTask extends AsyncTask <String, Void, String >{
		@Override
		protected void onPreExecute(){
			dialog.setMessage(getString(R.string.Procesando));
			dialog.show();
			hidePoiMarkers();
		}
		
		private final ProgressDialog dialog = new ProgressDialog(FamilySafeGuardian.this);
		Boolean newEvent;
		@Override
		protected String doInBackground(String... params) {
			String ret = ALREADY_EXISTS_ERROR;
			try {
				serverCommunicationManager.CreatePoi(new User(User, Password), poiToCreate);
				
				// A failing refetch does not undo the success. pois keeps the previous list until
				// a later reload.
				try{
					pois = serverCommunicationManager.GetPoiList(currentUser);
				}
				catch(Exception ex){
					
				}
				ret = OK;
			} catch (AlreadyExistsException aee) {
				// The poi already exists.
				ret = ALREADY_EXISTS_ERROR;
			} catch (Exception e) {
				
				ret = ERROR;
			}
			
		    return ret;
		}

		@Override
		protected void onPostExecute(final String result) {
			try{
				if (dialog.isShowing()) {
				    dialog.dismiss();
				}
			}catch(Exception ex){
			}
			// Success closes the placement panel that matches the created type. On either error
			// the panel stays open, so the user can adjust and save again.
			if (result == OK) {
				// Poi created.
				if(poiToCreate.getType() != Poi.POI_TYPE_SECURITY_ZONE)
					Toast(getString(R.string.Punto_interes_creado));
				else
					Toast(getString(R.string.Zona_seguridad_creada));
				
				LinearLayout _NewMenu = (LinearLayout) findViewById(R.id.defaultMenuLayout);
				_NewMenu.setVisibility(View.VISIBLE);
				_NewMenu = (LinearLayout) findViewById(poiToCreate.getType() != Poi.POI_TYPE_SECURITY_ZONE ? R.id.newPoiLayout : R.id.newSRLayout);
				_NewMenu.setVisibility(View.INVISIBLE);
				_NewMenu = (LinearLayout) findViewById(poiToCreate.getType() != Poi.POI_TYPE_SECURITY_ZONE ? R.id.layout_center_target : R.id.layout_center_sr);
				_NewMenu.setVisibility(View.INVISIBLE);
				CreatingPoi = false;
				CreatingSR = false;

			} else if (result == ERROR) {
				// Poi could not be created.
				if(poiToCreate.getType() != Poi.POI_TYPE_SECURITY_ZONE)
					Toast(getString(R.string.Punto_interes_error));
				else
					Toast(getString(R.string.Zona_seguridad_error));
			} else if (result == ALREADY_EXISTS_ERROR) {
				if(poiToCreate.getType() != Poi.POI_TYPE_SECURITY_ZONE)
				Toast(getString(R.string.Punto_interes_existe));
				else
				Toast(getString(R.string.Zona_seguridad_existe));
			}
			// Update markers
			hidePoiMarkers();
			// Markers are redrawn and the service restarted whatever the result. hidePoiMarkers
			// catches errors per item, so POIs in a freshly fetched list that have no marker yet
			// are skipped.
			addPoiMarkers();
			//Reboot the service
			serviceReboot();
		}
	}
	
	/**
	 * Polls for events newer than lastEvent and prepends them to eventList, advancing the cursor.
	 * onPostExecute lights the alert button if anything newer arrived.
	 */
	public class DownloadEventDataTask extends AsyncTask <String, Void, String >{
		Boolean newEvent;
		@Override
		protected String doInBackground(String... params) {
			String posterm = "";
	    	SimpleDateFormat sdf;
	    	String data;
	    	try
	    	{
		        sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        // The space between date and time becomes '+', the form encoding of a space in a
		        // query string.
		        String date = sdf.format(lastEvent.getTime()).replace(" ", "+");
		        Log.v("BCare","Getting new events from: "+date);
		        data = communicator.executeHTTPGet(getString(R.string.Server_url) + "/manager.aspx?cmd=eventlistfromtimev2&usr=" + Uri.encode(User) + "&pas=" + Uri.encode(Password) + "&date=" + date);
	    	}catch(Exception ex)
	    	{
	            	Log.e("BCare","Exception getting new events: " + ex.getMessage() );
	            	return posterm;
	    	}
    		try{
				newEvent = false;
				JSONArray jArray = new JSONArray(data);
				 Log.v("BCare","New events downloaded: "+data);
				 for(int i=0; i<jArray.length(); i++)
		         {
					 try{
						 JSONObject jData = jArray.getJSONObject(i);
						 int eventId = jData.getInt("Id");
						 int deviceId = jData.getInt("DeviceId");
						 int eventType = jData.getInt("EventType");
						 int eventParameterId = 0;
						 try{
							 eventParameterId = jData.getInt("EventParameterId");
						 }
						 catch(Exception ex){}
						 // Server times carry a T separator and may have extra characters.
						 // Replacing T and keeping the first 19 characters fits the yyyy-MM-dd
						 // HH:mm:ss pattern; for example, a 23-character value with milliseconds
						 // is cut to 19.
						 String fecha = jData.getString("DateTime").replace("T", " ");
						 fecha = fecha.substring(0,19);
						 Calendar cal = Calendar.getInstance();
						 cal.setTime(sdf.parse(fecha));
						 // lastEvent moves to the event time plus one second, so the next poll
						 // starts after it. Events not newer than the cursor are still added to
						 // the list.
						 if(cal.getTimeInMillis() > lastEvent.getTimeInMillis()){
							 newEvent = true;
							 cal.add(Calendar.SECOND, 1);
							 lastEvent = cal;
						 }
						 String sourceName = getDeviceName(deviceId);
						 String parameterName = getEventPoiParameterName(eventParameterId);
						 int poiType = getEventPoiParameterType(eventParameterId);
						 // Arrival and leaving events at a security-zone POI are relabelled as
						 // zone entering and leaving. An unknown POI id gives type 0, and the
						 // event keeps its type.
						 if(poiType == Poi.POI_TYPE_SECURITY_ZONE){
							 if(eventType == Event.POI_ARRIVING)
								 eventType=Event.SECURITY_ZONE_ENTERING;
							 else if(eventType == Event.POI_LEAVING)
								 eventType=Event.SECURITY_ZONE_LEAVING;
						 }
						 Event e = new Event(eventId,deviceId,sourceName,eventParameterId,parameterName,eventType, cal,getApplicationContext());
						 // Each event goes into a new list ahead of the old ones, keeping it
						 // newest first. A batch [B, C] on top of [A] ends as [C, B, A].
						 ArrayList<Event> newList = new ArrayList<Event>();
						 newList.add(e);
						 for(Event ee : eventList)
							 newList.add(ee);
						 eventList = newList;
						 Log.i("BCare", "New event stored: "+ e.getDateTimeString() + " total events: "+eventList.size());
					 }
					 catch(Exception ex){
					 }
		         }
		    } catch(Exception ex){
		    }
		    
		    return posterm;
		}

		@Override
		protected void onPostExecute(final String result) {
			try{
				// newEvent is set in doInBackground. The icon goes back to normal only in
				// onActivityResult, once alerts are read.
				if(newEvent){
					buttonAlerts = (Button) findViewById(R.id.buttonAlerts);
					buttonAlerts.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_menu_reminder_color72));
				}
			}catch(Exception ex){
			}
		}
	}
		
	/**
	 * Periodic status refresh: fetches device statuses, builds terminalsState and copies each
	 * state into the terminal at the same list position. Markers are then moved on the UI thread.
	 */
	public class DownloadTerminalDataTask extends AsyncTask <String, Void, String >{
		
		@Override
		protected void onPostExecute(final String result) {
			try{
				refreshMapMarkers();
				
			}catch(Exception ex){
			}
		}
		
		@Override
		protected String doInBackground(String... params) {

	        String data;
	        String posterm = "";
	        try
	        {
	            String url;
	            url = getString(R.string.Server_url) + "?cmd=devicestatuslistv2&usr=" + Uri.encode(params[0]) + "&pas=" + Uri.encode(params[1]);
	            Log.i("BCare","Getting device status for user: "+params[0]);
	            data = communicator.executeHTTPGet(url);
	            Log.i("BCare","Data: "+data);
	        }
	        catch(Exception ex){
	            Log.e("BCare","Excepcion descargando device status async" + ex.getMessage() );
	            	return posterm;
	        	}
	        try{
	        	JSONArray jArray = new JSONArray(data);
	        	terminalsState = new ArrayList<TerminalState>();
	        	for(int i=0; i<jArray.length(); i++){
					try{
					  JSONObject jData = jArray.getJSONObject(i);
					  int id = jData.getInt("Id");
					  Double lon =  jData.getDouble("Longitude");
	            	  Double lat = jData.getDouble("Latitude");
	            	  int velocidad = (int)jData.getDouble("Speed");
	            	  // The cast binds before the division: a course of 275.9 becomes 275, then
	            	  // 27.
	            	  int rumbo = (int)jData.getDouble("Course")/10;
					  String fecha = jData.getString("DateTime").replace("T", " ");
					  int batteryLevel = jData.getInt("BatteryLevel");
					  boolean batteryCharging = jData.getBoolean("BatteryCharging");
					  int locationSource = jData.getInt("LocationSource");

					  // Each status is reverse-geocoded here, off the UI thread, since Geocoder
					  // lookups can block on the network.
					  String locationString = GetLocationString(lat,lon);
					  
					  TerminalState ts = new TerminalState(id, lat, lon, velocidad, rumbo, fecha, locationString, "", true, 0, batteryLevel, 1, 0, batteryCharging, locationSource);
					  terminalsState.add(ts);
					}
					catch(Exception ex){
						Log.e("BCare","Exception parsing device status: " + ex.getMessage());
					}
	            }
				Log.i("BCare","Device status obtained for " + jArray.length() + " devices");
				/* Actualizamos estados */
				int k=0;
	      	  	// States are matched to terminals by position, not by Id, so statuses must come
	      	  	// back in device-list order. A shorter status list throws at the first missing
	      	  	// index, and the terminals after it keep their old state.
	      	  	while (k < terminals.size() && terminals.get(k)!=null)
				{
	      	  		terminals.get(k).Estado = terminalsState.get(k);
	      	  		k=k+1;
	            }
     
	        }
	        catch(Exception ex){
	        }
	        return posterm;
		}
		
	}

	/**
	 * Full load after login, all in doInBackground: device list with phone-book photos, their
	 * statuses, POIs and the complete event list. Only device or status parse failures change the
	 * result; POI and event failures are swallowed and OK is returned.
	 */
	public class DownloadInitialTerminalDataTask extends AsyncTask <String, Void, String >{

		@Override
		protected void onPreExecute(){
			dialog.setMessage(getString(R.string.Cargando));
			dialog.show();
		}
		@Override
		protected void onPostExecute(final String result) {
			try{
				if (dialog.isShowing()) {
				    dialog.dismiss();
				}
				// OK fits the camera to all devices, fills the spinner and adds device and POI
				// markers. Any other result returns to login with auto-login off.
				if(result == OK){
					centerMapBoundingDevices();
				    FillSpinner();
				    addMapMarkers();
				    addPoiMarkers();
					if(newEvent){
						buttonAlerts = (Button) findViewById(R.id.buttonAlerts);
						buttonAlerts.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_menu_reminder_color72));
					}
				}
				else if(result==USER_PASSWORD_ERROR){
					Toast(getString(R.string.UsrPasIncorrecta));
					Intent intent = new Intent(FamilySafeGuardian.this,LoginActivity.class);
					intent.putExtra("AutoLogin", "false");
					startActivity(intent);
					finish();
				}
				else{
					Toast(getString(R.string.Error_carga_aplicacion));
					Intent intent = new Intent(FamilySafeGuardian.this,LoginActivity.class);
					intent.putExtra("AutoLogin", "false");
					startActivity(intent);
					finish();
				}
			}
			catch(Exception ex){
			}
		}
		
		private final ProgressDialog dialog = new ProgressDialog(FamilySafeGuardian.this);
		Boolean newEvent;
		@Override
		protected String doInBackground(String... params) {
	        String data;
	        Log.i("BCare","devicelistv2");
	        data = communicator.executeHTTPGet(getString(R.string.Server_url)+"?cmd=devicelistv2&usr=" + Uri.encode(params[0]) + "&pas=" + Uri.encode(params[1]));
	        {
	        	try{
	            	JSONArray jArray = new JSONArray(data);
	            	terminals = new ArrayList<Terminal>();
					Log.i("BCare","Terminal count: "+terminals.size());
	            	for(int i=0; i < jArray.length() ; i++){
						try{
							JSONObject jData = jArray.getJSONObject(i);
							int id = jData.getInt("Id");
							String name = jData.getString("Name");
							String phone = jData.getString("PhoneNumber");
							Log.i("BCare",name+" "+phone);
							String s = getString(R.string.Server_IP) + "/Images/vehicles/" + jData.getString("ImagePath")+"32.png";
									try{
										// Looks up a contact by the device's phone number and uses
										// its photo as the marker image. No photo, or any failed
										// lookup, falls back to the kidbkg32 drawable.
										PhoneBookUtils pb = new PhoneBookUtils(getApplicationContext());
										String bookId = pb.getContactDisplayIdByNumber(phone);
										Bitmap image = pb.GetPhoneBookPhotoBitmap(bookId);
											Terminal t;
											if(image != null){
												t = new Terminal(id,name,image,"", Byte.valueOf("0"), phone);
											}
											else{
												Drawable d = getResources().getDrawable(R.drawable.kidbkg32);
												t = new Terminal(id,name,((BitmapDrawable) d).getBitmap(),"", Byte.valueOf("0"), phone);
											}
											terminals.add(t);
									}
									catch(Exception ex){
										Log.e("BCare","Exception getting phonebook: "+ex.getMessage());
										Drawable d = getResources().getDrawable(R.drawable.kidbkg32);
										Terminal tn = new Terminal(id,name,((BitmapDrawable) d).getBitmap(),"", Byte.valueOf("0"), phone);
											terminals.add(tn);
										Log.i("BCare","Terminal added");
									}
						}
						catch(Exception ex){
				            // A malformed device entry ends the loop, keeping only the devices
				            // read before it.
				            break;
						}
	            	}
	        	}catch (Exception ee){
		            // When the body is not a JSON array, its text prefix decides the result:
		            // LOGIN_ERROR or UNKNOWN_USER becomes a password error, anything else a
		            // general error.
		            return data.startsWith("LOGIN_ERROR") || data.startsWith("UNKNOWN_USER") ? USER_PASSWORD_ERROR : ERROR;
	        	}
	        	Log.i("BCare","devicestatuslistv2");
	        	data = communicator.executeHTTPGet(getString(R.string.Server_url) + "?cmd=devicestatuslistv2&usr=" + Uri.encode(params[0]) + "&pas=" + Uri.encode(params[1]));
	        	Log.i("BCare","initial devicestatuslistv2: "+data);
	        	try{
	            	JSONArray jArray = new JSONArray(data);
	            	terminalsState = new ArrayList<TerminalState>();
	            	for(int i=0; i < jArray.length() ; i++){
		        		try{
		            	  JSONObject jData = jArray.getJSONObject(i);
						  int id = jData.getInt("Id");
						  Double lon =  jData.getDouble("Longitude");
		            	  Double lat = jData.getDouble("Latitude");
		            	  int velocidad = (int)jData.getDouble("Speed");
		            	  int rumbo = (int)jData.getDouble("Course")/10;
						  String fecha = jData.getString("DateTime").replace("T", " ");
						  int batteryLevel = jData.getInt("BatteryLevel");
						  boolean batteryCharging = jData.getBoolean("BatteryCharging");
						  int locationSource = jData.getInt("LocationSource");

						  String locationString = GetLocationString(lat,lon);
						  
						  TerminalState ts = new TerminalState(id, lat, lon, velocidad, rumbo, fecha, locationString, "", true, 0, batteryLevel, 1, 0, batteryCharging, locationSource);
						  terminalsState.add(ts);

		        		}
	        			catch(Exception ex){
	            		  // A bad status entry stops parsing. If that leaves fewer states than
	            		  // terminals, the copy loop below throws and the load reports an error.
	            		  break;
	        			}
	            	}
	            	/* Actualizamos estado */
				int k=0;

	            	while(k < terminals.size() && terminals.get(k)!=null){
	            		terminals.get(k).Estado = terminalsState.get(k);
	            		k = k + 1;
	            	}

	        	}catch(Exception ex){
	        		return data.startsWith("LOGIN_ERROR") || data.startsWith("UNKNOWN_USER") ? USER_PASSWORD_ERROR : ERROR;
	        	}
				try{
					Log.i("BCare","Initial PoiList download");
					pois = serverCommunicationManager.GetPoiList(currentUser);
					for(Poi g: pois){
						Log.i("BCare",g.getName());
					}
				}
				catch(Exception ex){
					
				}
	        	Log.i("BCare","Initial eventlistv2");
				try{
					// Full event history. newEvent marks whether any event is newer than the
					// stored cursor, and lastEvent advances as in DownloadEventDataTask; events
					// keep the server's order here.
					data = communicator.executeHTTPGet(getString(R.string.Server_url) + "/manager.aspx?cmd=eventlistv2&usr=" + Uri.encode(User) + "&pas=" + Uri.encode(Password));
					newEvent=false;
					JSONArray jArray = new JSONArray(data);
					eventList = new ArrayList<Event>();
					 for(int i=0; i<jArray.length(); i++)
			         {
						 try{
							 JSONObject jData = jArray.getJSONObject(i);
							 int eventId = jData.getInt("Id");
							 int deviceId = jData.getInt("DeviceId");
							 int eventType = jData.getInt("EventType");
							 int eventParameterId = 0;
							 try{
								 eventParameterId = jData.getInt("EventParameterId");
							 }
							 catch(Exception ex){}
							 String fecha = jData.getString("DateTime").replace("T", " ");
							 fecha = fecha.substring(0,19);
							 Calendar cal = Calendar.getInstance();
							 SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							 cal.setTime(sdf.parse(fecha));
							 if(cal.getTimeInMillis() > lastEvent.getTimeInMillis()){
								 newEvent = true;
								 cal.add(Calendar.SECOND, 1);
								 lastEvent = cal;
							 }
							 String sourceName = getDeviceName(deviceId);
							 String parameterName = getEventPoiParameterName(eventParameterId);
							 int poiType = getEventPoiParameterType(eventParameterId);
							 if(poiType == Poi.POI_TYPE_SECURITY_ZONE){
								 if(eventType == Event.POI_ARRIVING)
									 eventType=Event.SECURITY_ZONE_ENTERING;
								 else if(eventType == Event.POI_LEAVING)
									 eventType=Event.SECURITY_ZONE_LEAVING;
							 }
							 Event e = new Event(eventId,deviceId,sourceName,eventParameterId,parameterName,eventType, cal,getApplicationContext());
							 eventList.add(e);
						 }
						 catch(Exception ex){
				            Log.e("BCare","Exception getting event: " + ex.getMessage() );
						 }
			         }
					 Log.i("BCare","Events initial download. Obtained: "+eventList.size()+" events");
				 } catch(Exception ex){
				 }
	        }
			return OK;
	    }		
	}

	/**
	 * Logs in through serverCommunicationManager with currentUser and maps each exception type to
	 * a status code. Anything unexpected counts as a connectivity error.
	 */
	public class VerifyUserDataTask extends AsyncTask <String, Void, String >{

		@Override
		protected void onPreExecute(){
			dialog.setMessage(getString(R.string.Cargando));
			dialog.show();
		}
		
		private final ProgressDialog dialog = new ProgressDialog(FamilySafeGuardian.this);
		@Override
		protected String doInBackground(String... params) {
			String ret = INTERNET_CONECTIVITY_ERROR;
	        try {
	        	serverCommunicationManager.Login(currentUser);
	        	ret = OK;
	        } catch (ExpirationException e) {
	        	ret =  EXPIRATION_ERROR;
	        } catch (AccessDeniedException e) {
	        	ret =  USER_PASSWORD_ERROR;
	        } catch (UnknownUserException e) {
	        	ret =  UNKNOWN_USER_ERROR;
	        } catch (Exception e) {
	        	ret =  INTERNET_CONECTIVITY_ERROR;
	        }
	        return ret;
	     }

		@Override
		protected void onPostExecute(final String result) {
			try{
				if (dialog.isShowing()) {
				    dialog.dismiss();
				}
				// Every failure code returns to LoginActivity with auto-login off and closes this
				// screen. Only the toast differs: password and unknown user share one message, and
				// expiry has its own.
				if (result != OK) {
					if (result == USER_PASSWORD_ERROR) {
						// Change activity
						Toast(getString(R.string.UsrPasIncorrecta));
						Intent intent = new Intent(FamilySafeGuardian.this,LoginActivity.class);
						intent.putExtra("AutoLogin", "false");
						startActivity(intent);
						finish();
					} else if (result == UNKNOWN_USER_ERROR) {
						// Change activity
						Toast(getString(R.string.UsrPasIncorrecta));
						Intent intent = new Intent(FamilySafeGuardian.this,LoginActivity.class);
						intent.putExtra("AutoLogin", "false");
						startActivity(intent);
						finish();
					} else if (result == EXPIRATION_ERROR) {
						// Change activity
						Toast(getString(R.string.Error_expiracion));
						Intent intent = new Intent(FamilySafeGuardian.this,LoginActivity.class);
						intent.putExtra("AutoLogin", "false");
						startActivity(intent);
						finish();
					} else {
						// Change activity
						Toast(getString(R.string.Error_carga_aplicacion));
						Intent intent = new Intent(FamilySafeGuardian.this,LoginActivity.class);
						intent.putExtra("AutoLogin", "false");
						startActivity(intent);
						finish();
					}
				}
			}
			catch(Exception ex){
			}
		}
	}
	
	/**
	 * Runs on the Timer thread and only launches the AsyncTask. Exceptions are swallowed, because
	 * an exception escaping a TimerTask would stop the Timer.
	 */
	public class UpdateTimeTask extends TimerTask {
	    @Override
	    public void run() {
        	try{
	        	lanzarTerminalDownload();
        	}
    		catch(Exception ex)
    		{
    		}
	     }
	}
	
	/**
	 * Same pattern as UpdateTimeTask, launching the event poll every 15 s.
	 */
	public class UpdateTimerEventTask extends TimerTask {
	    @Override
	    public void run() {
        	try{
	        	lanzarEventDownload();
        	}
    		catch(Exception ex)
    		{
    		}
	     }
	}	
	
/////////////////////////////////////////////////
// BEGIN - Map functions ////////////////////////
/////////////////////////////////////////////////

	  @SuppressLint("NewApi")
	  @SuppressWarnings("deprecation")
	  private void setUpMapIfNeeded() {
	    // Do a null check to confirm that we have not already instantiated the map.
	    if (mMap == null) {
			// getMap can return null if the map is not ready, in which case setUpMap is skipped.
			SupportMapFragment mapFragment = ((SupportMapFragment)getSupportFragmentManager()
					.findFragmentById(R.id.map));
			mMap = mapFragment.getMap();

	      // Check if we were successful in obtaining the map.
	      if (mMap != null) {
	        setUpMap();
	      }
	    }
	  }
	  


	  private void setUpStreetViewPanoramaIfNeeded(Bundle savedInstanceState) {
	    // Only set up the panorama if it has not yet been created; the initial
	    // position is only set when there is no saved instance state.
		    
	    if (mSvp == null) {
	    	
	        SupportStreetViewPanoramaFragment streetViewPanoramaFragment =
	                (SupportStreetViewPanoramaFragment) getSupportFragmentManager()
	                        .findFragmentById(R.id.streetviewpanorama);
            mSvp = streetViewPanoramaFragment.getStreetViewPanorama();
      
	      if (mSvp != null) {
	        if (savedInstanceState == null) {
	          mSvp.setPosition(MADRID);
	        }
	        mSvp.setOnStreetViewPanoramaChangeListener(this);
	      }
	    }
	  }

	  /**
	   * Sets the initial camera, UI settings, listeners and info window adapter.
	   * <p>
	   * This should only be called once and when we are sure that
	   * {@link #mMap} is not null.
	   */
	  @SuppressLint("NewApi")
	  private void setUpMap() {
		  
		// Padding of 150 px at the top and 100 px at the bottom shifts the camera centre and the
		// built-in map controls inward.
		mMap.setBuildingsEnabled(true);
        mMap.setPadding(0, 150, 0, 100);
        
        try{
  		  // Opening view: the centre of the SPAIN bounds at zoom 5. It is replaced when the
  		  // initial download calls centerMapBoundingDevices.
  		  LatLngBounds SPAIN = new LatLngBounds(new LatLng(36.053087,-9.722335), new LatLng(43.599878,3.087723));
  		  mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(SPAIN.getCenter(),5f));
  		  mMap.getUiSettings().setCompassEnabled(true);
    	  mMap.getUiSettings().setMyLocationButtonEnabled(true);
        
  		// OnMapClickListener
  		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

  			@Override
  			public void onMapClick(LatLng point) {
  			}

  		});
  		
  		// Returning true consumes the click, so the map skips its default camera move and only the
  		// info window opens.
  		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

              @Override
              public boolean onMarkerClick(Marker marker) {
                  marker.showInfoWindow();

                  return true;
              }
          });
  		
  		mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng arg0) {
            }
          });

		// Keep the safety zone radius text in step with the zoom
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			// Runs on every camera move, even while the zone panel is hidden, so the label is
			// current whenever the panel opens.
			@Override
			public void onCameraChange(CameraPosition arg0) {
				int radius = getSRRadius();
				TextView _radiusTextView = (TextView) findViewById(R.id.textViewSRRadious);
				if(radius > 5000)
					_radiusTextView.setText("Radio: "+radius/1000+"km.");
				else
					_radiusTextView.setText("Radio: "+radius+"m.");
			}
		});
        
        
        // getInfoWindow returns null, so the default frame is kept and getInfoContents supplies
        // only the body.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter(){

            @Override
            public View getInfoWindow(Marker arg0){
                    return null; 
            } 

            @Override
            public View getInfoContents(Marker marker) {
                View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);
                
                TextView name = (TextView) v.findViewById(R.id.name);
                TextView date = (TextView) v.findViewById(R.id.date);
                TextView locationString = (TextView) v.findViewById(R.id.location_string);
                TextView speed = (TextView) v.findViewById(R.id.speed);
                TextView locationSource = (TextView) v.findViewById(R.id.locationtech);
                ImageView battery = (ImageView) v.findViewById(R.id.imageViewBattery);
                ImageView locationTech = (ImageView) v.findViewById(R.id.imageViewLocationTech);
                ImageView locationSignal = (ImageView) v.findViewById(R.id.imageViewLocationSignal);
                ImageView charging = (ImageView) v.findViewById(R.id.imageViewCharging);
                ImageView arrowCourse = (ImageView) v.findViewById(R.id.imageViewArrowCourse);
            	boolean finded = false;
                
                //Buscar si es uno de los terminales 
                for(Terminal t: terminals){
                	// Markers are matched by title against device names. The loop does not stop at
                	// a match, so with duplicate names the last terminal fills the window.
                	if(t.getNombre().equals(marker.getTitle())){
                		finded = true;
                        name.setText(t.getNombre());
                        date.setText(t.Estado.Fecha);
                        DecimalFormat df = new DecimalFormat("#.#");
                        String sSpeed = String.valueOf(t.Estado.Velocidad);
                        speed.setText(sSpeed+" Km/h");
                        locationSource.setText("GPS");
        				// Battery icon by level thresholds: 3 gives newbat0, 25 gives newbat2, 80
        				// or more gives newbat5.
        				if(t.Estado.BatteryLevel < 5)
        					battery.setImageDrawable(getResources().getDrawable(R.drawable.newbat0));
        				else if(t.Estado.BatteryLevel < 20)
        					battery.setImageDrawable(getResources().getDrawable(R.drawable.newbat1));
        				else if(t.Estado.BatteryLevel < 40)
        					battery.setImageDrawable(getResources().getDrawable(R.drawable.newbat2));
        				else if(t.Estado.BatteryLevel < 60)
        					battery.setImageDrawable(getResources().getDrawable(R.drawable.newbat3));
        				else if(t.Estado.BatteryLevel < 80)
        					battery.setImageDrawable(getResources().getDrawable(R.drawable.newbat4));
        				else
        					battery.setImageDrawable(getResources().getDrawable(R.drawable.newbat5));
        				// Signal icon from LocationSource: GPS gives newcob4, GSM gives newcob1,
        				// anything else newcob0.
        				if(t.Estado.LocationSource == LOCATION_SOURCE_GPS)
        					locationSignal.setImageDrawable(getResources().getDrawable(R.drawable.newcob4));
        				else if(t.Estado.LocationSource == LOCATION_SOURCE_GSM)
        					locationSignal.setImageDrawable(getResources().getDrawable(R.drawable.newcob1));
        				else
        					locationSignal.setImageDrawable(getResources().getDrawable(R.drawable.newcob0));
                        locationString.setText(GetLocationString(t.Estado.Latitud,t.Estado.Longitud));
                        streetViewTerminal = t;
                        if(t.Estado.Charging){
                        	charging.setVisibility(View.VISIBLE);
                            charging.setImageDrawable(getResources().getDrawable(R.drawable.charging));
                        }
                        else{
                        	charging.setVisibility(View.INVISIBLE);
                        }
                        Log.i("FamilySafe","Selección terminal: " + streetViewTerminal.getNombre());

                	}
                }
                if(!finded){
                	// Otherwise look for the first poi with this title
                	Poi poiFound = null;
                	for(Poi g: pois){
                		if(g.getName().equals(marker.getTitle())){
                			poiFound = g;
                			break;
	                	}
	               	}
                	// With no device or POI of that name, returning null makes the map render its
                	// default contents. A POI match fills only the name and the type text.
                	if(poiFound == null) 
	                	return null;
                	name.setText(poiFound.getName());
                	speed.setText(poiFound.getTypeString());
                	selectedPoi = poiFound;
                }
                return v;
                    
            }               
        });
      } catch (Exception lastlocEx) {
    	  Log.e("FamilySafe",lastlocEx.getMessage());
      }
	    
	  }

	  /**
	   * Fits the camera to a box around all devices with a 120 px margin.
	   * LatLngBounds.Builder.build throws when nothing was included, so an empty terminals list
	   * fails here.
	   */
	  private void centerMapBoundingDevices(){
          LatLngBounds.Builder builder = new LatLngBounds.Builder();
          for(Terminal t: terminals){
              builder.include(new LatLng(t.getLatitud(),t.getLongitud()));
          }
          LatLngBounds bounds = builder.build();
          int padding = 120; // offset from edges of the map in pixels
          CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

          mMap.animateCamera(cu);
	  }


	/**
	 * Reverse-geocodes the first address match. The locality is dropped when it equals the
	 * sub-admin area, giving "line , Area" rather than "line Area, Area". No match, or an
	 * IOException, yields the unknown-location string.
	 */
	private String GetLocationString(double latitude, double longitude) {
			String locationString = "";
		  	Geocoder geoCoder = new Geocoder(getApplicationContext());
		  	Address bestMatch = null;
		    try {
		        List<Address> matches = geoCoder.getFromLocation(latitude, longitude, 1);
		        if (matches.isEmpty()) {
		        	bestMatch = null;
		        } else {
			        bestMatch = matches.get(0);
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    if(bestMatch != null){
        		String ciudad = bestMatch.getLocality(); 
        		if(ciudad == null) 
        			ciudad = "";
        		if(ciudad.equals(bestMatch.getSubAdminArea())){
        			ciudad = "";
        		}
        		locationString = bestMatch.getAddressLine(0) + " " + ciudad +", "+ bestMatch.getSubAdminArea();
		    }
		    else{
		    	locationString = getResources().getString(R.string.Ubicacion_desconocida);
		    }
		    return locationString;
	  }

	private void ShowMyLocation(){
	}
	
 	  /**
 	   * Each device gets two markers: a framed photo and a hidden course arrow. The photo is
 	   * shrunk to 80% width and 90% height and drawn at (5,5) under a frame three times as tall,
 	   * then the whole icon is scaled by screenY·1.6/1920. For a 32×32 image on a 1920 px screen:
 	   * photo 25×28, frame 32×96, icon 51×153.
 	   */
 	  private void addMapMarkers() {
 		  
 		  for(Terminal t : terminals){
 	 		// Creating an instance of MarkerOptions
 	 		  
 	 		  	Bitmap b = Utils.drawableToBitmap(t.iconVal);
 	 		  	Bitmap bc = Bitmap.createScaledBitmap(b,b.getWidth()*8/10,b.getHeight()*9/10,false);
 	 		    Resources res = getApplicationContext().getResources();
 	            Drawable markerDrawable = res.getDrawable(R.drawable.newframe);
 	            Bitmap frameBitmap = ((BitmapDrawable) markerDrawable).getBitmap();
 	            Bitmap resizedFrame = Bitmap.createScaledBitmap(frameBitmap,b.getWidth(),b.getHeight()*3,false);
 	         
 	            Bitmap b2 = Bitmap.createBitmap(resizedFrame.getWidth(), resizedFrame.getHeight(), Bitmap.Config.ARGB_8888);
 	            Canvas canvas = new Canvas(b2);
 	            canvas.drawBitmap(bc, 5, 5, null);
 	            canvas.drawBitmap(resizedFrame, 0, 0, null);
	 	        double factor = screenY*1.6/1920;
 	 		  	b2 = Bitmap.createScaledBitmap(b2, (int)(b2.getWidth()*factor), (int)(b2.getHeight()*factor), false);
 	 		  
 		        t.setMapMarker(mMap.addMarker(new MarkerOptions()
 		                .position(new LatLng(t.getLatitud(), t.getLongitud()))
 		                .anchor(0.5f, 0.5f)
 		                .title(t.getNombre())
 		                .icon(BitmapDescriptorFactory.fromBitmap(b2))));
 		        
 		        // Create bearing icon
 	            Bitmap bitmap_arrow = Utils.drawableToBitmap(getResources().getDrawable(R.drawable.arrow_000));
 		        
 		        // The arrow is anchored at its bottom centre, rotated by the state's Rumbo and
 		        // kept hidden. refreshMapMarkers updates its position and rotation.
 		        t.setArrowMarker(mMap.addMarker(new MarkerOptions()
 		                .position(new LatLng(t.getLatitud(), t.getLongitud()))
 		                .anchor(0.5f, 1f)
 		                .rotation(t.Estado.Rumbo)
 				        .icon(BitmapDescriptorFactory.fromBitmap(bitmap_arrow))));
 		        t.getArrowMarker().setVisible(false);
 		        
 		  }
 	  }
 

		/**
		 * Moves both markers of each device to its current coordinates. An open info window is
		 * shown again so its contents are rebuilt from the new state; failures are logged per
		 * device.
		 */
		private void refreshMapMarkers() {
			for(Terminal t : terminals){  
				try{
					t.getMapMarker().setPosition(new LatLng(t.getLatitud(), t.getLongitud()));
					if(t.getMapMarker().isInfoWindowShown())
						t.getMapMarker().showInfoWindow();
					t.getArrowMarker().setPosition(new LatLng(t.getLatitud(), t.getLongitud()));
					t.getArrowMarker().setRotation(t.Estado.Rumbo);
				}
				catch(Exception ex){
					Log.e("LocalizaMovil","Exception refreshing marker for the terminal: "+t.getNombre() + " : "+ex.getMessage());
				}
			}
			// Follow mode recentres on the selected device. It pauses while a POI or zone is being
			// placed, so the placement target stays where the user put it.
			if(VehicleTracking && !CreatingPoi && !CreatingSR){
					if(!UserDriving){
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(terminals.get(TerminalSelected).Estado.Latitud, terminals.get(TerminalSelected).Estado.Longitud)),2000, null);
					}
					else{ // Driving
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(terminals.get(TerminalSelected).Estado.Latitud, terminals.get(TerminalSelected).Estado.Longitud)),2000, null);
					}
			}
		}
	  
		/**
		 * Used before a full device reload, so the new download can add fresh markers without
		 * leaving old ones on the map.
		 */
		private void deleteMapMarkers() {
			for(Terminal t : terminals){
		        t.getMapMarker().remove();
		        t.getArrowMarker().remove();
			}
		}

		/**
		 * Zones become circles of their radius in metres. Other POIs become type icons scaled by
		 * screenY·1.4/1920 and anchored at their bottom centre; on a 1920 px screen, a 40×40 icon
		 * becomes 56×56.
		 */
		private void addPoiMarkers() {
	 		// Creating an instance of MarkerOptions
			for(Poi g: pois){
				
				double factor = screenY*1.4/1920;
			    
				if(g.getType() == Poi.POI_TYPE_SECURITY_ZONE){
					g.setMapCircle(mMap.addCircle(CreateCircleOptions(new LatLng(g.getLatitude(), g.getLongitude()),g.getRadius())));
				}
				else{
					Bitmap b1 = Utils.drawableToBitmap(g.GetPoiDrawable());
					b1 = Bitmap.createScaledBitmap(b1, (int)(b1.getWidth()*factor), (int)(b1.getHeight()*factor), false);
					g.setMapMarker(mMap.addMarker(new MarkerOptions()
				        	        .position(new LatLng(g.getLatitude(), g.getLongitude()))
				        	        .anchor(0.5f, 1f)
									.title(g.getName())
				        	        .icon(BitmapDescriptorFactory.fromBitmap(b1))));
				}
			}
		}
		

		/**
		 * Each removal is wrapped in its own try, so a POI without a circle or marker does not
		 * stop the rest.
		 */
		private void hidePoiMarkers() {
			for(Poi g: pois){
				try{
					if(g.getType() == Poi.POI_TYPE_SECURITY_ZONE){
						g.getMapCircle().remove();
					}
					else{
						g.getMapMarker().remove();
					}
				}
				catch(Exception ex){
					
				}
			}
		}
		
	/**
	 * A thin outline at alpha 200 of 255 and a faint fill at alpha 40, so the map stays visible
	 * under the zone.
	 */
	private CircleOptions CreateCircleOptions(LatLng coordenadas, int radius) {
		CircleOptions circleOptions = new CircleOptions()
		        .center(coordenadas)
		        .radius(radius)
		        .strokeWidth(1.0f)
		        .strokeColor(Color.argb(200, 10, 10, 20))
		        .fillColor(Color.argb(40, 80, 80, 120));
			return circleOptions;
		}

	private void RefreshVehicleInfo(){
		if(!RoutesActivated){
			Spinner s = (Spinner) findViewById(R.id.spinner);
			if(UserDriving){
				GetVehicleSpeedString((int)mySpeed);
			}
			else{
				GetPositionTimeSpanString(terminals.get(s.getSelectedItemPosition()).Estado.Fecha);
				GetVehicleSpeedString(terminals.get(s.getSelectedItemPosition()).Estado.Velocidad);
			}
		}
	}
		
	/**
	 * The labels must be the same string resources the save handler compares against, since the
	 * chosen type is recovered from the label text.
	 */
	public void FillPoiTypeSpinner(){
        Spinner s = (Spinner) findViewById(R.id.spinnerPoiType);
        String[] items;
        items = new String[]
		        {
        		getString(R.string.Casa),
        		getString(R.string.Colegio),
        		getString(R.string.Parque),
        		getString(R.string.Oficina), 
        		getString(R.string.Parking),
        		getString(R.string.Mercado),
        		getString(R.string.Centro_comercial),
        		getString(R.string.Cine),
        		getString(R.string.Estacion_autobus),
        		getString(R.string.Estacion_metro),
        		getString(R.string.Estacion_tren),
        		getString(R.string.Aeropuerto),
        		getString(R.string.Comisaria_policia),
        		getString(R.string.Museo),
        		getString(R.string.Hospital),
        		getString(R.string.Gasolinera),
        		getString(R.string.Biblioteca)
		        };        		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		        (this, R.layout.dropdown_item, items);        
		s.setAdapter(adapter);
		s.setSelection(0);

	}	

	/**
	 * Sizes the array by counting non-null terminals, then fills in names until the first null.
	 * The saved default name picks the selected position, and is then cleared so later fills do
	 * not force it again.
	 */
	public void FillSpinner(){
        Spinner s = (Spinner) findViewById(R.id.spinner);
        String[] items;
        int i;
        int counter = 0;
        int larray = 0;
        for (Terminal t : terminals) {
	    	  if(t != null)
	    	  counter++;
	    	 }
        larray = counter;
        i = 0;
        items = new String[larray];
        int terminalPosition = 0;
        for (Terminal t : terminals) {
      	  if(t==null)
      		  break;
      	  // Default terminal
      	  if(t.getNombre().equals(DefaultTerminalSelected))
      	  	terminalPosition = i;
      	  items[i] = t.getNombre();
      	  i++;
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, R.layout.dropdown_item, items);        
        s.setAdapter(adapter);
        if(DefaultTerminalSelected != ""){
        	s.setSelection(terminalPosition, true);
        	DefaultTerminalSelected = "";
        }
	}

	/**
	 * Reverse-geocodes microdegree coordinates through a cache. (0,0) means no fix and returns the
	 * unknown string; an exact cached match is returned without a lookup. Otherwise it builds
	 * "street, feature, postcode locality, country" from the first platform Geocoder result and
	 * caches it.
	 */
	private String GetLocationString(int latitude, int longitude){
		String locationString;
		if(latitude == 0 && longitude == 0){
			return getString(R.string.Ubicacion_desconocida);
		}
		if(geocoderCache.size() > 0){
			Log.i("BCare","Geocoder cache size: "+geocoderCache.size());
			// Searches from the end, where the newest entries are appended.
			for(int i=geocoderCache.size()-1;i>=0;i--){
				Position poscache = geocoderCache.get(i);
				if(poscache.Latitude == latitude && poscache.Longitude == longitude){
					// We get the cached location string
					Log.i("BCare","Position cached: "+poscache.locationString);
					return poscache.locationString;
				}
			}
			Log.i("BCare","Position not in cache");
		}
        Geocoder vehicleLocation = new Geocoder(getApplicationContext(), Locale.getDefault());
   		String ciudad = "";
   		double l1, l2;
   		// Back to degrees: 40423878 / 1E6f gives about 40.423878.
   		l1 = latitude / 1E6f;
   		l2 = longitude/ 1E6f;

        try {
            final List<Address> addressList = vehicleLocation.getFromLocation(l1, l2, 1);
            if (addressList.size() > 0) {
           	  if(addressList.get(0).getThoroughfare() != null){
           		  ciudad = addressList.get(0).getThoroughfare();
           		  ciudad = ciudad + ", ";
           	  }
			  // The feature name is added only when it differs from the street, so a street that
			  // is also the feature is not printed twice.
			  if(addressList.get(0).getFeatureName() != null && addressList.get(0).getFeatureName() != "")
			  	if(!addressList.get(0).getFeatureName().equals(addressList.get(0).getThoroughfare()))
			  	{
			  	ciudad = ciudad + addressList.get(0).getFeatureName();
			  	ciudad = ciudad + ", ";
			  }
			  if(addressList.get(0).getPostalCode() != null){
				  ciudad = ciudad + addressList.get(0).getPostalCode()+" ";
			  }
			  ciudad = ciudad + addressList.get(0).getLocality() + ", ";
			  ciudad = ciudad + addressList.get(0).getCountryName();
			
            	locationString = ciudad;
				Log.i("BCare","Obtenida localizacion ST: "+locationString);
            	Position newcache = new Position();
            	newcache.Latitude = latitude;
            	newcache.Longitude = longitude;
            	newcache.locationString = locationString;
            	geocoderCache.addLast(newcache);

            	if(geocoderCache.size() > MAX_CACHE_SIZE){
            		geocoderCache.removeFirst();
            		Log.i("BCare","Cache size limit reached. Deleteing the first element");
            	}
            } else {
				locationString = getString(R.string.Ubicacion_desconocida);
            }
        } catch (Exception e) {
      	  Log.e("BCare","GetLocationString. Excepcion obteniendo string de localizacion mediante getFromLocation: "+e.getMessage());
      	  
      	  	// When the platform geocoder throws, XMLServerDataManager is tried with float degrees.
      	  	// A literal "null" result maps to the unknown string; other results are cached. Empty
      	  	// Geocoder results are not cached, so they are retried on the next call.
      	  	float f1, f2;
		  	f1 = latitude / 1E6f;
		  	f2 = longitude / 1E6f;
		  	try{
		  		String xml = XMLServerDataManager.getGoogleLocationString(f1, f2);
		  		locationString = XMLServerDataManager.parseLocationString(xml);
		  		
		  		if(locationString.equals("null"))
		  			locationString = getString(R.string.Ubicacion_desconocida);
		  		else{
					Log.i("BCare","GetLocationString. Obtenida direccion mediante GET: "+locationString);
		  			Position newcache = new Position();
	            	newcache.Latitude = latitude;
	            	newcache.Longitude = longitude;
	            	newcache.locationString = locationString;
	            	geocoderCache.addLast(newcache);
	            	if(geocoderCache.size() > MAX_CACHE_SIZE){
	            		geocoderCache.removeFirst();
	            		Log.i("BCare","Cache size limit reached. Deleteing the first element");
	            	}
		  		}
		  	}
		  	catch(Exception ex1){
		  		locationString = getString(R.string.Ubicacion_desconocida);
		  	}
      }
	  return locationString;

 	}
 	
 	
 	/**
 	 * Builds a sentence naming the selected device. A speed of zero uses a separate string
 	 * resource.
 	 */
 	private String GetVehicleSpeedString(int speed){
 		if(speed == 0){
			return terminals.get(TerminalSelected).getNombre()+getString(R.string.Error_carga_aplicacion);
 		}
 		else {
			return terminals.get(TerminalSelected).getNombre()+getString(R.string.Se_esta_moviendo_a)+speed+getString(R.string.Kmh);
		}
 	}

 	/**
 	 * Elapsed time from a dd/MM/yyyy HH:mm:ss stamp to now, printed from the largest non-zero unit
 	 * down to seconds, with singular labels for 1. 90061000 ms gives 1 day, 1 hour, 1 minute, 1
 	 * second. An unparsable date returns an empty string.
 	 */
 	private String GetPositionTimeSpanString(String date){
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
 		Date dateNow = new Date();
 		String result = "";
 		Date dateParse;
		try {
				dateParse = df.parse(date);
			} catch (Exception e) {
			return result;
		}
 		long millsecDif = dateNow.getTime() - dateParse.getTime();
 		// Each smaller unit subtracts the larger units already counted: from 90061000 ms, hours
 		// are 25 − 24 = 1 and minutes 1501 − 1440 − 60 = 1.
 		long dayDif = millsecDif / (24 * 60 * 60 * 1000);
 		long hourDif = millsecDif / (60 * 60 * 1000) - dayDif * 24;
 		long minDif = millsecDif / (60 * 1000) - dayDif * 24 * 60 - hourDif * 60;
 		long secDif = millsecDif / 1000 - dayDif * 24 * 60 * 60 - hourDif * 60
 				* 60 - minDif * 60;
 		result = getString(R.string.Posicion_actualizada_hace);
 		if (dayDif > 0) {
			if (dayDif != 1) {
				result = result + dayDif + getString(R.string.Dias);
			} else {
				result = result + dayDif + getString(R.string.Dia);
			}
			if (hourDif != 1) {
				result = result + hourDif + getString(R.string.Horas);
			} else {
				result = result + hourDif + getString(R.string.Hora);
			}
			if (minDif != 1) {
				result = result + minDif + getString(R.string.Minutos);
			} else {
				result = result + minDif + getString(R.string.Minuto);
			}
			if (secDif != 1) {
				result = result + secDif + getString(R.string.Segundos);
			} else {
				result = result + secDif + getString(R.string.Segundo);
			}
		} else if (hourDif > 0) {
			if (hourDif != 1) {
				result = result + hourDif + getString(R.string.Horas);
			} else {
				result = result + hourDif + getString(R.string.Hora);
			}
			if (minDif != 1) {
				result = result + minDif + getString(R.string.Minutos);
			} else {
				result = result + minDif + getString(R.string.Minuto);
			}
			if (secDif != 1) {
				result = result + secDif + getString(R.string.Segundos);
			} else {
				result = result + secDif + getString(R.string.Segundo);
			}
		} else if (minDif > 0) {
			if (minDif != 1) {
				result = result + minDif + getString(R.string.Minutos);
			} else {
				result = result + minDif + getString(R.string.Minuto);
			}
			if (secDif != 1) {
				result = result + secDif + getString(R.string.Segundos);
			} else {
				result = result + secDif + getString(R.string.Segundo);
			}
		} else {
			if (secDif != 1) {
				result = result + secDif + getString(R.string.Segundos);
			} else {
				result = result + secDif + getString(R.string.Segundo);
			}
		}
		return result;
	}
	
	 /////////////////////////////////////////////////
	 // BEGIN - Activity Loading Methods /////////////
	 /////////////////////////////////////////////////
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
	        // Every child activity uses CREATE_CODE; the result code picks the action.
	        super.onActivityResult(requestCode, resultCode, data);
	        if(requestCode == CREATE_CODE){
		        // Alerts read: the icon goes back to normal and the cursor is saved, so the next
		        // launch treats only later events as new.
		        if(resultCode == EVENTS_READED){
					Log.e("BCare","onActivityResult. Events readed");
					buttonAlerts = (Button) findViewById(R.id.buttonAlerts);
		            buttonAlerts.setBackgroundDrawable(getResources().getDrawable(R.drawable.botonalertas));
		        	SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					editor.putString("LAST_RECEIVED_EVENT_DATE_TIME", sdf.format(lastEvent.getTime()));
					editor.commit();
		        }
		        // Removes all markers and repeats the initial download. Its onPostExecute adds
		        // fresh markers once the lists have been replaced.
		        if(resultCode == RELOAD_DEVICES){
	            	deleteMapMarkers();
	            	hidePoiMarkers();
	            	lanzarlistatermpostermInitialDownload();
	            	refreshMapMarkers();
	        	}
		        if(resultCode == RELOAD_POIS){
	            	ReloadPois();
	            	serviceReboot();
	        	}
		        if(resultCode == RELOAD_DAEMON){
	            	serviceReboot();
	        	}
	        }
	    }

	    
	    
	   //////////////////////////////////////////////////////
	   // Others auxiliary methods///////////////// //////
	   //////////////////////////////////////////////////////
	    
	    
	   @Override
	    public void onBackPressed(){
		  // Saves the selected device name, which onCreate reads back as TERMINAL_SELECTED on the
		  // next launch. It then returns to login with auto-login off.
		  if(lm != null){
			  lm.removeUpdates(locationListener);
			  lm.removeUpdates(locationListenerNetwork);
		  }
		  editor.putString("TERMINAL_SELECTED", terminals.get(TerminalSelected).getNombre());
		  editor.commit();
		  Intent intent = new Intent(FamilySafeGuardian.this,LoginActivity.class);
		  intent.putExtra("AutoLogin", "false");
		  startActivity(intent);
		  finish();
	   }
	   
	   @Override  
	    public void onConfigurationChanged(Configuration newConfig) {  
	    }

	   @Override
	    protected void onDestroy() {
		  // Stops both polling timers so no new task is launched after the activity is gone. Tasks
		  // already running are not cancelled.
		  timer.cancel();
		  timerEvents.cancel();
		  super.onDestroy();
	   }

    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Adds four items: my location, POI management, event settings and about.
        boolean supRetVal = super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_MY_LOCATION, 0, getString(R.string.Activar_mi_posicion)).setIcon(android.R.drawable.ic_menu_mylocation);
	    menu.add(0, MENU_SETUP_POIS, 0, getString(R.string.Gestion_puntos_interes)).setIcon(R.drawable.ic_menu_waypoints_manage);
	    menu.add(0, MENU_SETUP_EVENTS, 0, getString(R.string.Configuracion_notificaciones)).setIcon(R.drawable.ic_menu_manage);
	    menu.add(0, MENU_ABOUT_DLG, 0, "family.safe").setIcon(R.drawable.ic_menu_help);
	    return supRetVal;
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The toggles flip both the map and the item title. The launcher items open the same
	    // activities as drawer rows 2 to 4.
	    switch (item.getItemId())
	        {
	        case (MENU_TRAFFIC):
	                if (!ViewingTraffic)
	                {
	                	ViewingTraffic = true;
	                        item.setTitle(getString(R.string.Ocultar_trafico));
	                        mMap.setTrafficEnabled(true);
	                }
	                else
	                {
	                	ViewingTraffic = false;
	                        item.setTitle(getString(R.string.Mostrar_trafico));
	                        mMap.setTrafficEnabled(false);
	                }
	                break;
	                
	        case (MENU_MY_LOCATION):
	                if(myLocation)
	                {
	                	mMap.setMyLocationEnabled(false);
	                	myLocation = false;
	                        item.setTitle(getString(R.string.Activar_mi_posicion));
	                }
	                else
	                {
	                	mMap.setMyLocationEnabled(true);
	                	myLocation = true;
	                        item.setTitle(getString(R.string.Desactivar_mi_posicion));
	                }
	                break;
	            
	        case (MENU_SETUP_EVENTS):
	    		Intent intentSetupEvents = new Intent(FamilySafeGuardian.this, EventManagementActivity.class);
				startActivityForResult(intentSetupEvents,CREATE_CODE);
	        	break;

	        case (MENU_SETUP_POIS):
	    		Intent intentSetupPois = new Intent(FamilySafeGuardian.this, PoiManagementActivity.class);
	    		Bundle b = new Bundle();
				ArrayList<String> asPois = GetPoisStringArrayList();
				b.putStringArrayList("pois", asPois);
				b.putString("User", currentUser.getName());
				b.putString("Password", currentUser.getPassword());
				intentSetupPois.putExtras(b);
				startActivityForResult(intentSetupPois,CREATE_CODE);
	        	break;

	        case (MENU_ABOUT_DLG):
	    		Intent intentAbout = new Intent(FamilySafeGuardian.this, AboutDialog.class);
				startActivity(intentAbout);
	    		break;
	                
	        default:
	                return super.onOptionsItemSelected(item);

	        }
	        return true;
		}

	 @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
		    // Reflect the current state of the my location option
		    if (myLocation)
		    {
		    	menu.findItem(MENU_MY_LOCATION).setTitle(getString(R.string.Desactivar_mi_posicion));
		    }

	        return super.onPrepareOptionsMenu(menu);
	    }
	 
	    /**
	     * One comma-joined line per event: type, source name, parameter id, parameter name and a
	     * yyyy-MM-dd HH:mm:ss time, in eventList order. A null eventList gives an empty list.
	     */
	    private ArrayList<String> GetEventsStringArrayList() {
	    	ArrayList<String> events = new ArrayList<String>();
	        try{
		        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        	if(eventList!=null){
	        		for(Event e : eventList){
	        			events.add(e.eventType+","+e.SourceName+","+e.ParameterId+","+e.ParameterName+","+sdf.format(e.date.getTime()));
					}
	            }
	        }
	        catch (Exception e){
	            Log.e("BCare",e.getMessage());
	        }
		    return events;
	    }
	    
	    /**
	     * One comma-joined line per POI: id, name, type, latitude, longitude, radius. It is empty
	     * when pois is null.
	     */
	    private ArrayList<String> GetPoisStringArrayList() {
		    ArrayList<String> poiArrayList = new ArrayList<String>();

		   	  	if(pois!=null){
		   	  		for(Poi p: pois){
		   	  			poiArrayList.add(p.getId()+","+p.getName()+","+p.getType()+","+p.getLatitude()+","+p.getLongitude()+","+p.getRadius());
		   	  		}
		   	  	}
		    return poiArrayList;
	    }
	    
	    /**
	     * Linear search by Id. With no matching terminal it returns an empty string, which event
	     * parsing stores as the source name.
	     */
	    private String getDeviceName(int id) {
			for (int i=0; i<terminals.size();i++) {
				if(terminals.get(i).Id == id){
					return terminals.get(i).getNombre();
				}
			}
		    return "";
	    }
	    
	    /**
	     * Linear search over pois by id; an unknown id, including the default 0 for events without
	     * a parameter, gives an empty name.
	     */
	    private String getEventPoiParameterName(int id) {
			for (int i=0; i<pois.size();i++) {
				if(pois.get(i).getId() == id){
					return pois.get(i).getName();
				}
			}
		    return "";
	    }

	    /**
	     * Returns 0 for an unknown id, which matches no security-zone type, so such an event keeps
	     * its original type.
	     */
	    private int getEventPoiParameterType(int id) {
			for (int i=0; i<pois.size();i++) {
				if(pois.get(i).getId() == id){
					return pois.get(i).getType();
				}
			}
		    return 0;
	    }

	    /**
	     * One comma-joined line per terminal: Id, Imagen and name.
	     */
	    private ArrayList<String> getArrayListSerializedTerminals() {
		    ArrayList<String> serialized = new ArrayList<String>();
		
		   	  	if(terminals!=null){
		   	  		for(Terminal t: terminals){
		   	  			serialized.add(t.Id+","+t.Imagen+","+t.getNombre());
		   	  		}
		   	  	}
		    return serialized;
	    }
	    
}
