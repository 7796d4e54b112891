package edu.priridor.crover.tools.tissue;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

/**
 * Counts the ESTs of a set of accession codes per tissue. A curated tissue name that ends in
 * {@value #CANCER_SUFFIX} (for example "liver/cancer") marks an EST from a cancer library of that
 * tissue ("liver"). Accessions without tissue information are left out.
 */
public class TissueSummary {
    /** Suffix of the tissue names of cancer libraries. */
    public static final String CANCER_SUFFIX = "/cancer";

    /** ESTs per tissue, in the order the tissues were first seen. */
    private final Object2IntMap<String> counts = new Object2IntLinkedOpenHashMap<String>();

    /** Cancer ESTs per tissue. */
    private final Object2IntMap<String> cancerCounts = new Object2IntLinkedOpenHashMap<String>();

    public TissueSummary(final String[] acs, final TissueInfo tissueInfo) throws TissueInfoNotAvailableException {
        for (final String tissueName : tissueInfo.getTissues(acs)) {
            if (tissueName == null) {
                continue;
            }
            String tissue = tissueName;
            if (tissue.endsWith(CANCER_SUFFIX)) {
                tissue = tissue.substring(0, tissue.length() - CANCER_SUFFIX.length());
                cancerCounts.put(tissue, cancerCounts.getInt(tissue) + 1);
            }
            counts.put(tissue, counts.getInt(tissue) + 1);
        }
    }

    /** The tissues in which at least one EST was found. */
    public String[] expressedIn() {
        return counts.keySet().toArray(new String[counts.size()]);
    }

    /** The number of ESTs found in the tissue. */
    public int numExpressedIn(final String tissue) {
        return counts.getInt(tissue);
    }

    /** The number of ESTs of the tissue that come from cancer libraries (cancer true) or not. */
    public int numCancerInTissue(final String tissue, final boolean cancer) {
        final int cancerCount = cancerCounts.getInt(tissue);
        return cancer ? cancerCount : counts.getInt(tissue) - cancerCount;
    }
}
