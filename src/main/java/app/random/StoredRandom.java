/*
 * Exposes the Random kept in this instance's RandomStorage as its generator, so the result follows
 * whatever the storage holds at call time.
 */
package app.random;

import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class StoredRandom extends RandomSource {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        // Each call returns whatever the storage currently holds.
        Random random = this.storage.get();
        // Throws at this point if the storage yields null, so callers never receive a null Random.
        Intrinsics.checkNotNullExpressionValue(random, "implStorage.get()");
        return random;
    }
}
