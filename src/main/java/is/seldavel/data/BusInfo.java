package is.seldavel.data;

/**
 * One bus matched against the current stop. index is its stop index or -1, and with -1,
 * index_distance is MAX_VALUE and passed is false.
 */
final class BusInfo {
	final Bus bus;
	final int index;
	final int index_distance; // index difference between bus stop route and current stop route
	final boolean passed; // passed the incoming current stop

	public BusInfo (Bus bus, int index, int index_distance, boolean passed) {
		this.bus = bus;
		this.index = index;
		this.index_distance = index_distance;
		this.passed = passed;
	}
	
	@Override
	public String toString () {
		StringBuilder builder = new StringBuilder(40);
		builder.append (bus).append (",index="); //$NON-NLS-1$
		builder.append (index).append (",index_distance="); //$NON-NLS-1$
		builder.append (index_distance).append (",passed=").append (passed); //$NON-NLS-1$
		return builder.toString ();
	}
}
