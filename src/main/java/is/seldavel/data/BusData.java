package is.seldavel.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.json.JSONException;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import app.prefs.AppSettings;

/**
 * Single shared state for the selected route (id) and direction (lid); current_time,
 * current_distance and current_clocktime use -1 for "unknown".
 */
public final class BusData {
	private static final String TAG = "BusData"; //$NON-NLS-1$
	private static final boolean DEBUG = false;
	private static final int MEDIUM_SPEED = 23; // km/hour
	private static final int NOTIFY_TIME = 2*60; // seconds
	private static BusData instance;
	private String[] ids;
	private String id = ""; // current id //$NON-NLS-1$
	private RouteName[] routenames;
	private Stops stops;
	private int lid; // Location id
	private Station station; // closest station in relation to location
	private int current_time; // Estimated time to current location
	private int current_clocktime; // Estimated clock time of arrival (by the current bus)
	private int current_distance; // Estimated distance to current location
	private Location current_location;
	private Bus bus; // current bus
	private boolean missed_bus; // current station has been passed
	private boolean no_bus; // no bus found by criterias
	private boolean user_station; // station is set by user
	private boolean initalized; // Data has been initialized
	private List<Bus> other_busses; // Other busses on the route at current time
	private BusState busstate;
	// **************************************************************
	// Notification stuff
	private boolean notified; // have notified user
	private boolean should_notify;
	private int last_time; // last time read
	// **************************************************************
	// Options
	private boolean disable_directions; // disable directions
	// **************************************************************
	private final List<Station> stations = new ArrayList <Station> (1024);
	
	private BusData() { }
	
	// Calculates station distances
	private static int calcBusDistance (Location location, Stops stops, int ct_start, int cs_start, List <Station> stations) {
		int bd_start_index = getIndex (stops, ct_start, stations);
		int bd_end_index = getIndex (stops, ct_start + 1, stations);
		int cs_start_index = getIndex (stops, cs_start, stations);
		int index = getClosestIndex (location, stations, bd_start_index, bd_end_index);
		float distance = distance (stations, index, cs_start_index);
		distance += location.distanceTo (stations.get(index).getLocation ());
		return Math.round (distance);
	}
	
	// Calculates distance to current location
	private void calcDistance () {
		Calendar calendar = Calendar.getInstance ();
		// Minutes since midnight, e.g. 14:35 gives 875; the largest value, 1439, fits a short.
		short clock_time = (short) ((calendar.get (Calendar.HOUR_OF_DAY) * 60) + calendar.get (Calendar.MINUTE));
		int time = -1;
		int clock_time_bus_arival = -1;
		int distance = -1; // distance of the closest bus, -1 if none
		int shortest_distance = Integer.MAX_VALUE;
		Bus bus = null;
		for (Bus b : busstate.bus) {
			if (!b.route.equals (id)) { // Not selected route
				continue;
			}
			// Nearest bus on the route by straight line; on a tie the first one is kept.
			int d = Math.round (b.getLocation ().distanceTo (current_location));
			if (d < shortest_distance) {
				shortest_distance = d;
				distance = d;
				bus = b;
			}
		}
		if (distance > -1) {
			time = Math.round (calculateTime (distance));
			// This can pass 1439 near midnight; getClockTime subtracts 24 hours once.
			clock_time_bus_arival = clock_time + (time / 60); // minutes 
		}
		current_time = time;
		current_distance = distance;
		current_clocktime = clock_time_bus_arival;
		// Without stops there is no station or missed-bus state, and other busses are left empty.
		missed_bus = false;
		this.bus = bus;
		no_bus = bus == null;
		other_busses.clear ();
		station = null;
	}
	
