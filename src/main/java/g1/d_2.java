package g1;

/** Marker type of DelegatingIntSource's unused constructor argument. */
public final class d_2 {

    private d_2() {}
}
