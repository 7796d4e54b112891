package edu.nornedor.med.icb.tissueinfo.similarity;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

/**
 * What {@link TissueESTCountsWriter} and {@link TissueESTCountsReader} share: the names of the
 * files of a counts data set (all start with its basename) and the maps between tissues,
 * transcripts and their indices.
 */
public abstract class TissueESTCountsHelper {
    /** The prefix of the data set's file names. */
    protected final String basename;
    /** Transcript accession code to its index in the counts stream. */
    protected Object2IntMap<String> ac2IndexMap = new Object2IntOpenHashMap<String>();
    /** Tissue name to tissue index. */
    protected final Object2IntMap<String> tissue2IndexMap = new Object2IntOpenHashMap<String>();
    /** Tissue index to tissue name. */
    protected final Int2ObjectMap<String> index2TissueMap = new Int2ObjectOpenHashMap<String>();
    /** ESTs per tissue over all transcripts of the scanned genome. */
    protected int[] tissueEstMatchCount;

    protected TissueESTCountsHelper(final String basename) {
        this.basename = basename;
        tissue2IndexMap.defaultReturnValue(-1);
    }

    /** The delta-coded counts. */
    public static String getCountsDataFilename(final String basename) {
        return basename + ".counts";
    }

    /** The gamma-coded offsets of each transcript's counts. */
    public static String getOffsetFilename(final String basename) {
        return basename + ".offsets";
    }

    /** The serialized map of transcript accession codes to their indices. */
    public static String getQuerySequenceToOffsetFilename(final String basename) {
        return basename + ".ac2index";
    }

    /** The data set's properties. */
    public static String getPropertiesFilename(final String basename) {
        return basename + ".properties";
    }

    /** One "tissue TAB index" line per tissue. */
    public static String getTissueIndicesFilename(final String basename) {
        return basename + ".tissues";
    }

    /** One "tissue TAB ESTs in the genome" line per tissue. */
    public static String getTissueEstMatchCounts(final String basename) {
        return basename + ".tissue-est-counts";
    }

    public boolean hasTissueType(final String tissue) {
        return tissue2IndexMap.containsKey(tissue);
    }

    /** The index of a tissue, or -1 when it is not known. */
    public int getTissueIndex(final String tissue) {
        return tissue2IndexMap.getInt(tissue);
    }

    /** The name of the tissue with this index. */
    public String getTissueType(final int tissueIndex) {
        return index2TissueMap.get(tissueIndex);
    }

    /** The number of tissues known. */
    public int getTissueCount() {
        return tissue2IndexMap.size();
    }
}
