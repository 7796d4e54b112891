/*
 * Registers the options shared by the list-based search modes. Once the engine is set up, it reads
 * the query file and these options into TiSimOptions: the query IDs, their indices, the result
 * limit, and the weighting, normalization and ranking choices. Subclasses supply only process, and
 * setupEngine lets a mode work on an engine of its own over the same counts.
 */
package edu.nornedor.med.icb.tissueinfo.similarity;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * A mode that searches with a list of query transcripts read from a file (one transcript ID per
 * line), and the options that rank the search's results.
 */
public abstract class ListSearchMode extends TiSimMode {
    @Override
    public void defineOptions(final JSAP jsap) throws JSAPException {
        jsap.registerParameter(new FlaggedOption("input").setStringParser(JSAP.STRING_PARSER).setRequired(true)
                .setShortFlag('i').setLongFlag("input").setHelp("File with the query transcript IDs, one per line."));
        // The default 0 reaches options.k, and ForwardMode applies the limit only when k is
        // greater than 0.
        jsap.registerParameter(new FlaggedOption("top").setStringParser(JSAP.INTEGER_PARSER).setDefault("0")
                .setShortFlag('k').setLongFlag("top").setHelp("Write only the k best transcripts (0: all)."));
        jsap.registerParameter(new Switch("use-weights").setShortFlag('w').setLongFlag("use-weights")
                .setHelp("Weigh each tissue by the share of query transcripts expressed in it."));
        jsap.registerParameter(new Switch("raw-counts").setLongFlag("raw-counts")
                .setHelp("Score the raw counts instead of counts normalized by the tissue's ESTs in the genome."));
        jsap.registerParameter(new Switch("rank-by-inverse-ranks").setLongFlag("rank-by-inverse-ranks")
                .setHelp("Rank by the sum of inverse per-query ranks instead of the sum of scores."));
        jsap.registerParameter(new Switch("rank-fusion").setLongFlag("rank-fusion")
                .setHelp("Rank by the sum of the rank by scores and the rank by inverse ranks."));
    }

    @Override
    public void interpretArguments(final JSAP jsap, final JSAPResult result, final TiSimOptions options) {
        final String filename = result.getString("input");
        // A set, so a transcript listed twice, or with surrounding spaces, is queried once, and
        // blank lines are skipped.
        final ObjectSet<String> queries = new ObjectOpenHashSet<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filename));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    queries.add(line.trim());
                }
            }
            options.queryAccessionCodes = queries;
            // Needs options.engine to be set already, as TiSimMode's contract for
            // interpretArguments states.
            options.queryAccessionCodeIndices = options.engine.transcriptIndices(queries);
            System.out.println(options.queryAccessionCodeIndices.length + " query transcripts read from " + filename);
            options.k = result.getInt("top");
            options.useWeights = result.getBoolean("use-weights");
            // Counts are normalized unless raw-counts is given.
            options.preProcessorChain = new PreProcessorChain(!result.getBoolean("raw-counts"));
            options.rankByScore = !result.getBoolean("rank-by-inverse-ranks");
            // When set, ForwardMode replaces the ranking chosen by rankByScore with the fused
            // ranks, so the two switches do not combine.
            options.rankFusionWithSpecificityRank = result.getBoolean("rank-fusion");
            // Weights are derived from the queries, so this must come after queryAccessionCodes is
            // filled.
            if (options.useWeights) {
                options.engine.setupTissueWeights(options.queryAccessionCodes, true);
            }
        } catch (IOException e) {
            System.err.println("Cannot read the query transcripts from " + filename + ": " + e.getMessage());
            // An unreadable query file ends the whole program with exit status 10 instead of
            // reaching the caller as an exception.
            System.exit(10);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Gives the options an engine of their own over the same counts data set, so that its tissue
     * weights can differ from the given engine's.
     */
    protected static void setupEngine(final TiSimOptions options, final TissueESTCountsReader reader,
                                      final int[][] transcriptCounts, final TiSimilarity engine) throws IOException {
        // Shares the given engine's parallel team and genome filter, so the new engine screens the
        // same transcripts.
        options.engine = new TiSimilarity(reader, transcriptCounts, engine.getParallelTeam(), engine.getGenomeFilter());
    }
}
