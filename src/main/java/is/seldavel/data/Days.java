/*
 * Maps the current date to a schedule variant number, using the list of dated entries read from
 * XML. readXML builds the instance with a yyyy-MM-dd date converter. getVariant() then picks the
 * service day, treating times before 04:00 as the previous day, and caches the answer per day in
 * last_cal and last_variant. The lookup tries the exact date first, then falls back to the first
 * listed entry with the same weekday.
 */
package is.seldavel.data;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import converters.DateConverter;

import util.AssetReader;

/**
 * Finds what variant of data to use for any given day the application is running.
 * This information is collected from the xml file <b>dagar.xml</b>
 */
public final class Days
{
    @ElementList(entry="dagur", inline=true)
    public ArrayList<Day> day = new ArrayList<Day>(300);
    private byte last_variant = 1;
    /**
     * Midnight of the service day last looked up; it is null until the first call, so the first
     * call always computes.
     */
    private Calendar last_cal;

    private byte getVariant(Date date)
    {
        Day arrayKey = new Day(date);
        // binarySearch needs day sorted by date (Day.compareTo compares dates); a miss gives a
        // negative insertion point.
        int pos = Collections.binarySearch(day, arrayKey);
        if(pos > -1)
        {
            return day.get(pos).variant;
        }
        else
        {
            // No exact date, use the first day with the same weekday.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int dw =  cal.get(Calendar.DAY_OF_WEEK);
            // The scan runs in list order, so the earliest listed entry with a matching weekday
            // wins; for example, an unlisted Tuesday takes the variant of the first listed
            // Tuesday.
            for (Day iter : day)
            {
                cal.setTime(iter.date);
                if(dw == cal.get(Calendar.DAY_OF_WEEK))
                    return iter.variant;
            }
        }
        // -1 comes back only when no entry shares the weekday, which includes an empty list.
        return -1;
    }
    
    public static Days readXML(String fileName) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception
    {
        try (BufferedInputStream buff = new BufferedInputStream(new FileInputStream(fileName)))
        {
            return readXML(buff);
        }
    }

    public String toString()
    {
        return AssetReader.listToString(day);
    }

    public static Days readXML(InputStream stream) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        RegistryMatcher m = new RegistryMatcher(); 
        // Date attributes such as dag are converted using the yyyy-MM-dd pattern.
        m.bind(Date.class, new DateConverter(format)); 

        Serializer serializer = new Persister(m); 
        return serializer.read(Days.class, stream);
    } 

    /**
     * Returns the current variant to use.
     * @return
     * @see #getVariant(Date)
     */
    public byte getVariant()
    {
        Calendar cal  = Calendar.getInstance();  
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Example: at 02:30 on a Tuesday the calendar moves back to Monday, and the steps below
        // truncate it to Monday 00:00.
        if(hour < 4)
            //Before 04:00 the previous day's schedule still applies.
            cal.add(Calendar.DATE, -1);

            // The time fields are cleared on every call, not only after the step back, so the
            // cache comparison sees one value per service day.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // Calendar.equals also compares time zone and other calendar settings, so a change in
            // those forces a fresh lookup.
            if(!cal.equals(last_cal))
            {
                last_cal = cal;

                last_variant = getVariant(cal.getTime());

            }
            return last_variant;
    }
}
