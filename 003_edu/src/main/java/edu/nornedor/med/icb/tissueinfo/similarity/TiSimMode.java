package edu.nornedor.med.icb.tissueinfo.similarity;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;

/**
 * A mode of the TiSimilarity program: it adds its options to the command line, reads them once
 * the engine is set up, then does its work.
 */
public abstract class TiSimMode {
    /** Registers the mode's command line options. */
    public void defineOptions(final JSAP jsap) throws JSAPException {
    }

    /** Reads the mode's options; options.engine is already set up. */
    public void interpretArguments(final JSAP jsap, final JSAPResult result, final TiSimOptions options) {
    }

    /** Does the mode's work, writing to options.output. */
    public abstract void process(TiSimOptions options);
}
