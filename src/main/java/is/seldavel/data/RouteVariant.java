/*
 * Holds all trips (Stops) of one schedule variant and answers time queries over them. Times are
 * minutes since midnight, and BusUtil moves times before 04:00 up by 1440 so that late trips count
 * after the evening. getNextArrivalTime finds the nearest upcoming time at a stop. getStops(lids,
 * ...) finds the trip nearest in time that goes from one stop directly to another, and
 * getStops(lid) picks a trip for the current clock time. The binary form is a count followed by
 * each trip's own record.
 */
package is.seldavel.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * This is an entire route and all stops.
 *
 */
public final class RouteVariant
{
    /**
     * Each element is one trip tagged with its lid; several trips can share a lid.
     */
    public ArrayList<Stops> stops = new ArrayList<Stops>();

    public RouteVariant()
    {
    }

    public short getNextArrivalTime(int lid, short userTime, int stopId)
    {
        short retval = -1;
        userTime = BusUtil.get24HourTime(userTime); 
        int distance = Integer.MAX_VALUE;
        for (Stops ss : stops)  
        {
            if(ss.lid == lid)
            {
                for (Stop iter : ss.stops)
                {
                    if(iter.id == stopId)
                    {
                        // Example: a user time of 23:58 is 1438; a stop at 00:05 becomes 5+1440+2
                        // = 1447, a delta of 9, and the raw 5 is returned rather than the shifted
                        // value.
                        short stopTime = (short) (BusUtil.get24HourTime(iter.getTime()) + 2); //two minutes of slack
                        if(userTime <= stopTime)
                        {
                            short delta = (short) Math.abs(stopTime - userTime);
                            if(delta < distance)
                            {
                                retval = iter.getTime();
                                distance = delta;
                            }
                        }
                    }               
                }
            }
        }
        // -1 means no time at or after userTime minus the slack for that stop on that lid.
        return retval;
    }

    /**
     * Returns Object[2]. Returns the shortest Stops object time 
     * at position <i>0</i> and the index position at position <i>1</i>.
     * @param lids
     * @param stopId1
     * @param stopId2
     * @return
     */
    public Object[] getStops(int[] lids, short userTime, int stopId1, int stopId2)
    {
        Object[] retval = new Object[2];
        int shortest = Integer.MAX_VALUE;

        for (Stops ss : stops)
        {
            boolean found = false;
            for (int l : lids)
            {
                if(l == ss.lid)
                {
                    found = true;
                    break;
                }                    
            }
            if(!found)
                continue;

            int id;
            boolean switched = false;
            short stopTime = 0;
            // The loop runs one step past the last stop with id 0, so a stopId2 of 0 matches a
            // trip whose last stop is stopId1; stopTime then still holds that last stop's time.
            for (int i = 0; i <= ss.stops.size(); i++)
            {
                if(i < ss.stops.size())
                {
                    Stop iter = ss.stops.get(i);
                    id = iter.id;
                    stopTime = iter.getTime();
                }
                else
                {
                    id = 0;
                }

                //stopId2 must directly follow stopId1
                if(switched && stopId2 == id)
                {
                    // The time compared is stopId2's time as an absolute difference, so a trip
                    // just gone counts as near as one just ahead.
                    short tmp = BusUtil.getTimeDistance(stopTime, userTime);
                    if(tmp < shortest)
                    {
                        shortest = tmp;
                        retval[0] = ss;
                        // Index of the stopId1 stop within the trip.
                        retval[1] = i - 1;
                    }
                }

                // switched is true only on the step right after a stopId1 stop, so stopId2 must be
                // the very next entry.
                switched = stopId1 == id;
            }
        }
        // Both slots stay null when no trip qualifies.
        return retval;
    }


    public void readData(DataInputStream buff) throws IOException
    {
        int size = buff.readInt();
        this.stops = new ArrayList<Stops>(size); 
        for (int s = 0; s < size;s++)
        {
            Stops st = new Stops();
            st.readData(buff);
            stops.add(st);
        }
    }

    public void writeData(DataOutputStream buff) throws IOException
    {
        System.out.println("route.count=" + stops.size());
        buff.writeInt(stops.size());
        for (Stops st : stops)
        {
            st.writeData(buff);
        }
    }

    public Stops getStops(int lid)
    {
        Calendar cal = Calendar.getInstance();
        int userTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        int count = 0;
        Stops stopsUserTime = null;
        int distance = Integer.MAX_VALUE; //distance Integer till userTime

        Stops stopsTime = null;

        final Iterator<Stops> iter = stops.iterator();
        while(iter.hasNext())
        {

            Stops obj = iter.next();
            if(obj.lid == lid)
            {
                ++count;
                // The first trip with this lid, and a trip that is last in the whole list, are
                // never time-matched; they only become the fallback.
                if(count >= 2 && iter.hasNext())
                {
                    // A time match ends the search at once and returns that trip, dropping any
                    // candidate chosen by distance.
                    if(obj.isTimeMatch((short) userTime))
                    {
                        stopsTime = obj;
                        stopsUserTime = null;
                        break;
                    }
                    else
                    {
                        short wait = obj.getShortestTimeDistance((short) userTime);
                        if(wait < distance)
                        {
                            distance = wait;
                            stopsUserTime = obj;
                        }
                        stopsTime = obj;
                    }
                }
                else
                {
                    stopsTime = obj;
                }
            }
        }

        // With no candidate chosen by distance, the result is the last trip with this lid that was
        // seen, or null if no trip has this lid.
        return stopsUserTime == null ? stopsTime : stopsUserTime;
    }
}
