package app.random;

import g1.f_2;

import java.util.Random;

public final class StoredRandom extends RandomSource {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        // Each call returns whatever the storage currently holds, cast to Random.
        Object object = this.storage.get();
        f_2.d(object, "implStorage.get()");
        return (Random)object;
    }
}
