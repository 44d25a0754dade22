/*
 * Builds the schedule's binary assets and then checks them by loading them back. Route variants
 * from ferlar.xml, stations from stodvar.xml and the polylines of directions.txt are each written
 * as a .bin into the assets folder. Only then does BusStaticData.init read that folder, so the
 * printed stops and next arrival come from the files just written.
 */
import com.google.android.gms.maps.model.LatLng;

import is.seldavel.data.BusStaticData;
import is.seldavel.data.Directions;
import is.seldavel.data.DirectionsData;
import is.seldavel.data.Routes;
import is.seldavel.data.Stations;
import is.seldavel.data.Stop;
import is.seldavel.data.Stops;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Writes the schedule's .bin assets from the XML beside this file, loads them back as the app
 * does and prints a sample. Arguments: the source folder and the assets folder, which already
 * holds dagar.xml and leidir.xml.
 */
public final class BuildAssets {

    public static void main(String[] args) throws Exception {
        // With no arguments, both folders are taken relative to the working directory.
        File source = new File(args.length > 0 ? args[0] : "examples");
        File assets = new File(args.length > 1 ? args[1] : "src/main/assets");

        Routes routes = Routes.readXML(new File(source, "ferlar.xml").getPath());
        routes.getRoutesVariants().writeData(new File(assets, "ferlar.bin").getPath());

        Stations stations = Stations.readXML(new File(source, "stodvar.xml").getPath());
        stations.writeData(new File(assets, "stodvar.bin").getPath());

        // directions.txt: id1 id2 lat,lon lat,lon ...
        DirectionsData directions = new DirectionsData();
        // A data line such as "3 7 64.14,-21.90 64.15,-21.91" gives Directions(3, 7) with two
        // LatLngs; a line holding only the two ids gives an empty point list.
        for (String line : Files.readAllLines(new File(source, "directions.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] fields = line.trim().split("\\s+");
            List<LatLng> points = new ArrayList<>();
            for (int i = 2; i < fields.length; i++) {
                String[] point = fields[i].split(",");
                points.add(new LatLng(Double.parseDouble(point[0]), Double.parseDouble(point[1])));
            }
            directions.put(new Directions(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), points));
        }
        directions.writeData(new File(assets, "directions.bin").getPath());

        BusStaticData.init(assets.getPath());

        int lid = 1;
        Stops stops = BusStaticData.getStops(lid);
        System.out.println("Route " + BusStaticData.rn.getRouteName(lid).num + ", " + BusStaticData.rn.getRouteName(lid) + ":");
        for (Stop stop : stops.stops) {
            System.out.println("  " + stop.getTimeDisplay() + "  " + BusStaticData.getStation(stop.id));
        }
        Calendar now = Calendar.getInstance();
        // Minutes since midnight: 14:35 gives 14 * 60 + 35 = 875.
        short time = (short) (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
        // The middle stop: nine stops give index 9 / 2 = 4.
        int stopId = stops.stops.get(stops.stops.size() / 2).id;
        short next = BusStaticData.getNextArrivalTime(lid, time, stopId);
        // -1 means no arrival is left today; the hour wraps with % 24, so 1500 minutes prints as
        // 01:00.
        System.out.printf("Next bus at %s after %02d:%02d: %s%n", BusStaticData.getStation(stopId), time / 60, time % 60,
                next == -1 ? "none today" : String.format("%02d:%02d", next / 60 % 24, next % 60));
    }
}
