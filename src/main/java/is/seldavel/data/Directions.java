/*
 * One stored path of map points between two ids, with a binary form: id1 and id2 as ints, a short
 * point count, then a latitude and a longitude double for each point. readData and writeData use
 * the same order, so records round-trip.
 */
package is.seldavel.data;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import util.AssetReader;

public final class Directions
{
    public int id1;
    public int id2;
    public List<LatLng> list;
    public boolean used;

    public Directions()
    {
    }

    public Directions(int id1, int id2, List<LatLng> list)
    {
        this.id1 = id1;
        this.id2 = id2;
        this.list = list;
    }

    public void readData(InputStream in) throws IOException
    {
        DataInputStream buff = new DataInputStream(in);

        this.id1 = buff.readInt();
        this.id2 = buff.readInt();

        short size = buff.readShort();
        this.list = new ArrayList<LatLng>(size);

        for (int i = 0;i < size;i++)
        {
            // Java evaluates arguments left to right, so latitude is read before longitude, the
            // same order writeData uses.
            LatLng loc = new LatLng(buff.readDouble(), buff.readDouble());
            list.add(loc);
        }
    }

    public void writeData(DataOutputStream buff) throws IOException
    {
        buff.writeInt(id1);
        buff.writeInt(id2);
        // The count is written as a short, so lists longer than 32767 points are refused.
        if(list.size() > Short.MAX_VALUE)
            throw new IOException("Too large size: " + list.size());

        buff.writeShort(list.size());
        for (LatLng iter: list)
        {
            buff.writeDouble(iter.latitude);
            buff.writeDouble(iter.longitude);
        }
    }

    public String toString()
    {
        return "id1=" + id1 + ",id2=" + id2 + ",list=" + AssetReader.listToString(list);
    }

}
