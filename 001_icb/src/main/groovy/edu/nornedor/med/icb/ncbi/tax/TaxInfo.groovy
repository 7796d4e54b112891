/*
 * Holds one taxonomy node's record: its id, parent id, names, rank, division, genetic codes, date
 * strings and its ancestor list. Assigning the lineage through setLineage also rebuilds a set of
 * the ancestors' ids, which partOfFamily checks instead of walking the list. toString renders the
 * fields as indented lines for display.
 */
package edu.nornedor.med.icb.ncbi.tax

class TaxInfo implements Serializable {
    int taxId
    int parentTaxId
    String scientificName
    String rank
    String division
    GeneticCode geneticCode
    GeneticCode mitoGeneticCode
    /**
     * Starts empty, which matches the empty id set below.
     */
    List<TaxInfo> lineage = new LinkedList<TaxInfo>()
    String dateCreated
    String dateUpdated
    String datePublished
    Map<String, String> otherNames = new LinkedHashMap<String, String>()
    /**
     * Filled only by setLineage, so it reflects the list as it was when assigned, not later
     * in-place edits.
     */
    Set<Integer> lineageTaxIds = new HashSet<Integer>()

    // Keeps lineageTaxIds in step with the lineage list
    void setLineage(final List<TaxInfo> lineage) {
        this.lineage = lineage
        // On null the list is stored but the old id set is kept as is.
        if (lineage != null) {
            lineageTaxIds.clear()
            for (TaxInfo item : lineage) {
                lineageTaxIds.add(item.getTaxId())
            }
        }
    }

    /**
     * True for the node itself or any recorded ancestor; with taxId 10 and lineage ids {5, 1}, 5
     * gives true, 7 gives false, null gives false.
     */
    boolean partOfFamily(Integer taxIdToFind) {
        (taxIdToFind != null) && (taxId == taxIdToFind || lineageTaxIds.contains(taxIdToFind))
    }

    @Override public String toString() {
        def sb = new StringBuilder()
        sb.append("taxId:").append(taxId).append('\n')
        sb.append("  parentTaxId:").append(parentTaxId).append('\n')
        sb.append("  scientificName:").append(scientificName).append('\n')
        sb.append("  rank:").append(rank).append('\n')
        sb.append("  division:").append(division).append('\n')
        if (geneticCode != null) {
            sb.append("  geneticCode:").append(geneticCode.toString()).append('\n')
        } else {
            sb.append("  geneticCode:NULL\n")
        }
        if (mitoGeneticCode != null) {
            sb.append("  mitoGeneticCode:").append(mitoGeneticCode.toString()).append('\n')
        } else {
            sb.append("  mitoGeneticCode:NULL\n")
        }
        sb.append("  dateCreated:").append(dateCreated).append('\n')
        sb.append("  dateUpdated:").append(dateUpdated).append('\n')
        sb.append("  datePublished:").append(datePublished).append('\n')

        sb.append("  otherNames:[")
        def n = 0
        if (otherNames != null) {
            for (String key : otherNames.keySet()) {
                String name = otherNames.get(key)
                // Comparing the old count adds a comma before every entry but the first, giving
                // "a=x,b=y".
                if (n++ > 0) {
                    sb.append(',')
                }
                sb.append(key).append("=").append(name)
            }
        }
        sb.append("]\n")


        sb.append("  lineage:[")
        def m = 0
        // Each ancestor prints as id:name, in list order.
        for (TaxInfo parent : lineage) {
            if (m++ > 0) {
                sb.append(',')
            }
            sb.append(parent.getTaxId()).append(':').append(parent.getScientificName())
        }
        sb.append("]\n")
        sb.toString()
    }
}
