/*
 * One timetable stop with its scheduled time. The XML form carries an "HH:mm" string, and the
 * binary form carries only the id and minutes since midnight. Each time form is derived from the
 * other on demand.
 */
package is.seldavel.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.simpleframework.xml.Attribute;

public final class Stop {

	@Attribute
	public byte seq;
	
	@Attribute
	public short stnum;
	
	@Attribute
	public int trip;
	
	@Attribute(name="stod")
	public int id;
	
	@Attribute(name="timi")
	private String stime; // HH:mm

	/** time in minutes = hours * 60 + min */
	private short time=-1;

	@Attribute
	public short lid;
	
	public final short getTime() {
		if(time==-1) {
			// Parses "HH:mm" as two-digit hours and minutes, so "07:45" gives 7*60+45 = 465. A
			// value of -1 means the time is not yet computed.
			time=(short)(Byte.parseByte(stime.substring(0,2))*60+Byte.parseByte(stime.substring(3)));
		}
		return time;
	}
	
	public final String getTimeDisplay() {
		if(stime==null) {
			// Used after readData, where only the minutes are known: 465 becomes "07:45" and is
			// cached in stime.
			int h, m;
			h=time/60;
			m=time%60;
			StringBuilder time=new StringBuilder(5);
			if(h<10)
				time.append('0');
			time.append(h).
				 append(':');
			if(m<10)
				time.append('0');
			time.append(m);
			stime=time.toString();
		}
		return stime;
	}
	
	public final short getTimeDistance(short current) {
		return BusUtil.getTimeDistance(current,getTime());
	}
	
	@Override
	public final String toString() {
		return "id="+id+",time="+getTimeDisplay();
	}

    public void readData(DataInputStream dis) throws IOException {
		this.id=dis.readInt();
		this.time=dis.readShort();
    }

    public void writeData(DataOutputStream dos) throws IOException {
		dos.writeInt(id);
		dos.writeShort(getTime());
    }

}
