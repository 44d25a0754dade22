/*
 * Keeps stations in a map keyed by id, filled either from XML or from a binary stream. XML binds
 * "stod" entries into a list, which init copies into the map and then empties, so the list serves
 * only parsing. The binary form is a short count followed by each Station's own fields, written
 * and read in the same order.
 */
package is.seldavel.data;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import util.AssetReader;

@SuppressWarnings("unused")
public final class Stations {
	@ElementList(entry="stod", inline=true)
    private ArrayList<Station> lstation=new ArrayList<>(2048);

	@SuppressLint("UseSparseArrays")
    private Map<Integer,Station> station=new HashMap<>(2048);

	@SuppressWarnings("unchecked")
	public static Stations readXML(String filename) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
		try (BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.ISO_8859_1))) {
			return readXML(reader);
		}
	}

	public static Stations readXML(Reader reader) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
		Persister persister = new Persister();
		Stations stations=persister.read(Stations.class, reader);
        // Must run after parsing; without it getStation finds nothing, because the parsed entries
        // sit only in the list.
        stations.init();
        return stations;
	}

    private void init() {
        for(Station stod: this.lstation) {
            // A repeated id keeps the later entry.
            this.station.put(stod.id, stod);
        }
        // After clearing, getStation and writeData use only the map.
        this.lstation.clear();
    }

	public Station getStation(int stop) {
		// Returns null for an unknown id.
		return this.station.get(stop);
	}

	public void readData(String filename) throws IOException {
		try (DataInputStream dis=new DataInputStream(new FileInputStream(filename))) {
			readData(dis);
		}
	}

	public void readData(InputStream is) throws IOException {
		DataInputStream dis=new DataInputStream(is);
		// The count is read as a signed short, so counts up to 32767 round-trip with writeData.
		int size= dis.readShort();
		for(int i=0; i<size; i++) {
			Station station=new Station();
			station.readData(dis);
			// Adds to any stations already in the map rather than replacing them; a repeated id
			// overwrites the earlier entry.
			this.station.put(station.id, station);
		}
	}

	public void writeData(String filename) throws IOException {
		try (DataOutputStream dos=new DataOutputStream(new FileOutputStream(filename))) {
			writeData(dos);
		}
	}

	public void writeData(DataOutputStream dos) throws IOException {
		dos.writeShort(station.size());
		// Order follows HashMap iteration, not id order. readData does not depend on the order.
		for(Station stod: station.values()) {
			stod.writeData(dos);
		}
	}

	@Override
	public String toString() {
		return AssetReader.mapToString(station);
	}
}
