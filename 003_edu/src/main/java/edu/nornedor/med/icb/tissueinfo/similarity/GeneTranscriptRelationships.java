package edu.nornedor.med.icb.tissueinfo.similarity;

import edu.nornedor.med.icb.identifier.IndexedIdentifier;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.io.FastBufferedReader;
import it.unimi.dsi.io.LineIterator;
import it.unimi.dsi.lang.MutableString;

import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Which transcripts are products of which genes. Genes are numbered 0, 1, 2, ... as they are
 * added; transcripts are known by their indices.
 */
public class GeneTranscriptRelationships {
    /** Gene index to gene identifier. */
    public final Int2ObjectMap<MutableString> geneIndex2GeneId = new Int2ObjectOpenHashMap<MutableString>();
    /** Gene identifier to gene index. */
    public final Object2IntMap<String> geneId2Index = new Object2IntOpenHashMap<String>();
    /** Gene index to the indices of its transcripts. */
    private final Int2ObjectMap<IntSet> gene2TranscriptSet = new Int2ObjectOpenHashMap<IntSet>();
    /** Transcript index to the index of its gene (the last one given). */
    private final Int2IntMap transcript2GeneMap = new Int2IntOpenHashMap();

    public GeneTranscriptRelationships() {
        transcript2GeneMap.defaultReturnValue(-1);
    }

    /**
     * Records that the transcript is a product of the gene.
     */
    public void addRelationship(final MutableString geneId, final int transcriptIndex) {
        final String id = geneId.toString();
        int geneIndex;
        if (geneId2Index.containsKey(id)) {
            geneIndex = geneId2Index.getInt(id);
        } else {
            geneIndex = geneId2Index.size();
            geneId2Index.put(id, geneIndex);
            geneIndex2GeneId.put(geneIndex, geneId.copy().compact());
            gene2TranscriptSet.put(geneIndex, new IntOpenHashSet());
        }
        gene2TranscriptSet.get(geneIndex).add(transcriptIndex);
        transcript2GeneMap.put(transcriptIndex, geneIndex);
    }

    /**
     * Reads a file of "gene transcript" lines (tab or space separated, # starts a comment),
     * numbering the transcripts in the order they first appear.
     *
     * @return the transcript identifiers and their indices
     */
    public IndexedIdentifier load(final String filename) throws IOException {
        return load(filename, null);
    }

    /**
     * Same as {@link #load(String)}, but transcripts get their indices in the engine's counts
     * data set; pairs whose transcript is not there are left out.
     */
    public IndexedIdentifier load(final String filename, final TiSimilarity engine) throws IOException {
        final IndexedIdentifier transcripts = new IndexedIdentifier();
        FastBufferedReader reader = null;
        try {
            reader = new FastBufferedReader(new FileReader(filename));
            final LineIterator lines = new LineIterator(reader);
            while (lines.hasNext()) {
                final MutableString line = lines.next();
                if (line.startsWith("#") || line.trim().length() == 0) {
                    continue;
                }
                final String[] tokens = line.toString().trim().split("[\t ]+");
                final MutableString transcriptId = new MutableString(tokens[1]);
                int transcriptIndex;
                if (engine == null) {
                    transcriptIndex = transcripts.registerIdentifier(transcriptId);
                } else if (engine.getReader().hasSequence(tokens[1])) {
                    transcriptIndex = engine.getTranscriptIndex(tokens[1]);
                    transcripts.put(transcriptId, transcriptIndex);
                } else {
                    continue;
                }
                addRelationship(new MutableString(tokens[0]), transcriptIndex);
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return transcripts;
    }

    /** The genes of the transcripts. */
    public IntSet transcript2Genes(final int[] transcriptIndices) {
        final IntSet genes = new IntOpenHashSet();
        for (final int transcriptIndex : transcriptIndices) {
            final int gene = transcript2GeneMap.get(transcriptIndex);
            if (gene != -1) {
                genes.add(gene);
            }
        }
        return genes;
    }

    /** The transcripts of the genes. */
    public IntSet gene2Transcripts(final IntSet geneIndices) {
        final IntSet transcripts = new IntOpenHashSet();
        for (final int geneIndex : geneIndices) {
            transcripts.addAll(getTranscriptSet(geneIndex));
        }
        return transcripts;
    }

    /** The gene of a transcript, or -1 when it has none. */
    public int transcript2Gene(final int transcriptIndex) {
        return transcript2GeneMap.get(transcriptIndex);
    }

    /** The transcripts of a gene (empty for an unknown gene). */
    public IntSet getTranscriptSet(final int geneIndex) {
        final IntSet transcripts = gene2TranscriptSet.get(geneIndex);
        return transcripts == null ? new IntOpenHashSet() : transcripts;
    }

    public MutableString getGeneId(final int geneIndex) {
        return geneIndex2GeneId.get(geneIndex);
    }

    public int getNumberOfGenes() {
        return geneIndex2GeneId.size();
    }
}
