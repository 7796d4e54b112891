/*
 * Stand-in for Parallel Java's ParallelTeam (edu.rit.pj), which no package registry serves: only
 * the members this project calls, running a region's loops on real threads.
 */
package edu.rit.pj;

/**
 * A team of threads that executes parallel regions.
 */
public class ParallelTeam {
    private final int threadCount;

    /** A team with one thread per available processor. */
    public ParallelTeam() {
        this(Runtime.getRuntime().availableProcessors());
    }

    public ParallelTeam(final int threadCount) {
        this.threadCount = Math.max(1, threadCount);
    }

    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Runs the region with this team; the loops it executes are shared out among the team's
     * threads. Returns when the region is done, rethrowing the first exception a thread raised.
     */
    public void execute(final ParallelRegion region) throws Exception {
        region.team = this;
        try {
            region.run();
        } finally {
            region.team = null;
        }
    }
}
