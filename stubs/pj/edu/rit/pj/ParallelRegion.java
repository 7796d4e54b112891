/*
 * Stand-in for Parallel Java's ParallelRegion (edu.rit.pj), which no package registry serves:
 * only the members this project calls, running a loop's range on real threads.
 */
package edu.rit.pj;

import java.util.ArrayList;
import java.util.List;

/**
 * Code that a {@link ParallelTeam} executes; its loops run in parallel.
 */
public abstract class ParallelRegion {
    /** The team executing this region, set by {@link ParallelTeam#execute(ParallelRegion)}. */
    ParallelTeam team;

    public abstract void run() throws Exception;

    /**
     * Splits the range first..last (both included) into one contiguous chunk per team thread and
     * runs the loop on each chunk in its own thread; returns when all chunks are done.
     */
    public final void execute(final int first, final int last, final IntegerForLoop loop) throws Exception {
        final int count = last - first + 1;
        if (count <= 0) {
            return;
        }
        final int threads = Math.min(team == null ? 1 : team.getThreadCount(), count);
        final List<Thread> workers = new ArrayList<Thread>();
        final Exception[] failure = new Exception[1];
        for (int t = 0; t < threads; t++) {
            final int chunkFirst = first + (int) ((long) count * t / threads);
            final int chunkLast = first + (int) ((long) count * (t + 1) / threads) - 1;
            final Thread worker = new Thread(() -> {
                try {
                    loop.run(chunkFirst, chunkLast);
                } catch (Exception e) {
                    synchronized (failure) {
                        if (failure[0] == null) {
                            failure[0] = e;
                        }
                    }
                }
            });
            workers.add(worker);
            worker.start();
        }
        for (final Thread worker : workers) {
            worker.join();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
