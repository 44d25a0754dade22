/*
 * Represents a stop location read from XML attributes or from a binary stream, identified by id:
 * equals and compareTo look only at id. LatLng and Location objects are built lazily from lat and
 * lon and then cached.
 */
package is.seldavel.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.simpleframework.xml.Attribute;

@SuppressWarnings("unused")
public final class Station implements Comparable<Station> {
	@Attribute(name="nafn")
	public String name;
	
	@Attribute
	public int id;
	
	@Attribute
	public double lon;
	
	@Attribute
	public double lat;
	
	@Attribute
	public String sv;
	
	private LatLng latlng;

	private Location location;
	
	@SuppressWarnings("unused")
	public Station()
	{
		
	}
	
	public Station(String name, Location loc)
	{
		this.name=name;
		this.location=loc;
		this.lat=loc.getLatitude();
		this.lon=loc.getLongitude();
	}

	@SuppressWarnings("WeakerAccess")
    public Station(int id, String name, double lat, double lon)
	{
		this.lat=lat;
		this.lon=lon;
		this.id=id;
		this.name=name;
	}

    @Override
	public boolean equals(Object obj) {
		// An Integer argument matches a Station with that id, so station.equals(7) is true when id
		// is 7.
		if(obj instanceof Station) {
			Station that=(Station) obj;
			return this.id==that.id;
		} else if(obj instanceof Integer) {
			return ((Integer) obj==this.id);
		}
		return false;
	}
	
	public Station(int id) {
		this.id=id;
	}
	
	public Station(LatLng latlng) {
		this.lat=latlng.latitude;
		this.lon=latlng.longitude;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public String toStringEx() {
		return "{id="+id+",lon="+lon+",lat="+lat+",name="+name+"}";
	}

	public LatLng getLatLng() {
		// Cached on the first call, so later changes to lat or lon are not reflected.
		if(latlng==null)
			latlng=new LatLng(lat, lon);
		return latlng;
	}

	public double getLatitude() {
		return lat;
	}

	public Location getLocation() {
		if(location==null) {
            location=new Location("");
            location.setLatitude(lat);
            location.setLongitude(lon);
		}
		return location;
	}

	public double getLongitude() {
		return this.lon;
	}

	@Override
	public int compareTo(Station that) {
		return Integer.valueOf(this.id).compareTo(that.id);
	}

	/**
	 * True for a non-null, non-empty name. The LatLng constructor leaves name null, so such
	 * stations report false.
	 */
	public boolean isStop() {
		return name!=null && name.length()>0;
	}

    /**
     * The field order id, lon, lat, name must match writeData. readUTF expects the two-byte length
     * prefix that writeUTF writes.
     */
    public void readData(DataInputStream dis) throws IOException {
        this.id=dis.readInt();
        this.lon=dis.readDouble();
        this.lat=dis.readDouble();
        this.name=dis.readUTF();
    }

	public void writeData(DataOutputStream dos) throws IOException {
		dos.writeInt(id);
		dos.writeDouble(lon);
		dos.writeDouble(lat);
		// writeUTF needs a non-null name. sv and the cached objects are not stored.
		dos.writeUTF(name);

	}
}
