/*
 * A run of stops sharing one lid, with queries that locate a position or a time relative to a
 * current time of day in minutes. All time distances come from BusUtil.getTimeDistance. The binary
 * form is a lid byte, a short count and the stops, and both the reader and the writer refuse fewer
 * than two stops.
 */
package is.seldavel.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import util.AssetReader;

public class Stops {
    public short lid;

    public ArrayList<Stop> stops=new ArrayList<>(32);

    /**
     * Finds the pair where stop i has stopIdPrev and stop i+1 has stopIdNext, picks the pair whose
     * second stop's time is nearest timeCurrent, and returns i, or -1 if there is none. Example:
     * ids 5,7,9 with prev 7 and next 9 give 1. The extra pass past the end uses id 0 with the last
     * stop's time, so prev 9 and next 0 give 2. Needs at least one stop.
     */
    public int getIndex(short timeCurrent, int stopIdPrev, int stopIdNext) {
        int stopIndex=-1;
        int stopTimeDiffMin=Integer.MAX_VALUE;
        boolean prevStop=false;
        for(int i=0; i<=stops.size(); i++) {
            int id;
            Stop stop;
            if(i<stops.size()) {
                stop=stops.get(i);
                id=stop.id;
            } else {
                // Run one past the end to check distance from previous stop before end of route
                stop=stops.get(stops.size()-1);
                id=0;
            }
            short stopTime = stop.getTime();
            short timeDiff = BusUtil.getTimeDistance(timeCurrent, stopTime);
            // If previous stop matched
            if(prevStop && id==stopIdNext && timeDiff < stopTimeDiffMin) {
                // If 'this' stop is closer to current time
                stopIndex=i-1;
                stopTimeDiffMin=timeDiff;
            }
            prevStop=(id==stopIdPrev);
        }
        return stopIndex;
    }

    public short getShortestTimeDistance(short currentTime) {
        Stop stopFirst = this.stops.get(0);
        Stop stopLast = this.stops.get(this.stops.size() - 1);
        // Takes the smaller time distance from the first or last stop to currentTime, so the list
        // must be non-empty.
        return (short) Math.min(BusUtil.getTimeDistance(stopFirst.getTime(), currentTime),
                BusUtil.getTimeDistance(stopLast.getTime(), currentTime));
    }

    /**
     * Time of the given stop closest to currentTime, or -1 if the stop is not on this route.
     */
    public int getTime(short currentTime, int stopID) {
        short depTime = -1;
        int minDiff = Integer.MAX_VALUE;
        for(int iStop =0; iStop<stops.size(); iStop++) {
            Stop stop=stops.get(iStop);
            short timeDiff = BusUtil.getTimeDistance(currentTime, stop.getTime());
            // Because the comparison is strict, ties keep the first matching stop.
            if(stop.id == stopID && timeDiff < minDiff) {
                depTime = stop.getTime();
                minDiff = timeDiff;
            }
        }
        if(depTime == -1) {
            return -1;
        }
        return depTime;
    }

    public boolean isTimeMatch(short timeKey) {
        Stop stopFirst = this.stops.get(0);
        Stop stopLast = this.stops.get(this.stops.size() - 1);
        // The range is inclusive: with a first stop at 465 and a last stop at 520, times 500 and
        // 520 match but 521 does not.
        boolean bTimeMatch =
                timeKey >= stopFirst.getTime() &&
                        timeKey <= stopLast.getTime();
        return bTimeMatch;
    }

    public void readData(DataInputStream dis) throws IOException {
        // The lid is stored as one byte and read back sign-extended, so only values from -128 to
        // 127 round-trip.
        this.lid=dis.readByte();
        short size=dis.readShort();
        if(size<2) {
            throw new IOException("No stops on: "+this.lid+" ("+size+")");
        }
        this.stops=new ArrayList<>(size);
        for(int i=0; i<size; i++) {
            Stop stop = new Stop();
            stop.readData(dis);
            stops.add(stop);
        }
    }

    @Override
    public String toString() {
        return "lid="+lid+","+ AssetReader.listToString(this.stops);
    }

    public void writeData(DataOutputStream dos) throws IOException {
        dos.writeByte(this.lid);
        if(this.stops.size()>Short.MAX_VALUE) {
            throw new IOException("Too many stops on: "+this.lid+" ("+this.stops.size()+")");
        }
        if(this.stops.size()<2) {
            throw new IOException("No stops on: "+this.lid+" ("+this.stops.size()+"): "+AssetReader.listToString(this.stops));
        }
        dos.writeShort(this.stops.size());
        for(Stop stop: this.stops) {
            stop.writeData(dos);
        }
    }
}
