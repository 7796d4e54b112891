package edu.nornedor.med.icb.tissueinfo.similarity.clustering;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

/**
 * Class for storing information about one cluster.
 */
public class Cluster {
    /**
     * stores the score/value of the cluster as provided by the algorithm.
     */
    public double score1;
    /**
     * Tertiary score with a value depending on the producer of this cluster.
     */
    public double score2;
    /**
     * Another tertiary score with a value depending on the producer of this cluster.
     */
    public double score3;

    /**
     * Retrieves the set of transcript IDs in this cluster.
     *
     * @return the transcript IDs of this cluster
     */
    public ObjectSet<String> getTranscriptIds() {
        // The live set is returned, so changes a caller makes to it, such as the retainAll in
        // FilterClusters, change this cluster directly.
        return transcriptIds;
    }

    /**
     * Replaces the internal transcript id storage by a given ObjectSet.
     *
     * @param transcriptIds the new set of transcript IDs
     */
    public void setTranscriptIds(final ObjectSet<String> transcriptIds) {
        // The given set is stored as is, so later adds through this cluster also show up in the
        // caller's set.
        this.transcriptIds = transcriptIds;
    }

    /**
     * A set of transcript IDs which belong to this cluster.
     */
    private ObjectSet<String> transcriptIds = new ObjectOpenHashSet<String>();

    /**
     * Adds a new transcript ID to this cluster.
     *
     * @param transcriptId the transcript ID to add
     */
    public void add(final String transcriptId) {
        // An id already present leaves the set and its size unchanged, so a repeated id is kept
        // only once.
        transcriptIds.add(transcriptId);
    }

    /**
     * Returns the size of the cluster. ie num of transcripts.
     *
     * @return the number of transcripts in this cluster
     */
    public int size() {
        return transcriptIds.size();
    }

    /**
     * Checks whether this cluster contains a transcript with the given id.
     *
     * @param id the transcript id to look for
     * @return true if the transcript is part of this cluster
     */
    public boolean contains(final String id) {
        return transcriptIds.contains(id);
    }
}
