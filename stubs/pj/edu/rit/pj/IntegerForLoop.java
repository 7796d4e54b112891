/*
 * Stand-in for Parallel Java's IntegerForLoop (edu.rit.pj), which no package registry serves:
 * only the members this project calls.
 */
package edu.rit.pj;

/**
 * The body of a parallel loop over integers: each call handles one chunk of the range.
 */
public abstract class IntegerForLoop {
    /**
     * Runs the loop body for the indices first..last, both included.
     */
    public abstract void run(int first, int last) throws Exception;
}
