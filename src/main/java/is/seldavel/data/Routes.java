/*
 * Loads route timetables from XML and regroups them into stop sequences for each variant. readXML
 * binds "ferill" entries to Route objects. getVariantCount finds the highest variant number, so
 * getRoutesVariants can allocate one RouteVariant per number. It then walks every variant's stops
 * and appends runs of stops that share a lid as Stops groups, skipping short or looping runs.
 */
package is.seldavel.data;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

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
public final class Routes {

    @ElementList(entry="ferill", inline=true)
    public ArrayList<Route> route;

	public static Routes readXML(String filename) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
		// The file is decoded as ISO-8859-1, and the reader is closed even when parsing fails.
		try (BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.ISO_8859_1))) {
			return readXML(reader);
		}
	}

    public static Routes readXML(Reader reader) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, ParserConfigurationException, XMLStreamException, ConvertException, PersistenceException, NodeException, SAXException, XmlPullParserException, Exception {
        Persister persister = new Persister();
        return persister.read(Routes.class, reader);
    }

    public RoutesVariants getRoutesVariants() {
        int variantCount=getVariantCount();
        System.out.println("Variant Count="+variantCount);
        RoutesVariants result=new RoutesVariants(variantCount);

        // Routes that start and end on the same stop id
        final String specialRoutes[]={
                "23",
                "35",
                "R1",
        };

        Stop prevStop;
        Stops stops;
        for(Route r: route) {
            for(Variant v: r.variant) {
                // A Variant lists one or more 1-based variant numbers, and its stop sequence is
                // grouped into every RouteVariant listed. A number that appears in several
                // Variants collects groups from each of them.
                for(String index: v.var.split(",")) {
                    int i=Integer.parseInt(index);
                    // Numbers start at 1, hence i-1. getVariantCount sized the array to the
                    // largest number, so a 0 or a non-numeric entry throws here.
                    RouteVariant routeVariant=result.variants[i-1];
                    stops=null;
                    // A fresh Stop has id 0 and lid 0, so a first stop with a nonzero lid takes
                    // the new-lid path.
                    prevStop=new Stop();
                    ListIterator<Stop> litStop=v.stop.listIterator();
                    Stop stop;
                    while(litStop.hasNext()) {
                        stop=litStop.next();

                        // "1-R" is mapped to the name listed in specialRoutes. Other names go
                        // through AssetReader.textBefore with "-" before the lookup.
                        String routeName=r.name.equals("1-R") ? "R1" : AssetReader.textBefore(r.name,"-");
                        boolean bSpecialRoute= Arrays.asList(specialRoutes).contains(routeName);

                        // Consecutive stops with the same id and lid are merged: the else branch
                        // only moves prevStop forward, so the repeated stop is not added.
                        if(stop.id!=prevStop.id || stop.lid!=prevStop.lid) {
                            boolean bNewLid= prevStop.lid!=stop.lid;
                            if(bNewLid) {
                                // Check if previous lid had less than 2 stops
                                if(stops!=null && stops.stops.size()<2) {
                                    System.out.println("Warning skipping single lid name=" + r.name + ",variant=" + index + "," + stop + ", size=" + stops.stops.size());
                                    continue;
                                }
                                // Special route: a new lid on the last stop is not started
                                if(bSpecialRoute && !litStop.hasNext()) {
                                    continue;
                                }
                                // Skip a single stop when the next stop returns to the previous lid
                                if(litStop.hasNext()) {
                                    // Peeks one stop ahead. previous() moves the cursor back so
                                    // the outer loop still visits that stop; without it the peeked
                                    // stop would be skipped.
                                    Stop nextStop = litStop.next();
                                    litStop.previous();
                                    // Example: lids 3,3,5,3 drop the lid-5 stop. Because prevStop
                                    // is not updated, the following lid-3 stop stays in the
                                    // current group.
                                    if (nextStop.lid == prevStop.lid) {
                                        System.out.println("Warning single stop: name=" + r.name + ",lid=" + nextStop.lid + ",variant=" + index + "," + stop + ", size=" + stops.stops.size());
                                        continue;
                                    }
                                }

                                stops = new Stops();
                                stops.lid = stop.lid;
                                routeVariant.stops.add(stops);
                            }
                            stops.stops.add(stop);

                            // On a listed looping route, a group that returns to its first stop id
                            // resets prevStop to a blank Stop with lid 0, so the next stop opens a
                            // new group. Example: lid-4 stops A,B,C,A,B,C give [A,B,C,A] and then
                            // [B,C].
                            if(bSpecialRoute && stops.stops.size()>1 && stops.stops.get(0).id==stop.id) {
                                prevStop=new Stop(); // Reset previous stop to add partial route
                            } else {
                                prevStop=stop;
                            }
                        } else {
                            prevStop=stop;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the largest variant number listed in any Variant, or 0 when there are none.
     * getRoutesVariants uses it as the array size.
     */
    public int getVariantCount() {
        int varCount=0;
        for(Route route: this.route) {
            for(Variant v: route.variant) {
                for(String index: v.var.split(",")) {
                    int i=Integer.parseInt(index);
                    varCount=Math.max(i, varCount);
                }
            }
        }
        return varCount;
    }
}
