/*
 * Represents one bus position record whose attributes the Simple XML framework fills from a
 * BusState document. Accessors turn the raw fields into the forms BusData needs: an Android
 * Location, 0 for an absent stop or next attribute, and a validity flag.
 */
package is.seldavel.data;

import android.location.Location;

import java.util.Date;

import org.simpleframework.xml.Attribute;

public final class Bus {
	@Attribute public String route;
	@Attribute public Date time;
	@Attribute public double lat;
	@Attribute public double lon;
	@Attribute private double head; // TODO: Not used at this point ...
	@Attribute private int fix;  
	@Attribute public int code; 
	@Attribute (required = false) private Integer stop; // null if missing
	@Attribute (required = false) private Integer next; // null if missing
	private Location location;
	
	/**
	 * The Location is built from lat and lon on the first call and then cached, so later changes
	 * to lat or lon are not reflected.
	 */
	public Location getLocation() { // lazy initialization
		if (location == null) {
			location = new Location(""); //$NON-NLS-1$
			location.setLatitude (lat);
			location.setLongitude (lon);
		}
		return location;
	}
	
	public int getNext() {
		return next != null ? next.intValue () : 0;
	}
	
	public int getStop() {
		return stop != null ? stop.intValue () : 0;
	}
	
	/**
	 * Any code other than 4 counts as valid; BusState.getIds and BusData.getBusInfo skip records
	 * that fail this check.
	 */
	public boolean isValid() {
		return code != 4;
	}
	
	@Override
	public String toString () {
		StringBuilder builder = new StringBuilder(50);
		builder.append ('{').append ("route=").append (route); //$NON-NLS-1$
		builder.append (",time=").append (time); //$NON-NLS-1$
		builder.append (",lat=").append (lat); //$NON-NLS-1$
		builder.append (",lon=").append (lon); //$NON-NLS-1$
		builder.append (",code=").append (code); //$NON-NLS-1$
		builder.append (",stop=").append (stop); //$NON-NLS-1$
		builder.append (",next=").append (next).append ('}');
		return builder.toString ();
	}
}
