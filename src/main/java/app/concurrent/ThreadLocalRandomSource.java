package app.concurrent;

import app.random.RandomSource;

import g1.f_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends RandomSource {
    @Override
    public Random getRandom() {
        // This is the calling thread's own generator; hand it to no other thread.
        Random random = ThreadLocalRandom.current();
        f_2.d(random, "current()");
        return (Random)random;
    }
}
