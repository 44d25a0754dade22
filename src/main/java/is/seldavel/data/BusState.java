/*
 * Parses a bus-position XML document into a list of Bus records and derives from it the sorted,
 * duplicate-free route ids of the valid buses. readXML registers Date and Integer converters
 * before reading. It replaces an absent list with an empty one, so getIds and callers such as
 * BusData can iterate without null checks.
 */
package is.seldavel.data;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import converters.DateConverter;
import converters.IntegerConverter;

import util.AssetReader;

public final class BusState {
	@Attribute private String version;
	@Attribute private String timestamp; 
    /**
     * Inline means each Bus element sits directly under the root element. The field stays null
     * when none are present, until readXML replaces it.
     */
    @ElementList (required = false, inline = true) public List <Bus> bus;
    
    public List <Bus> getBusses () {
    	return bus;
    }
    
    public String[] getIds () {
		ArrayList <String> list = new ArrayList <String> (bus.size ());
		for (Bus b : bus) {
			if (!b.isValid ()) {
				continue; 
			}
			String n = b.route;
			// Without the space, a plain string sort puts "5" after "12". Padded, " 5" sorts first
			// because a space orders before any digit. Duplicates are checked on the padded form.
			if (b.route.length () < 2) { // pad single character routes so they sort first
				n = " " + b.route;
			}
			if (!list.contains(n)) {
				list.add(n);
			}
		}
		String[] uniqueids = list.toArray (new String[0]);
		Arrays.sort (uniqueids);
		// The padding only serves the sort, so it is trimmed before the ids are returned.
		for (int i = 0; i < uniqueids.length; i++) {
			uniqueids[i] = uniqueids[i].trim ();
		}
		return uniqueids;
	}
	
	public static BusState readXML (String period) throws IOException,
			ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException, ParseException,
			ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
		// Date attributes are expected as two-digit year, month, day, hour, minute and second with
		// no separators.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		RegistryMatcher registry = new RegistryMatcher();
		registry.bind(Date.class, new DateConverter(format));
		registry.bind(Integer.class, new IntegerConverter());
		Persister persister = new Persister (registry);
		BusState busstate = persister.read (BusState.class, period);
		if (busstate.bus == null) { // no busses in the document
			busstate.bus = new ArrayList <Bus> (0);
		}
		return busstate;
	}
	
	@Override
	public String toString () {
		return AssetReader.listToString (bus);
	}
}
