package edu.nornedor.med.icb.util;

import cern.jet.random.engine.RandomEngine;

/**
 * Lets a colt RandomEngine serve where a java.util.Random is expected, for example in
 * Collections.shuffle, so that a seeded engine gives repeatable results.
 */
public class RandomAdapter extends java.util.Random {
    private static final long serialVersionUID = 1L;

    private final RandomEngine engine;

    public RandomAdapter(final RandomEngine engine) {
        this.engine = engine;
    }

    @Override
    protected int next(final int bits) {
        return engine.nextInt() >>> (32 - bits);
    }

    /**
     * A uniformly drawn integer between low and high, both included.
     */
    public int choose(final int low, final int high) {
        return low + nextInt(high - low + 1);
    }
}
