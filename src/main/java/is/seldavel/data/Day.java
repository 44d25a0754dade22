/*
 * An XML-mapped calendar entry that pairs a date (attribute dag) with the schedule variant that
 * runs on it; ordering and the Day equals overload compare only the date, which lets Days
 * binary-search its sorted list.
 */
package is.seldavel.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Attribute;

public final class Day implements Comparable<Day>
{
    @Attribute(name="dag") 
    public Date date;
    @Attribute 
    public byte variant;
    private final DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public Day()
    {
    }

    public Day(Date key)
    {
        this.date = key;
    }

    public boolean equals(Day obj)
    {
        return date.equals(obj.date);
    }

    @Override
    public String toString()
    {
        return "day=" + format.format(date) + ",variant=" + variant;
    }

    public int compareTo(Day other)
    {
        return date.compareTo(other.date);
    }
}
