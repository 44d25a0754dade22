/*
 * Loads route name entries from XML and serves lookups by lid and by displayed route number. After
 * the serializer fills lroutenames, init moves each entry into routenames at index lid-1 and
 * empties the list, so every readXML overload calls init before returning the object. getRouteLid
 * keeps the last number it was asked for with its result, so repeat queries for the same number
 * skip the scan.
 */
package is.seldavel.data;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public final class RouteNames
{
    @ElementList(entry="leid", inline=true)
    private ArrayList<RouteName> lroutenames = new ArrayList<RouteName>(256);

    //cache data for quick lookup
    public RouteName[] routenames;
    /**
     * Cache for getRouteLid; last_num and last_lids are replaced together on each miss.
     */
    private String last_num;
    private int[] last_lids;

    private void init()
    {
        // The array has one slot per entry, so lids must run from 1 to the entry count. A gap or a
        // duplicate lid leaves a slot null, and a lid above the count throws.
        routenames = new RouteName[lroutenames.size()];
        for (RouteName lname : lroutenames)
        {
            routenames[lname.lid-1] = lname;
        }
        lroutenames.clear();
    }

    public static RouteNames readXML(String fileName) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception
    {
        try (BufferedInputStream buff = new BufferedInputStream(new FileInputStream(fileName)))
        {
            return readXML(buff);
        }
    }

    /**
     * Returns the distinct route numbers, sorted.
     * @return
     */
    public String[] getIds()
    {
        ArrayList<String> list = new ArrayList<String>(routenames.length);
        for (RouteName leid : routenames)
        {
            // Keeps the first occurrence of each number, in lid order.
            if(!list.contains(leid.num))
                list.add(leid.num);
        }

        String[] inst = list.toArray(new String[0]);
        // Sorting compares strings, so 1, 11 and 2 come out in that order rather than by numeric
        // value.
        Arrays.sort(inst);
        return inst;
    }

    /**
     * Returns a list of distinct lid of similar routes.
     * @param id
     * @return
     */
    public int[] getRouteLid(String id)
    {
        // A hit returns the same array object as before, so a caller that changes it also changes
        // the cache.
        if(last_num != null && last_num.equals(id))
            return last_lids;

        ArrayList<Integer> list = new ArrayList<Integer>(2);
        for (RouteName leid : routenames)
        {
            if(leid.num.equals(id))
            {
                list.add(Integer.valueOf(leid.lid));
            }
        }

        int[] newLids = new int[list.size()];
        int pos = 0;
        for (Integer inte : list)
        {
            newLids[pos] = inte.intValue();
            pos++;
        }

        last_num = id;
        last_lids = newLids;

        return newLids;
    }

    /**
     * Returns the unique name tied to this lid.
     * @param lid
     * @return
     */
    public RouteName getRouteName(int lid)
    {
        // A lid of 0 or below gives null; a lid above the array length throws.
        if(lid < 1)
            return null;
        else
            return routenames[lid-1];
    }

    public RouteName[] getRouteName(String str)
    {
        ArrayList<RouteName> list = new ArrayList<RouteName>(2);
        for (RouteName leid : routenames)
        {
            // Collects every entry whose displayed number equals str, in lid order, so several
            // lids for one number all appear.
            if(leid.num.equals(str))
            {
                list.add(leid);
            }
        }

        return list.toArray(new RouteName[0]);
    }

    public static RouteNames readXML(InputStream stream) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception
    {
        // The stream overload leaves character decoding to the XML parser, while the Reader
        // overload gets text the caller has already decoded.
        Serializer serializer = new Persister();
        RouteNames inst = serializer.read(RouteNames.class, stream);
        inst.init();
        return inst;
    } 

    public static RouteNames readXML(Reader reader) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception
    {
        Serializer serializer = new Persister();
        RouteNames inst = serializer.read(RouteNames.class, reader);
        inst.init();
        return inst;
    }
}
