/*
 * Shows live arrival information for one chosen bus route: the time and distance until the bus
 * arrives, a message line, and a map with the route line and markers for the user, the bus, the
 * chosen station and, optionally, other buses. Spinners pick the bus id, direction and station;
 * each choice is written into the shared BusData singleton, and the views are redrawn from it.
 * While the activity is resumed, a background thread repeatedly fetches bus state from StraetoAPI
 * into BusData and hands each redraw to the UI thread, and location updates feed the user's
 * position into the same BusData. onPause stops location updates and the poll thread, then saves
 * the chosen route and direction into AppSettings, which onCreate and attachBaseContext load
 * again.
 */
package is.seldavel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.prefs.AppSettings;

import app.util.LocaleUtils;

import is.seldavel.data.Bus;
import is.seldavel.data.BusData;
import is.seldavel.data.BusStaticData;
import is.seldavel.data.RouteName;
import is.seldavel.data.Station;
import is.seldavel.data.Stop;
import is.seldavel.data.Stops;
import is.seldavel.data.StraetoAPI;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.json.JSONException;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import util.AssetReader;
import util.MapUtils;
import util.MenuUtils;

/**
 * The activity is its own listener for the spinners, location, the map, preferences and SDK
 * initialization, and it is also the Runnable body of the poll thread, so all of these callbacks
 * share the fields below.
 */
