/*
 * Holds the parsed schedule data in static fields shared by the whole app and answers schedule
 * queries against it. One of the init methods must run first. Each init reads the day table, route
 * names, stations and route variants, and the asset version also reads directions. Every query
 * first asks the day table which variant applies now, then passes that variant to the route
 * variants, so days and rv must both be loaded before any getStops or getNextArrivalTime call.
 */
package is.seldavel.data;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public final class BusStaticData
{
    //Internal props.
    private static final String TAG = "BusStaticData";
    private static final boolean DEBUG = false;

    // Data
    private static Days days;
    public static RouteNames rn;
    private static Stations stations;
    public static RoutesVariants rv;
    public static DirectionsData dd;

    private BusStaticData()
    {
    }

    /**
     * Loads the data files from the given directory.
     */
    public static void init(String path) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception 
    {
        try (InputStream in = new BufferedInputStream(new FileInputStream(new File(path, "dagar.xml"))))
        {
            days = Days.readXML(in);
        }

        // Route names go through a Reader fixed to ISO-8859-1, so the bytes are decoded as
        // ISO-8859-1 before the XML parser sees any text.
        try (Reader in = new InputStreamReader(new BufferedInputStream(new FileInputStream(new File(path, "leidir.xml"))), StandardCharsets.ISO_8859_1))
        {
            rn = RouteNames.readXML(in);
        }
        stations = new Stations();
        try (InputStream in = new BufferedInputStream(new FileInputStream(new File(path, "stodvar.bin"))))
        {
            stations.readData(in);
        }
        rv = new RoutesVariants();
        // The route variants file gets a 64 KiB buffer, larger than the default buffer used for
        // the other files.
        try (InputStream in = new BufferedInputStream(new FileInputStream(new File(path, "ferlar.bin")), 65536))
        {
            rv.readData(in);
        }
    }

    public static void init(AssetManager assetManager)
    {
        // Loading is skipped once rv is set. rv is assigned before its data and the directions are
        // read, so after a failure past that point later calls still return here.
        if(rv != null)
            return;
        try
        {
            try (InputStream in = new BufferedInputStream(assetManager.open("dagar.xml")))
            {
                days = Days.readXML(in);
            }
            try (Reader in = new InputStreamReader(new BufferedInputStream(assetManager.open("leidir.xml")), StandardCharsets.ISO_8859_1))
            {
                rn = RouteNames.readXML(in);
            }
            stations = new Stations();
            try (InputStream in = new BufferedInputStream(assetManager.open("stodvar.bin")))
            {
                stations.readData(in);
            }

            rv = new RoutesVariants();
            try (InputStream in = new BufferedInputStream(assetManager.open("ferlar.bin"), 65536))
            {
                rv.readData(in);
            }

            dd = new DirectionsData();
            try (InputStream in = new BufferedInputStream(assetManager.open("directions.bin")))
            {
                dd.readData(in);
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged: fields loaded before it keep their new values and the
            // rest stay as they were.
            Log.e(TAG, e.getMessage(), e);
        } 
    }

    public static Stops getStops(int lid)
    {
        byte variant = days.getVariant();

        return rv.getStops(variant, lid);
    }



    public static short getNextArrivalTime(int lid, short time, int stopId)
    {
        byte variant = days.getVariant();
        // Variants are numbered from 1, so variant n is read from rv.variants[n-1].
        return rv.variants[variant-1].getNextArrivalTime(lid, time, stopId);
    }


    public static Stops getStops(int[] lids, int stopId1, int stopId2)
    {
        // Only the trip in slot 0 of the pair is kept; it is null when no trip has stopId2 right
        // after stopId1.
        return (Stops) getStopsWithIndex(lids, stopId1, stopId2)[0];
    }


    public static Object[] getStopsWithIndex(int[] lids, int stopId1, int stopId2)
    {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight: 13:25 gives 13*60+25 = 805.
        short time = (short) (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));

        byte variant = days.getVariant();

        return rv.getStops(variant, lids, time, stopId1, stopId2);
    }

    public static Station getStation(int stationId)
    {
        return stations.getStation(stationId);
    }
}