	// Calculates distance to current station
	private void calcStops () {
		Calendar calendar = Calendar.getInstance ();
		short clock_time = (short) ((calendar.get (Calendar.HOUR_OF_DAY) * 60) + calendar.get (Calendar.MINUTE));
		// Return values
		Station cs = null; // Closest station
		int index = -1;
		int ct = -1; // Estimated time of arrival in seconds
		int cs_distance = -1; // Closest station distance
		Bus bus = null;
		BusInfo bi = null;

		// A user station is kept only while it is on the current stops list; otherwise
		// user_station is cleared so later refreshes fall back to the closest station.
		if (user_station) {
			cs = station;
			index = getIndex (stops, cs);
			if (index == -1) { // station not found
				user_station = false;
				cs = null;
			}
		}
		if (cs == null) {
			Object ret_val[] = findClosestStation (clock_time, stops.stops, current_location);
			cs = (Station) ret_val[0];
			index = (Integer) ret_val[1];
		}
		// Get a list of busses that should be near current station
		// Get all busses in given direction
		int[] route = BusStaticData.rn.getRouteLid(id);
		// Get busses that should come on current stop at this time (or later)
		List <BusInfo> bi_list = getBusInfo (id, lid, route, clock_time, stops, index, busstate.bus);
		// Preference is the closest upcoming bus, then the closest passed one. If every entry has
		// index -1, both searches return null, because MAX_VALUE is never below MAX_VALUE, so the
		// first entry is used.
		if (!bi_list.isEmpty ()) {
			bi = getClosestBusBehind (bi_list);
			if (bi == null) {
				bi = getClosestBusPassed (bi_list);
			}
			if (bi == null) { // Just take the first bus, since the list is not empty.
				bi = bi_list.get (0);
			}
			
			if (bi != null) {
				if (bi.index == -1) { // Bus position not found on the route, use direct distance
					cs_distance = Math.round (cs.getLocation ().distanceTo (bi.bus.getLocation ()));
				} else {	
					// A passed bus leaves cs_distance at -1; its time comes from the timetable
					// below.
					if (!bi.passed) { // Upcomming bus (not passed)
						// Not passed and index >= index means the bus sits at this stop's index,
						// so the straight line is used.
						if (bi.index >= index) {
							cs_distance = Math.round (cs.getLocation ().distanceTo (bi.bus.getLocation ()));
						} else {
							cs_distance = calcBusDistance (bi.bus.getLocation (), stops, bi.index, index, stations);
						}
					}
				}
			}
		} 
		if (cs_distance > -1) {
			ct = Math.round (calculateTime (cs_distance));
		}
		// For a passed bus the ETA is the next scheduled arrival, in whole minutes × 60. It is -1
		// when there is none or it lies before now.
		missed_bus = bi != null && bi.passed;
		if (missed_bus) {
			if (cs != null) {
				short bus_time = BusStaticData.getNextArrivalTime (lid, clock_time, cs.id);
				if (bus_time > -1) {
					ct = (bus_time - clock_time) * 60; // seconds
					if (ct < 0) {
						ct = -1;
					}
				} else {
					ct = -1;
				}
			} else {
				ct = -1;
			}
		}
		current_time = ct;
		current_distance = cs_distance;
		current_clocktime = ct > -1 ? clock_time + (ct / 60) : -1;
		// The local bus is always null here, so with no BusInfo the current bus becomes null.
		this.bus = bi != null ? bi.bus : bus;
		station = cs;
		no_bus = bi == null;
		// Every candidate except the chosen one, compared by identity.
		other_busses = getOtherBusses (bi_list, bi);
	}
	
	// Calculate the estimated time of arrival (ETA) in seconds given the distance in meters
	private static float calculateTime (int distance) {
		// Seconds = metres × 3.6 / km/h, done in int so the fraction is dropped: 1000 m gives
		// 36000 / 230 = 156 s.
		float seconds = distance * 36 / (MEDIUM_SPEED * 10); // km/hour
		return seconds; 
	}
	
	// Gives the total distance between two stations [i..j]
	private static float distance (List <Station> stations, int i, int j) {
		int tmp;
		if (i > j) {
			tmp = i;
			i = j;
			j = tmp;
		}
		float distance = 0;
		Location l1 = stations.get(i++).getLocation ();
		for (;i <= j; i++) {
			Location l2 = stations.get(i).getLocation ();
			distance += l1.distanceTo(l2);
			l1 = l2;
		}
		return distance;
	}

	// Find the closest station given location and arrival time
	private static Object[] findClosestStation (short clock_time, ArrayList <Stop> stops, Location current_location) {
		int distance = Integer.MAX_VALUE;
		int tdistance = Integer.MAX_VALUE;		
		Station cs = null;
		Integer index = null;
		for (int i = 0; i < stops.size (); i++) {
			Stop s = stops.get (i);
			Station station = BusStaticData.getStation (s.id);
			int timedistance = s.getTimeDistance (clock_time);
			int d = Math.round (current_location.distanceTo (station.getLocation ()));
			if (d < distance || d == distance && timedistance < tdistance) {
				distance = d; // min
				tdistance = timedistance;
				cs = station;
				index = i; 
			}
		}
		return new Object[] { cs, index };
	}

