package edu.priridor.crover.tools.tissue;

/**
 * What is known of the library an EST comes from: its organism, tissue and development stage, as
 * written in the source (raw).
 */
public class TissueDetails {
    private String organism;
    private String rawTissue;
    private String rawDevStage;

    public String getOrganism() {
        return organism;
    }

    public void setOrganism(final String organism) {
        this.organism = organism;
    }

    public String getRawTissue() {
        return rawTissue;
    }

    public void setRawTissue(final String rawTissue) {
        this.rawTissue = rawTissue;
    }

    public String getRawDevStage() {
        return rawDevStage;
    }
}
