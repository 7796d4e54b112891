package edu.priridor.crover.tools.tissue;

/**
 * A store of tissue information for EST accession codes.
 */
public interface TissueInfo {
    /** The details of an accession, or null when it is unknown. */
    TissueDetails getDetails(String ac) throws TissueInfoNotAvailableException;

    /** The tissue of an accession, or null when it is unknown. */
    String getTissue(String ac) throws TissueInfoNotAvailableException;

    /** The tissues of the accessions, in the same order; null for unknown ones. */
    String[] getTissues(String[] ac) throws TissueInfoNotAvailableException;

    /** The development stage of an accession, or null when it is unknown. */
    String getDevStage(String ac) throws TissueInfoNotAvailableException;

    /** The organism of an accession, or null when it is unknown. */
    String getOrganism(String ac) throws TissueInfoNotAvailableException;

    /** Records the details of an accession. */
    void addInfo(String ac, String tissue, String organism, String devStage) throws TissueInfoNotAvailableException;

    /** Removes the store. */
    void destroy() throws TissueInfoNotAvailableException;

    /** Removes all records of the store. */
    void empty() throws TissueInfoNotAvailableException;

    /** Starts a series of changes. */
    void begin() throws TissueInfoNotAvailableException;

    /** Ends a series of changes. */
    void end() throws TissueInfoNotAvailableException;
}