public
final class BusActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, LocationListener,
        Runnable, OnMapReadyCallback, SharedPreferences.OnSharedPreferenceChangeListener, OnMapsSdkInitializedCallback {

    private static final String TAG = BusActivity.class.getSimpleName();

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1;

    private TextView timeView;
    private TextView clockView;
    private TextView distanceView;
    private TextView messageView;
    private TextView directionView;

    private Spinner busSpinner;
    private Spinner stationSpinner;
    private Spinner directionSpinner;

    /**
     * These adapters back the three spinners; the station and direction lists are rebuilt from
     * BusData when the bus or menu choice changes.
     */
    private ArrayAdapter<Station> stationAdapter;
    private ArrayAdapter<String>  busAdapter;
    private ArrayAdapter<RouteName> directionAdapter;

    /**
     * Shared BusData singleton holding the chosen id, direction, station, the user location and
     * the last fetched state; every view and marker update reads from it.
     */
    private BusData busData;

    /**
     * The poll thread is non-null only between startPolling and stopPolling, which together keep
     * at most one running.
     */
    private Thread updateThread;
    /**
     * Loop flag read by run and cleared by stopPolling to end the loop.
     */
    private boolean polling;
    private LocationManager locationManager;
    /**
     * Set after the first permission prompt, so later calls only check and do not ask again while
     * this activity instance lives.
     */
    private boolean locationAsked;

    private Resources  resources;
    private AppSettings settings;

    /**
     * Toggled from the debug menu; when true, updateOtherBusMarkers draws every other bus.
     */
    private boolean showOtherBusses;

    /**
     * Set by onCreate (from an intent extra or an init failure) and by run after each poll, and
     * cleared by a new bus choice or a successful poll; when non-null it takes precedence over
     * every other message in updateViews.
     */
    private String errorMessage;

    private GoogleMap map;
    private Marker userMarker;
    private Marker busMarker;
    private Marker stationMarker;
    /**
     * Current route polyline, replaced as a whole by drawRoute.
     */
    private Polyline routeLine;

    /**
     * The Stops object the route line was last drawn for; updateMarkers compares it by reference
     * to decide whether to redraw.
     */
    private Stops lastStops;

    /**
     * Markers for the other buses, all removed and rebuilt on every marker update.
     */
    private final List<Marker> otherBusMarkers = new ArrayList<Marker>(8);

    // Use strings depending on status code returned.
    private final int[] busStatusStrings = new int[] {
        0,
        0,
        R.string.status2_stop,
        R.string.status3_start,
        0,
        R.string.status5_starting,
        R.string.status6_driving,
        R.string.status7_station
    };

    /**
     * Replaces the route line with one through each station in list order. With null or fewer than
     * two stations, only the old line is removed. Requires map to be set, which updateMarkers
     * checks before calling.
     */
    private void drawRoute(List<Station> stations) {

        // Remove old line on map.
        if (routeLine != null) {
            routeLine.remove();
            routeLine = null;
        }

        if (stations == null || stations.size() <= 1)
            return;

        int width = resources.getDimensionPixelSize(R.dimen.route_width);

        // Prepare polyline.
        PolylineOptions options = new PolylineOptions();

        options.color(Color.parseColor("#FF0000FF"));
        options.width(width);
        // Geodesic segments follow the earth's curvature between stations.
        options.geodesic(true);

        for (Station station : stations) {
            options.add(station.getLatLng());
        }

        // Draw new line.
        routeLine = map.addPolyline(options);
    }

    /**
     * Returns whether the permission is already granted. When it is not and request is positive,
     * the system prompt is started with that request code; zero only checks. The user's answer
     * arrives later in onRequestPermissionsResult, so this call still returns false.
     */
    private boolean checkPermission(String permission, int request) {

        boolean granted = ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED;

        if (! granted) {
            if (request > 0)
                ActivityCompat.requestPermissions(this, new String[] {permission}, request);
        }

        return granted;
    }

    /**
     * Fills the station spinner from the stops of the current BusData state, looking up each stop
     * id in BusStaticData, and preselects the entry whose id matches the chosen station. The
     * listener is detached while the list is rebuilt and reattached afterwards, and performClick
     * opens the dropdown for the user.
     */
    private void populateStations() {

        stationSpinner.setOnItemSelectedListener(null);
        stationAdapter.clear();

        List<Stop> stops;
        int pos = -1;
        Stops busStops = busData.getStops();
        Station station = busData.getStation();

        // With no stops yet, the spinner is left empty.
        if (busStops == null)
            stops = new ArrayList<Stop>(0);
        else
            stops = busStops.stops;

        Station st;

        // Populate stations.
        for (int n = 0; n < stops.size(); n++) {

            st = BusStaticData.getStation(stops.get(n).id);
            stationAdapter.add(st);

            // Matching is by station id, not object identity; for stops [A, B, C] with B chosen,
            // pos becomes 1.
            if (station != null && st.id == station.id)
                pos = n;
        }

        // Restore old selected station.
        stationSpinner.setSelection(pos, false);

        stationSpinner.performClick();
        stationSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Adds to the adapter without clearing it first. An empty id list sets the no-bus error,
     * unless an earlier error explains it.
     */
    private void populateBusIds() {

        // The entry equal to the id BusData currently holds is selected; for example, ids [a, b]
        // with current id b select position 1.
        String[] ids = busData.getIds();

        // Populate bus ids.
        for (int n = 0; n < ids.length; n++) {

            busAdapter.add(ids[n]);

            if (busData.getId().equals(ids[n]))
                busSpinner.setSelection(n, false);
        }

        if (ids.length == 0 && errorMessage == null)
            errorMessage = resources.getString(R.string.error_no_bus);
    }

    /**
     * Initializes the Maps SDK with the latest renderer on every call and reports whether the
     * result was SUCCESS; this activity is passed as the callback that receives
     * onMapsSdkInitialized.
     */
    private boolean isPlayServicesAvailable() {
        return MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST,
                this) == ConnectionResult.SUCCESS;
    }

    /**
     * Loads the shared AppSettings and registers for preference changes only while settings is
     * still null.
     */
    private void initSettings(Context context) {

        if (settings == null) {

            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);

            prefs.registerOnSharedPreferenceChangeListener(this);
            settings = AppSettings.getInstance();

            settings.load(prefs);
        }
    }

    private void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Fetches the current bus state from StraetoAPI into BusData, then vibrates when BusData asks
     * for a notification and vibration is enabled. It runs on the poll thread; because it and
     * onItemSelected are both synchronized on the activity, a fetch and a selection change never
     * run at the same time.
     */
    private synchronized void fetchBusState()
            throws IOException, ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException,
            ParseException, ParserConfigurationException, XMLStreamException, ConvertException,
            PersistenceException, NodeException, SAXException, XmlPullParserException,
            JSONException, Exception {

        busData.setBusState(StraetoAPI.getBusState());

        if (busData.shouldNotify() && settings.vibrate) {
            vibrate();
        }
    }

    /**
     * Runs before onCreate, so settings are loaded here to wrap the base context with the chosen
     * language; the recreate that follows a Language change passes through here again with the new
     * value.
     */
    @Override
    protected void attachBaseContext(Context base) {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(base);

        AppSettings settings = AppSettings.getInstance();
        settings.load(prefs);

        super.attachBaseContext(LocaleUtils.applyLocale(base, settings.language));
    }

    /**
     * Redraws the spinners, texts and markers from BusData and errorMessage. From UI paths, thread
     * is null. When a thread is given and has been interrupted, as stopPolling does to the poll
     * thread, the remaining steps are skipped at three checkpoints.
     */
    void updateViews(Thread thread) {

        updateBusSpinner();

        // Only allow choosing a bus when there is more than one.
        busSpinner.setEnabled(busAdapter.getCount() > 1);
        directionSpinner.setEnabled(true);

        if (busAdapter.getCount() == 0) {
            busSpinner.setVisibility(View.INVISIBLE);
        } else {
            busSpinner.setVisibility(View.VISIBLE);
        }

        // The direction list is filled only when empty; selecting a new bus clears it, so this
        // refills it with the route names for that bus.
        if (directionAdapter.getCount() == 0) {
            for (RouteName name : busData.getRouteNames()) {
                directionAdapter.add(name);
            }
        }

        if (thread != null && thread.isInterrupted())
            return;

        RouteName oldSelection = null, selectedName = null;

        // The entry shown now is remembered, so the selection changes only when the BusData
        // direction maps to a different route name.
        int pos = directionSpinner.getSelectedItemPosition();

        if (pos > -1 && directionAdapter.getCount() > pos)
            oldSelection = directionAdapter.getItem(pos);

        // Find route name by location id.
        selectedName = BusStaticData.rn.getRouteName(busData.getDirection());

        // Update selected route direction if it was changed.
        if (selectedName != null && ! selectedName.equals(oldSelection)) {

            for (int n = 0; n < directionAdapter.getCount(); n++) {

                RouteName name = directionAdapter.getItem(n);

                if (name != null && name.equals(selectedName)) {
                    directionSpinner.setSelection(n, false);
                    // Marks that a selection exists, so the fallback to the first entry below is
                    // skipped.
                    oldSelection = selectedName;
                    break;
                }
            }
        }

        if (thread != null && thread.isInterrupted())
            return;

        // Select first route if necessary and found.
        if (oldSelection == null && directionAdapter.getCount() > 0) {
            directionSpinner.setSelection(0, false);
        }

        // Show either route selector or route name.
        if (directionAdapter.getCount() > 1) {
            // With two or more routes the user can choose one; with one or none, the name is shown
            // as plain text, which is empty when there is no route.
            directionView.setVisibility(View.GONE);
            directionSpinner.setVisibility(View.VISIBLE);
        } else {
            directionSpinner.setVisibility(View.GONE);
            directionView.setVisibility(View.VISIBLE);

            RouteName name = null;
            String text = "";

            if (directionAdapter.getCount() > 0)
                name = directionAdapter.getItem(0);

            if (name != null)
                text = name.toString();

            directionView.setText(text);
        }

        // Message precedence is errorMessage, then no bus, then missed bus, then an unknown time
        // of -1; only the first matching case sets the message. Where a value is expected, an
        // empty time or distance becomes ?; for example, a non-empty time with an empty distance
        // under an error shows the time and ?.
        String timeDisplay = busData.getTimeDisplay();
        String distanceDisplay = busData.getDistanceDisplay();
        String timeOfDay = busData.getClockTimeDisplay();

        if (errorMessage != null) {

            messageView.setText(errorMessage);
            messageView.setVisibility(View.VISIBLE);

            timeDisplay = timeDisplay.equals("") ? "?" : timeDisplay;

            distanceDisplay = distanceDisplay.equals("") ? "?" : distanceDisplay;

        } else if (busData.noBus()) {

            messageView.setText(resources.getString(R.string.no_bus));
            messageView.setVisibility(View.VISIBLE);

            timeDisplay = "";
            distanceDisplay = "";
            timeOfDay = "";

        } else if (busData.missedBus()) {

            messageView.setText(resources.getString(R.string.missed_bus));
            messageView.setVisibility(View.VISIBLE);

            // A missed bus keeps its time but drops its distance.
            distanceDisplay = "";

        } else if (busData.getTime() == -1) {

            messageView.setText(resources.getString(R.string.no_location));
            messageView.setVisibility(View.VISIBLE);

            timeDisplay = "?";
            distanceDisplay = "?";

        } else {

            messageView.setVisibility(View.GONE);

            timeDisplay = timeDisplay.equals("") ? "?" : timeDisplay;
            distanceDisplay = distanceDisplay.equals("") ? "?" : distanceDisplay;
        }

        // No available buses.
        if (busSpinner.getCount() == 0) {

            // With no bus ids at all, every reading is blanked, whichever message branch ran
            // above.
            timeDisplay = "";
            distanceDisplay = "";
            timeOfDay = "";
        }

        timeView.setText(timeDisplay);
        distanceView.setText(distanceDisplay);
        clockView.setText(timeOfDay);

        if (thread != null && thread.isInterrupted())
            return;

        updateMarkers();
    }

    /**
     * Posted to the UI thread after each poll.
     */
    void runBackgroundTask(Thread thread) {
        updateViews(thread);
    }

    /**
     * Syncs the map with BusData: it redraws the route when the Stops object has changed, then
     * creates, moves or removes the user, other-bus, bus and station markers. The user, bus and
     * station markers are each created on first need and afterwards only moved, so there is one of
     * each at a time. Returns at once until onMapReady has set the map.
     */
    void updateMarkers() {

        if (map == null)
            return;

        Stops stops = busData.getStops();

        // Didn't populate route map yet.
        if (lastStops == null) {

            // On the first run after the map is ready, whatever route BusData holds is drawn,
            // including none.
            drawRoute(busData.getStations());
            lastStops = stops;

        } else if (lastStops != stops) {

            // The comparison is by reference, so a fetch that replaces the Stops object redraws
            // the route even when the new object is equal to the old one.
            drawRoute(busData.getStations());
            lastStops = stops;
        }

        Location location;

        if ((location = busData.getLocation()) == null) {

            // With no known location, the user marker is removed.
            if (userMarker != null) {
                userMarker.remove();
                userMarker = null;
            }

        } else {
            LatLng position = new LatLng(location.getLatitude(),
                    location.getLongitude());

            if (userMarker == null) {

                MarkerOptions options = new MarkerOptions().
                        position(position).title(resources.getString(R.string.user_title));
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_male));

                userMarker = map.addMarker(options);

            } else {
                userMarker.setPosition(position);
            }
        }

        updateOtherBusMarkers();

        Bus bus;

        if ((bus = busData.getBus()) == null) {

            if (busMarker != null) {
                busMarker.hideInfoWindow();
                busMarker.remove();
                busMarker = null;
            }

        } else {
            LatLng position = new LatLng(bus.getLocation().getLatitude(),
                    bus.getLocation().getLongitude());

            if (busMarker == null) {

                MarkerOptions options = new MarkerOptions().
                        position(position).title(busData.getBusRouteName());
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_bus));

                busMarker = map.addMarker(options);

            } else {
                // An existing bus marker only gets a new position and a title built from the route
                // name plus a status suffix.
                busMarker.setPosition(position);

                // bus.code indexes busStatusStrings; an entry of 0 adds no suffix, and any other
                // entry adds its text in parentheses, so code 6 gives the route name followed by
                // the status6_driving text.
                String strStatus = "";

                // Get bus status string.
                if (busStatusStrings[bus.code] > 0)
                    strStatus = " (" + resources.getString(busStatusStrings[bus.code]) + ")";

                String title = busData.getBusRouteName() + strStatus;

                if (! busMarker.getTitle().equals(title)) {
                    // An info window that was open is hidden and reopened so it shows the new
                    // title; a closed one stays closed.
                    boolean reopen = busMarker.isInfoWindowShown();
                    busMarker.hideInfoWindow();
                    busMarker.setTitle(title);

                    if (reopen)
                        busMarker.showInfoWindow();
                }
            }
        }

        Station station;

        if ((station = busData.getStation()) == null) {

            if (stationMarker != null) {
                stationMarker.hideInfoWindow();
                stationMarker.remove();
                stationMarker = null;
            }

        } else {
            LatLng position = new LatLng(
                    station.getLocation().getLatitude(),
                    station.getLocation().getLongitude());

            if (stationMarker == null) {

                MarkerOptions options = new MarkerOptions().
                        position(position).title(station.name);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_busstop));

                stationMarker = map.addMarker(options);

            } else {
                stationMarker.setPosition(position);

                String strStatus = station.name;

                // A changed station name closes the open info window instead of refreshing it.
                if (! stationMarker.getTitle().equals(strStatus)) {
                    stationMarker.hideInfoWindow();
                }

                stationMarker.setTitle(strStatus);
            }
        }
    }

    /**
     * These keys are consumed even when Play services are unavailable, so volume keys never change
     * the volume here. Each press acts once, on its down event, and only once the map is ready.
     */
    @Override
    public
    boolean dispatchKeyEvent(KeyEvent event) {
        boolean press = event.getAction() == KeyEvent.ACTION_DOWN;

        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SEARCH:
                // Search or D-pad center fits the camera to the known points with zooming enabled.
                if (press && isPlayServicesAvailable())
                    updateMap(true);
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (press && isPlayServicesAvailable() && map != null)
                    map.animateCamera(CameraUpdateFactory.zoomIn());
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (press && isPlayServicesAvailable() && map != null)
                    map.animateCamera(CameraUpdateFactory.zoomOut());
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public
    void onMapReady(GoogleMap map) {

        // Until this runs, map is null and every map method returns early; from here on, the
        // markers and camera follow BusData.
        this.map = map;

        // Enable satellite maps if necessary.
        this.map.setMapType(settings.useSatellite ?
                GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);

        // From here the local name settings hides the AppSettings field; the map-type line above
        // still read the field.
        UiSettings settings = this.map.getUiSettings();

        settings.setZoomControlsEnabled(true);
        settings.setCompassEnabled(false);

        // Set initial zoom level.
        this.map.moveCamera(CameraUpdateFactory.zoomTo(12));

        // Zoom 12 is set first, then updateMap(false) centers the camera with false as its zoom
        // flag.
        updateMarkers();
        updateMap(false);
    }

    /**
     * Removes every previous other-bus marker and, when showOtherBusses is set, adds one inactive
     * marker per bus from BusData.getOtherBusses, each titled with the chosen route name. Needs
     * map to be set; its caller updateMarkers checks that.
     */
    void updateOtherBusMarkers() {

        for (Marker marker : otherBusMarkers) {
            marker.remove();
        }

        otherBusMarkers.clear();

        if (showOtherBusses) {

            for (Bus other : busData.getOtherBusses()) {

                Location location = other.getLocation();

                LatLng position = new LatLng(location.getLatitude(),
                        location.getLongitude());

                MarkerOptions options = new MarkerOptions().
                        position(position).title(busData.getBusRouteName());
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_bus_inactive));

                Marker marker = map.addMarker(options);
                otherBusMarkers.add(marker);
            }
        }
    }

    /**
     * Moves the camera to the known points: the user, the bus and the station, up to three in all.
     * With none known, it falls back to the first stop of the current route, or to a fixed station
     * id when no stops exist. Both zoom and the level 12 are handed to MapUtils.
     */
    private void updateMap(boolean zoom) {

        if (map == null)
            return;

        List<Location> locations = new ArrayList<Location>(3);

        // Add user location.
        Location location = busData.getLocation();

        if (location != null)
            locations.add(location);

        // Add bus location.
        Bus bus;

        if ((bus = busData.getBus()) != null)
            locations.add(bus.getLocation());

        // Add station location.
        Station station;

        if ((station = busData.getStation()) != null)
            locations.add(station.getLocation());

        if (locations.size() == 0) {

            Stops stops = busData.getStops();

            // Center on current route or a default station.
            if (stops != null)
                station = BusStaticData.getStation(stops.stops.get(0).id);
            else
                station = BusStaticData.getStation(90000295);

            MapUtils.zoomToLocation(map, station.getLocation(), zoom, 12);

        } else {
            MapUtils.zoomToLocations(map, resources, locations, zoom, 12);
        }
    }

    /**
     * Applies the satellite setting to the map when one exists, then refreshes the options menu.
     */
    private void updateMapType() {

        if (settings.useSatellite) {
            if (map != null)
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            if (map != null)
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        refreshOptionsMenu();
    }

    /**
     * Copies the chosen route id and direction into AppSettings and saves them to the default
     * preferences; onPause calls this after polling has stopped.
     */
    private void saveSettings() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext());

        settings.routeId = busData.getId();
        settings.locationId = busData.getDirection();

        settings.save(prefs);
    }

    /**
     * Shows the help layout in a cancelable dialog; the distance example is formatted with one
     * decimal and the default locale's separator, so 2.5 may appear as 2,5 km.
     */
    private void showHelp() {

        View help = getLayoutInflater().inflate(R.layout.help,
                findViewById(R.id.helpLayout));

        TextView helpDistance = help.findViewById(R.id.help_distance_text);
        helpDistance.setText(new DecimalFormat("0.0 km").format(2.5));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(help).setCancelable(true).setTitle(R.string.help).
                setIcon(R.drawable.ic_menu_help).setPositiveButton(
                getResources().getString(R.string.close),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * Without permission, this returns after asking for it, once per screen, so the resume after the
     * prompt does not ask again; onRequestPermissionsResult calls it again once permission is granted. Network updates come every 60000 and GPS every 120000,
     * both with a 10 m minimum distance. The providers are requested separately, so a missing one
     * does not stop the other.
     */
    private void startLocationUpdates() {

        if (! checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, locationAsked ? 0 : REQUEST_LOCATION)) {
            locationAsked = true;
            return;
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    60000, 10, this);

        } catch (IllegalArgumentException e) {
            // No network provider found.
        } catch (SecurityException e) {
            // A SecurityException is logged and ignored; the user position then stays at the last
            // known or stored location.
            Log.e(TAG, "", e);
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    120000, 10, this);

        } catch (IllegalArgumentException e) {
            // No GPS provider found.
        } catch (SecurityException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Unregisters this listener from every provider; onPause calls it so no location callbacks
     * arrive while the activity is paused.
     */
    private void stopLocationUpdates() {

        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Vibrates once for 800 ms when a vibrator service exists; used for bus notifications and from
     * the debug menu.
     */
    @SuppressWarnings("deprecation")
    private void vibrate() {

        Vibrator vibrator = (Vibrator)getSystemService(
                Context.VIBRATOR_SERVICE);

        if (vibrator != null)
            vibrator.vibrate(800);
    }

    /**
     * Both renderer outcomes are accepted without any action.
     */
    @Override
    public
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                break;
            case LEGACY:
                break;
        }
    }

    /**
     * Loads settings, builds the views and adapters, requests the map asynchronously and prepares
     * BusData before the first draw. BusData is a singleton, so its init runs only while it
     * reports itself uninitialized, and a recreated activity reuses its state. An unknown host
     * becomes a network error, other IOExceptions a connection error, and anything else a protocol
     * error.
     */
    @Override
    public
    void onCreate(Bundle state) {
        super.onCreate(state);

        resources = getResources();

        initSettings(getApplicationContext());

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        prefs.registerOnSharedPreferenceChangeListener(this);
        settings = AppSettings.getInstance();

        settings.load(prefs);

        setContentView(R.layout.main);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setIcon(R.drawable.ic_bus_icon);
        }

        // A message passed by the starting intent stays shown until a successful poll or a new bus
        // choice clears it.
        errorMessage = getIntent().getStringExtra("message");

        // Static data is loaded from assets before any BusStaticData lookup below or in later
        // updates.
        BusStaticData.init(getAssets());
        busData = BusData.getInstance();

        timeView = findViewById(R.id.time);
        clockView = findViewById(R.id.clock);
        distanceView = findViewById(R.id.distance);
        messageView = findViewById(R.id.message);
        directionView = findViewById(R.id.direction);

        timeView.setText("");
        distanceView.setText("");

        busSpinner = findViewById(R.id.selectBus);

        ArrayList<String> ids = new ArrayList<String>();
        busAdapter = new ArrayAdapter<String>(this, R.layout.spinner, ids);

        busAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        busSpinner.setAdapter(busAdapter);
        busSpinner.setOnItemSelectedListener(this);

        directionSpinner = findViewById(R.id.selectDirection);
        // The direction adapter starts empty; updateViews fills it.
        directionAdapter = new ArrayAdapter<RouteName>(this, R.layout.spinner);

        directionAdapter.setDropDownViewResource(R.layout.spinner);

        directionSpinner.setAdapter(directionAdapter);
        directionSpinner.setOnItemSelectedListener(this);

        stationSpinner = findViewById(R.id.selectStation);

        stationAdapter = new ArrayAdapter<Station>(this, android.R.layout.simple_spinner_item);
        stationAdapter.setDropDownViewResource(R.layout.spinner_stations);
        stationSpinner.setAdapter(stationAdapter);

        // onMapReady is called later on the main thread; until then, map stays null.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        try {
            if (! busData.isInitalized()) {
                busData.init(settings);
            }
        } catch (UnknownHostException e) {
            errorMessage = resources.getString(R.string.error_network);
        } catch (IOException e) {
            errorMessage = resources.getString(R.string.error_connection);
        } catch (Exception e) {
            // Various errors can occur during initialization; JSON and the rest are protocol errors.
            errorMessage = resources.getString(R.string.error_protocol);
        }

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Use known location to speed up first contact.
        Location location = MapUtils.getLastLocation(locationManager);
        // Falls back to the location stored in AppSettings by onLocationChanged.
        if (location == null)
            location = settings.getLocation();

        busData.setLocation(location);
        // The bus adapter is filled here because startPolling in onResume starts only when the
        // adapter holds ids.
        populateBusIds();
        updateViews(null);
        // If the map does not exist yet this returns at once, and onMapReady repeats the camera
        // setup later.
        updateMap(false);
    }

    @Override
    public
    boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuUtils.setupMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removes all markers, drops the map reference and unregisters the preference listener that
     * onCreate registered.
     */
    @Override
    public
    void onDestroy() {
        super.onDestroy();

        if (userMarker != null) {
            userMarker.remove();
            userMarker = null;
        }

        if (busMarker != null) {
            busMarker.remove();
            busMarker = null;
        }

        if (stationMarker != null) {
            stationMarker.remove();
            stationMarker = null;
        }

        for (Marker marker : otherBusMarkers) {
            marker.remove();
        }

        otherBusMarkers.clear();

        map = null;

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Handles all three spinners, told apart by view id. Being synchronized with fetchBusState, a
     * selection never changes BusData in the middle of a fetch.
     */
    @Override
    public synchronized
    void onItemSelected(AdapterView<?> spinner, View view, int position, long number) {

        switch (spinner.getId()) {

            case R.id.selectBus:

                // A new bus choice discards any earlier error until the next poll reports again.
                errorMessage = null;

                String item = (String) spinner.getItemAtPosition(position);

                // The direction list is cleared so that updateViews refills it for the new bus;
                // its listener is detached during the refill and reattached afterwards.
                directionSpinner.setOnItemSelectedListener(null);
                directionAdapter.clear();
                directionSpinner.setEnabled(false);

                busData.setId(item);
                updateViews(null);

                directionSpinner.setOnItemSelectedListener(this);

                updateMap(true);
                refreshOptionsMenu();

                break;

            case R.id.selectDirection:

                RouteName routeName = (RouteName) spinner.getItemAtPosition(position);
                // The lid of the chosen route name becomes the BusData direction.
                busData.setDirection(routeName.lid);

                directionSpinner.setOnItemSelectedListener(null);
                updateViews(null);

                directionSpinner.setOnItemSelectedListener(this);

                updateMap(true);
                refreshOptionsMenu();

                break;

            case R.id.selectStation:

                // The chosen station goes into BusData, and its info window is opened once the
                // marker exists.
                Station station = (Station) spinner.getItemAtPosition(position);

                busData.setStation(station);
                updateViews(null);
                updateMap(true);

                if (stationMarker != null)
                    stationMarker.showInfoWindow();

                break;
        }
    }

    @Override
    public
    void onNothingSelected(AdapterView<?> spinner) {
    }

    /**
     * Accepts a fix only when MapUtils judges it better than the current one within 120000, then
     * stores it in BusData and in AppSettings. Only the first fix, arriving when no location was
     * known, redraws at once on the UI thread; later fixes appear with the next poll's redraw.
     */
    @Override
    public
    void onLocationChanged(Location location) {

        Location old = busData.getLocation();

        if (MapUtils.isBetterLocation(location, old, 120000)) {

            busData.setLocation(location);
            settings.setLocation(location);
            
            if (old == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateViews(null);
                        updateMarkers();
                        updateMap(true);
                    }
                });
            }
        }
    }

    @Override
    public
    void onProviderDisabled(String provider) {
    }

    @Override
    public
    void onProviderEnabled(String provider) {

        // Uses the same intervals as startLocationUpdates: 120000 for GPS and 60000 for any other
        // provider, with a 10 m minimum distance.
        int time = provider.equals(LocationManager.GPS_PROVIDER) ? 120000 : 60000;

        try {
            locationManager.requestLocationUpdates(provider, time, 10, this);
        } catch (SecurityException e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public
    void onRequestPermissionsResult(int request, String[] permissions, int[] results) {

        // Only the first result is checked, since a single permission is requested.
        if (request == REQUEST_LOCATION && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    @Override
    public
    void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case R.id.menuHelp:

                showHelp();

                return true;

            case R.id.menuStation:

                // Opens the station picker filled from the current stops; onPrepareOptionsMenu
                // shows this item only when stops exist.
                populateStations();

                return true;

            case R.id.menuSettings:

                startActivity(new Intent(this, BusSettingsActivity.class));

                return true;

            case R.id.menuResetMap:

                updateMap(true);

                return true;

            case R.id.menuTimetable:

                // Consumed without any action.
                return true;

            case R.id.menuDebug:

                // Falls through to the return true after the switch.
                break;

            case R.id.menuDebugRoute:

                // Toggles direction handling in BusData and clears lastStops so updateMarkers
                // redraws the route.
                busData.setDisableDirections(! busData.isDisableDirections());
                lastStops = null;

                updateMarkers();

                return true;

            case R.id.menuDebugVibrate:

                vibrate();

                return true;

            case R.id.menuDebugBusses:

                // Flips the other-bus display, and the marker update adds or removes those markers
                // at once.
                showOtherBusses = ! showOtherBusses;

                updateMarkers();

                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public
    void onPause() {
        // Location updates and the poll thread are stopped first, so the poll thread has ended
        // before the choices are saved.
        super.onPause();

        stopLocationUpdates();
        stopPolling();
        saveSettings();
    }

    @Override
    public
    boolean onPrepareOptionsMenu(Menu menu) {

        // Every debug item is hidden on each menu preparation; refreshOptionsMenu triggers this
        // again after selections and map type changes.
        MenuItem debug = menu.findItem(R.id.menuDebug);
        MenuItem debugDirections = menu.findItem(R.id.menuDebugRoute);
        MenuItem debugBusses = menu.findItem(R.id.menuDebugBusses);
        MenuItem debugVibrate = menu.findItem(R.id.menuDebugVibrate);
        MenuItem station = menu.findItem(R.id.menuStation);

        debug.setVisible(false);
        debugDirections.setVisible(false);
        debugBusses.setVisible(false);
        debugVibrate.setVisible(false);

        // Station info depends on bus data.
        station.setVisible(busData.getStops() != null);

        return true;
    }

    @Override
    public
    void onResume() {
        super.onResume();

        // Polling starts only when bus ids exist and no poll thread is running; location updates
        // ask for permission at most once.
        startPolling();
        startLocationUpdates();
    }

    @Override
    protected
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public
    void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Reload the changed setting.
        settings.loadChanged(prefs, key);

        // Only the changed key is reloaded; Satellite switches the map type, and Language
        // recreates the activity so attachBaseContext applies the new locale.
        if (key.equals("Satellite"))
            updateMapType();
        else if (key.equals("Language"))
            recreate();
    }

    @Override
    public
    void onStart() {
        super.onStart();
    }

    @Override
    public
    void onStop() {
        super.onStop();
    }

    @Override
    public
    void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Recenters the map, then recreates the activity for the new configuration.
        updateMap(true);
        recreate();
    }

    @Override
    public
    void run() {

        // wait starts false, so the first fetch happens immediately; each later pass first waits
        // 15000 through AssetReader.sleep and rechecks polling, so stopPolling during the wait
        // ends the loop without another fetch.
        boolean wait = false;

        // Ping bus backend at intervals.
        while (polling) {

            if (wait) {

                AssetReader.sleep(15000);

                if (! polling)
                    return;
            }

            wait = true;

            try {

                fetchBusState();

                // A successful fetch clears any earlier error.
                errorMessage = null;

            } catch (IOException e) {
                // IOException and JSONException are caught before the generic Exception, so they
                // get their fixed messages.
                errorMessage = resources.getString(R.string.error_connection);
            } catch (JSONException e) {
                errorMessage = resources.getString(R.string.error_protocol);
            } catch (Exception e) {
                // Any other exception shows its own message text, or the protocol message when it
                // has none. Errors that are not exceptions fall through to the generic connection
                // message below.
                errorMessage = e.getMessage() != null ? e.getMessage() :
                        resources.getString(R.string.error_protocol);
            } catch (Throwable e) {
                errorMessage = resources.getString(R.string.error_connection);
            }

            // Every pass, whether it succeeded or failed, posts a redraw to the UI thread through
            // BusActivityThread.
            runOnUiThread(new BusActivityThread(this));
        }
    }

    public
    void startPolling() {

        // With no bus ids nothing polls, and a running thread is not duplicated.
        if (busAdapter.getCount() > 0 && updateThread == null) {

            updateThread = new Thread(this);
            // polling is set before start so the loop condition in run holds from its first check.
            polling = true;

            updateThread.start();
        }
    }

    /**
     * Clears the flag, interrupts the thread and blocks on join until run returns, then forgets
     * the thread so startPolling can create a new one. With no thread running, it only clears the
     * flag.
     */
    public
    void stopPolling() {

        polling = false;

        if (updateThread != null) {

            updateThread.interrupt();

            try {
                updateThread.join();
            } catch (InterruptedException e) {
                // There is nothing we can do.
            }
        }

        updateThread = null;
    }

    /**
     * Updates bus ids if necessary.
     */
    void updateBusSpinner() {

        // current is the id list from the latest BusData state.
        String[] current = busData.getIds();

        // Check if ids need update.
        {
            // A vanished id changes the count.
            boolean update = busAdapter.getCount() != current.length;

            // Copy of the ids shown now, used for the membership test below.
            String[] ids = new String[busAdapter.getCount()];
            for (int n = 0; n < ids.length; n++) {

                ids[n] = busAdapter.getItem(n);
            }

            // Any id from BusData that is not yet shown forces a rebuild; shown [1, 2, 3] against
            // current [1, 2, 4] has equal counts, but 4 is missing, so update becomes true.
            for (String id : current) {

                if (! AssetReader.contains(ids, id)) {
                    update = true;
                    break;
                }
            }

            if (! update)
                return;
        }

        busSpinner.setOnItemSelectedListener(null);

        // The selected id is read before clearing so it can be restored by value; indexOf finds
        // its position in the rebuilt list.
        String id = (String) busSpinner.getSelectedItem();
        busAdapter.clear();

        List<String> ids = Arrays.asList(current);

        // Populate bus ids.
        for (String i : ids)
            busAdapter.add(i);

        int pos = ids.indexOf(id);
        busSpinner.setSelection(pos);

        busSpinner.setOnItemSelectedListener(this);
    }
}