	// Find stops hit by passing busses near the given stop
	private static List <BusInfo> getBusInfo (String route, int lid, int route_lids[], short clock_time, Stops stops, int index, List <Bus> busses) {
		List <BusInfo> bi_list = new ArrayList <BusInfo> (8);
		for (Bus b : busses) {
			if (!route.equals (b.route)) {
				continue; 
			}
			if (!b.isValid ()) {
				continue;
			}
			Stops s = BusStaticData.getStops (route_lids, b.getStop (), b.getNext ());
			if (s == null || s.lid != lid) { // no stops or different direction
				continue;
			}
			boolean passed = false;
			int index_distance;
			int bi_index = stops.getIndex (clock_time, b.getStop (), b.getNext ());
			if (bi_index == -1) {
				index_distance = Integer.MAX_VALUE; // Error condition ...
			} else {
				index_distance = Math.abs (bi_index - index);
				if (bi_index > index) {
					passed = true;
				}
			}
			BusInfo bi = new BusInfo (b, bi_index, index_distance, passed);
			bi_list.add (bi);
		}
		return bi_list;
	}
	
	// Generates the clock time (static)
	private static String getClockTime (int clock_time) {
		int hours = clock_time / 60;
		if (hours > 23) {
			hours -= 24; 
		}
		int minutes = clock_time % 60;
		StringBuilder sb = new StringBuilder (5);
		if (hours < 10) {
			sb.append ('0');
		}
		sb.append (hours);
		sb.append (':');
		if (minutes < 10) {
			sb.append ('0');
		}
		sb.append(minutes);
		return sb.toString ();
	}
	
	// Get closest bus behind the given station 
	private static BusInfo getClosestBusBehind (List <BusInfo> bi_list) {
		BusInfo bi = null;
		int idx_dist = Integer.MAX_VALUE;
		for (BusInfo x : bi_list) {
			if (x.passed) { // skip passed busses
				continue; 
			}
			if (x.index_distance < idx_dist) {
				bi = x;
				idx_dist = x.index_distance;
			}
		}
		return bi;
	}

	// Get closest bus that has passed the given station
	private static BusInfo getClosestBusPassed (List <BusInfo> bi_list) {
		BusInfo bi = null;
		int idx_dist = Integer.MAX_VALUE;
		for (BusInfo x : bi_list) {
			if (!x.passed) { // skip upcomming busses
				continue; 
			}
			if (x.index_distance < idx_dist) {
				bi = x;
				idx_dist = x.index_distance;
			}
		}
		return bi;
	}
	
	/**
	 * Uses <= so the later index wins ties; returns -1 only when bd_start_index > bd_end_index.
	 */
	private static int getClosestIndex (Location location, List <Station> stations, int bd_start_index, int bd_end_index) {
		int idx = -1;
		int dist = Integer.MAX_VALUE;
		for (int i = bd_start_index; i <= bd_end_index; i++) {
			int d = Math.round (location.distanceTo (stations.get(i).getLocation()));
			if (d <= dist) {
				idx = i;
				dist = d;
			}
		}
		return idx;
	}
	
	// Gives the correct index based on stop index
	// If stops = [0,1,3,5], then call this method to get the offset in any array based on stops 
	private static int getIndex (Stops stops, int stop_index, List <Station> stations) {
		int count = 0;
		for (int i = 0; i < stops.stops.size (); i++) {
			while (stations.get (count).id == 0) { // next valid station
				count++;
			}
			if (stop_index == i) {
				return count;
			}
			count++;
		}
		return -1;
	}
	
	// *****************************************************
	// Static methods
	
	public static BusData getInstance () {
		if (instance == null) {
			instance = new BusData ();
		}
		return instance;
	}
	
