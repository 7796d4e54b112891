/*
 * Keeps every observation in a list so that calculateStats can make two passes: the first sums the
 * values and finds the extremes, and the second sums the squared deviations from the mean. The
 * four results stay NaN until calculateStats runs with at least one value.
 */
package edu.nornedor.med.icb.stat;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

/**
 * Collects observations and gives their mean, standard deviation (sample, n - 1), minimum and
 * maximum. Call calculateStats after the last observation.
 */
public class ZScoreCalculator {
    private final DoubleArrayList values = new DoubleArrayList();
    private double mean = Double.NaN;
    private double stdDev = Double.NaN;
    private double min = Double.NaN;
    private double max = Double.NaN;

    public void observe(final double value) {
        values.add(value);
    }

    public void calculateStats() {
        final int n = values.size();
        // With no observations nothing is computed, and all four getters keep returning NaN.
        if (n == 0) {
            return;
        }
        double sum = 0;
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        for (final double value : values) {
            sum += value;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        mean = sum / n;
        double squares = 0;
        for (final double value : values) {
            squares += (value - mean) * (value - mean);
        }
        // One observation leaves no degrees of freedom for n - 1, so the deviation is 0. For
        // example, values 2 and 4 give mean 3, squares 2 and stdDev sqrt(2).
        stdDev = n > 1 ? Math.sqrt(squares / (n - 1)) : 0;
    }

    public double mean() {
        return mean;
    }

    public double stdDev() {
        return stdDev;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }
}
