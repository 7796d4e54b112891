/*
 * Holds one sample's name, file name, pair indicator string and pairing value. It renders them as
 * a tab-separated row whose column order matches tsvHeaderString, or as a bracketed comma list. It
 * also splits the indicator string into a two-item list, and keeps a separate fileFound flag.
 */
package org.vallafen.groovySupport.sample

/**
 * Object representing sample details. A sample contains:
 * <ul>
 *     <li>a sample name.</li>
 *     <li>a filename or base filename for the sample.</li>
 *     <li>an optional pair indicators string (comma-separated list of two strings representing the two indicators of paired-end data).</li>
 *     <li>a pairing parameter.</li>
 * </ul>
 */
class SampleDetails {
    String sampleName
    String filename
    String pairIndicators = "_1,_2"
    int pairing=0

    /**
     * Returns null unless splitting on commas yields exactly two parts: "_1,_2" gives [_1, _2],
     * while "_1" or "a,b,c" gives null.
     */
    List<String> pairIndicatorsList() {
        if (pairIndicators) {
            String[] pairIndicatorsArray = pairIndicators.split(",")

            if (pairIndicatorsArray.length == 2) {
                return [pairIndicatorsArray[0], pairIndicatorsArray[1]]
            }
        }
        return null
    }

    public String toTsvString() {
        // Keep this order in step with tsvHeaderString so rows line up under the header.
        [sampleName, filename, pairIndicators, pairing].join("\t")
    }

    static public String tsvHeaderString() {
        ["sampleName", "filename", "pairIndicators", "pairing"].join("\t")
    }

    public String toString() {
        "[" + [sampleName, filename, pairIndicators, pairing].join(",") + "]"
    }

    /**
     * This flag is left out of the TSV and toString output.
     */
    private boolean fileFound

    boolean getFileFound() {
        return fileFound
    }

    boolean isFileFound() {
        return fileFound
    }

    void setFileFound(boolean fileFound) {
        this.fileFound = fileFound
    }
}