	private boolean hasId (String id) {
		for (String s : ids) {
			if (s.equals (id)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Needs a route id and a location. With stops the estimate is per station, otherwise it uses
	 * the nearest bus.
	 */
	private void refresh () {
		if (!id.equals ("") && current_location != null) { //$NON-NLS-1$
			if (stops != null) {
				calcStops ();
			} else {
				calcDistance ();
			}
		}
	}
	
	/**
	 * Rebuilds stations in stop order, inserting direction points between each pair of stations
	 * unless disabled. Positions in stations therefore differ from stop indexes.
	 */
	private void refreshStations () {
		stops = BusStaticData.getStops (lid);
		stations.clear ();
		if (stops != null) {
			Iterator <Stop> i = stops.stops.iterator ();
			if (i.hasNext()) {
				Station s1 = BusStaticData.getStation (i.next().id);
				stations.add (s1);
				while (i.hasNext ()) {
					Station s2 = BusStaticData.getStation (i.next().id);
					if (!disable_directions) {
						Directions directions = BusStaticData.dd.get (s1.id, s2.id);
						if (directions != null && !directions.list.isEmpty ()) {
							// insert the direction points between the two stations
							for (LatLng p : directions.list) {
								Station point = new Station(p);
								stations.add(point);
							}
						}
					}
					stations.add(s2);
					s1 = s2;
				}
			}
		}
	}
	
	public Bus getBus () {
		return bus;
	}
	
	public String getBusRouteName () {
		String text = "";
		if (!id.equals("")) {
			text = id + ": ";
			if (lid > 0) {
				RouteName name = BusStaticData.rn.getRouteName(lid);
				text = id + ": " + name;
			}
		}
		return text;
	}
	
	public String getClockTimeDisplay (){
		if (current_clocktime == -1) {
			return ""; //$NON-NLS-1$
		}
		return getClockTime (current_clocktime);
	}
	
	public int getDirection () {
		return lid;
	}
	
	// Formatting values when needed
	public String getDistanceDisplay (){
		if (current_distance > -1) {
			StringBuilder builder = new StringBuilder (16);
			// e.g. 850 gives "850 m" and 1234 gives "1.2 km".
			if (current_distance < 1000) {
				builder.append (current_distance).append (" m"); //$NON-NLS-1$
			} else {
				double km = (double)current_distance / 1000;
				builder.append (new DecimalFormat("0.0").format(km)).append (" km"); //$NON-NLS-1$
			}
			return builder.toString ();
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	
	public String getId () {
		return id;
	}
	
	public String[] getIds () {
		return ids;
	}
	
	public Location getLocation () {
		return current_location;
	}
	
	public List <Bus> getOtherBusses () {
		return other_busses;
	}
	
	public RouteName[] getRouteNames () {
		return routenames;
	}
	
	public Station getStation () {
		return station;
	}
	
	public List <Station> getStations () {
		return stations;
	}
	
	public Stops getStops () {
		return stops;
	}
	
	public int getTime (){
		return current_time;
	}
	
	/**
	 * e.g. 3725 gives "1:02:05" and 125 gives "02:05".
	 */
	public String getTimeDisplay (){
		if (current_time > -1) {
			int s = current_time % 60;
			int m = current_time / 60 % 60;
			int h = current_time / (60 * 60);
			StringBuilder builder = new StringBuilder (8);
			if (h > 0) {
				builder.append (h).append (':');
			}
			if (m < 10) {
				builder.append('0');
			}
			builder.append(m).append (':');
			if (s < 10) {
				builder.append('0');
			}
			builder.append(s);
			return builder.toString ();
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Resets all state, then picks the saved route if it is present now, else the first id. The
	 * saved direction is kept only if it belongs to that route, else the first direction is used;
	 * lid stays 0 if the route has no names.
	 */
	public void init (AppSettings settings) throws IOException,
			ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException, ParseException,
			ParserConfigurationException, XMLStreamException,
			ConvertException, PersistenceException, NodeException,
			SAXException, XmlPullParserException, JSONException, Exception {
		ids = new String[0];
		id = ""; //$NON-NLS-1$
		routenames = new RouteName[0];
		stops = null;
		station = null;
		current_time = -1;
		current_distance = -1;
		current_clocktime = -1;
		current_location = null;
		bus = null;
		missed_bus = false;
		no_bus = false;
		initalized = true;
		notified = false; // notify user if the time from current location is below some value
		should_notify = false;
		other_busses = new ArrayList <Bus> ();
		if (settings.stationId > 0) {
			station = BusStaticData.getStation (settings.stationId);
			if (station != null) {
				user_station = true;
			}
		}
		this.busstate = StraetoAPI.getBusState ();
		ids = busstate.getIds ();
		if (!settings.routeId.equals ("")) {
			if (hasId (settings.routeId)) {
				id = settings.routeId;
			}
		}
		if (id.equals ("") && ids.length > 0) {
			id = ids[0];
		}
		if (!id.equals ("")) {
			routenames = BusStaticData.rn.getRouteName (id);
			lid = settings.locationId;
			if (lid > 0) {
				RouteName name = BusStaticData.rn.getRouteName(lid);
				if (name == null || !name.num.equals(id)) { // Invalid lid
					lid = 0;
				}
			}
			if (lid == 0 && routenames.length > 0) {
				lid = routenames[0].lid;
			}
			refreshStations ();
			refresh ();
		}
	}
	
	public boolean isDisableDirections () {
		return disable_directions;
	}
	
	public boolean isInitalized () {
		return initalized;
	}
	
	public boolean missedBus () {
		return missed_bus;
	}
	
	public boolean noBus () {
		return no_bus;
	}
	
	/**
	 * Notifies once when the time crosses from at least NOTIFY_TIME to at most NOTIFY_TIME between
	 * two updates; an unknown time (-1) never fires. This is re-armed after the time rises above it
	 * again. last_time is 0 after a reset, so the first update never fires, and a missed bus
	 * suppresses it.
	 */
	public void setBusState (BusState state) {
		busstate = state;
		ids = busstate.getIds ();
		refresh ();
		if (!notified && last_time >= NOTIFY_TIME && current_time > -1 && current_time <= NOTIFY_TIME) {
			should_notify = true;
		}
		last_time = current_time;
		if (notified && last_time > NOTIFY_TIME) {
			notified = false; // reset
		}
		if (missed_bus) {
			notified = true;
			should_notify = false;
		}
	}
	
	/**
	 * Only a real change resets the user station and the notification state.
	 */
	public void setDirection (int lid) {
		if (this.lid != lid) {
			this.lid = lid;
			user_station = false;
			notified = false;
			should_notify = false;
			last_time = 0;
			refreshStations ();
			refresh ();
		}
	}
	
	public void setDisableDirections (boolean disable_directions) {
		this.disable_directions = disable_directions;
		refreshStations ();
	}
	/**
	 * Uses the route's first direction; lid stays 0 if the route has no names. Only a real change
	 * resets, so the spinner's first selection keeps the restored direction.
	 */
	public void setId (String id) {
		if (this.id.equals (id)) {
			return;
		}
		this.id = id;
		lid = 0;
		stops = null;
		user_station = false;
		notified = false;
		should_notify = false;
		last_time = 0;
		routenames = BusStaticData.rn.getRouteName (id);
		if (routenames.length > 0) {
			lid = routenames[0].lid;
		}
		refreshStations ();
		refresh ();
	}
	public void setLocation (Location location) {
		// Only the first location triggers a refresh; later ones wait for the next setBusState.
		boolean refresh_needed = current_location == null;
		current_location = location;
		if (refresh_needed) {
			refresh ();
		}
	}
	
	public void setStation (Station station) {
		this.station = station;
		user_station = true;
		notified = false;
		should_notify = false;
		last_time = 0;
		refresh ();
	}


	
	/**
	 * A pending notification is reported once and then marked as sent.
	 */
	public boolean shouldNotify () {
		boolean val = should_notify;
		if (should_notify) {
			notified = true;
		}
		should_notify = false;
		return val;
	}

	private static List <Bus> getOtherBusses (List <BusInfo> bi_list, BusInfo bus_info) {
		List <Bus> in_service_busses = new ArrayList <Bus> (bi_list.size ());
		for (BusInfo bi : bi_list) {
			if (bus_info != bi) {
				in_service_busses.add (bi.bus);
			}
		}
		return in_service_busses;
	}

	// Gives the correct index based on Station
	private static int getIndex (Stops stops, Station station) {
		if (station != null) {
			for (int i = 0; i < stops.stops.size(); i++) {
				if (stops.stops.get(i).id == station.id) { // station found
					return i;
				}
			}
		}
		return -1;
	}
}
