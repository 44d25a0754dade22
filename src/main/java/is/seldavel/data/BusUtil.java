package is.seldavel.data;

/**
 * Various utility methods used for working with the data.
 *
 */
final class BusUtil
{
    /**
     * Moves times before 04:00 to the end of the previous service day. For example, 01:30 (90)
     * becomes 1530, so it sorts after 23:50 (1430).
     */
    public static short get24HourTime(short time)
    {
        if(time < 240) //Under 04:00 am
            time += 1440; //date + 24 hours        

        return time;
    }

    /**
     * Gives the distance in minutes on the service-day scale. For example, 23:50 and 00:10 give
     * |1430-1450| = 20, not 1420.
     */
    public static short getTimeDistance(short stopTime, short userTime)
    { 
        stopTime = get24HourTime(stopTime);
        userTime = get24HourTime(userTime); 
        return (short) Math.abs(stopTime - userTime);
    }
}
