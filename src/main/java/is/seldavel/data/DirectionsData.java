/*
 * Keeps Directions in a map keyed by the string id1:id2, so a lookup depends on the order of the
 * two ids, and a later entry with the same ids replaces an earlier one. The file form is a short
 * count followed by each record in the layout Directions writes.
 */
package is.seldavel.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class DirectionsData
{
    private final Map<String, Directions> directions = new HashMap<String, Directions>(2048);

    public void put(Directions d)
    {
        directions.put(d.id1 + ":" + d.id2, d);
    }

    public boolean contains(int id1, int id2)
    {
        return directions.containsKey(id1 + ":" + id2);
    }

    public Directions get(int id1, int id2)
    {
        return directions.get(id1 + ":" + id2);
    }

    public void readData(InputStream in) throws IOException
    {
        DataInputStream buff = new DataInputStream(in);

        // The count is a signed short; a zero count reads nothing, and records read are added to
        // any entries already in the map.
        int size = buff.readShort();
        for (int i = 0; i < size;i++)
        {
            Directions d = new Directions();
            d.readData(buff);
            put(d);
        }
    }

    public void writeData(DataOutputStream buff) throws IOException
    {
        buff.writeShort(directions.size());
        // HashMap iteration order is not fixed, so records may be written in a different order
        // from the one they were read in.
        for (Directions d: directions.values())
        {
            d.writeData(buff);
        }
    }

    public void readData(String fileName) throws IOException
    {
        try (InputStream in = new DataInputStream(new FileInputStream(fileName)))
        {
            readData(in);
        }
    }

    public void writeData(String fileName) throws IOException
    {
        try (DataOutputStream dataOut = new DataOutputStream(new FileOutputStream(fileName)))
        {
            writeData(dataOut);
        }
    }

    public int size()
    {
        return directions.size();
    }

    public Map<String, Directions> getDirections()
    {
        return directions;
    }
}
