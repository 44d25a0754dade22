package a1;

import app.concurrent.ThreadLocalRandomSource;
import app.random.IntSource;

/** Gives the platform's IntSource. */
public final class b_2 {

    public static final b_2 a = new b_2();

    public IntSource b() {
        return new ThreadLocalRandomSource();
    }

    private b_2() {}
}
