/*
 * Holds one RouteVariant per variant number and moves them to and from a binary file. The file
 * holds a count byte, then each RouteVariant's own data in order. Lookups take 1-based variant
 * numbers.
 */
package is.seldavel.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RoutesVariants {

	public RouteVariant[] variants;

    public RoutesVariants(int size) {
        init(size);
    }

    /**
     * Leaves variants null, so readData must run before any lookup.
     */
    public RoutesVariants() {
    }

    private void init(int size) {
        variants=new RouteVariant[size];
        for(int i=0; i<variants.length; i++) {
            variants[i]=new RouteVariant();
        }
    }

	public Stops getStops(int variantIndex, int lid) {
		return variants[variantIndex-1].getStops(lid);
	}

    public void readData(String filename) throws IOException {
		try (InputStream is=new FileInputStream(filename)) {
			readData(is);
		}
	}

    public void readData(InputStream is) throws IOException {
		DataInputStream dis=new DataInputStream(is);
        // The count is read unsigned, so counts from 0 to 255 survive; writeData writes only the
        // low 8 bits of the length.
        int size= dis.readUnsignedByte();

        init(size);

		for(RouteVariant routeVariants: variants) {
			routeVariants.readData(dis);
		}
    }

    public void writeData(String filename) throws IOException {
		try (DataOutputStream dos=new DataOutputStream(new FileOutputStream(filename))) {
			writeData(dos);
		}
	}

    public void writeData(DataOutputStream dos) throws IOException {
		dos.writeByte(variants.length);
        for(int i=0; i<variants.length; i++) {
            System.out.println("variant="+(i+1));
			RouteVariant routeVariants=variants[i];
			routeVariants.writeData(dos);
		}
    }

    public Object[] getStops(int variantIndex, int[] stopIds, short timeCurrent, int stopIdPrev, int stopIdNext) {
        // Delegates to the RouteVariant for the 1-based variant number. A 0 or a number above the
        // count throws.
        return variants[variantIndex -1].getStops(stopIds, timeCurrent, stopIdPrev, stopIdNext);
    }
}
