/*
 * Hands out the calling thread's ThreadLocalRandom as this source's Random, so each thread uses
 * its own generator; the call's result is checked for null before it is returned.
 */
package app.concurrent;

import app.random.RandomSource;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.jvm.internal.Intrinsics;

public final class ThreadLocalRandomSource extends RandomSource {
    @Override
    public Random getRandom() {
        Random random = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(random, "current()");
        return random;
    }
}
