/*
 * Reads NCBI taxonomy XML (a TaxaSet of Taxon elements) into TaxInfo records, either from a file
 * or from NCBI's E-utilities efetch service for a comma-separated list of taxonomy ids. The
 * service's base address is read from the system property ncbi.eutils.url, so that runs and tests
 * can point it at a local service.
 */
package edu.nornedor.med.icb.ncbi.tax

import groovy.xml.XmlSlurper
import groovy.xml.slurpersupport.GPathResult

class TaxInfoParser {
    /**
     * The system property that holds the E-utilities base address.
     */
    static final String EUTILS_URL_PROPERTY = 'ncbi.eutils.url'

    static final String DEFAULT_EUTILS_URL = 'https://eutils.ncbi.nlm.nih.gov/entrez/eutils'

    private final String taxIds
    private final File xmlFile

    /**
     * @param taxIds comma-separated taxonomy ids to fetch from efetch, e.g. "9606,10090"
     */
    TaxInfoParser(String taxIds) {
        this.taxIds = taxIds
    }

    TaxInfoParser(File xmlFile) {
        this.xmlFile = xmlFile
    }

    /**
     * The efetch address for the ids, e.g. BASE/efetch.fcgi?db=taxonomy&id=9606,10090&retmode=xml
     */
    URL efetchUrl() {
        String base = System.getProperty(EUTILS_URL_PROPERTY, DEFAULT_EUTILS_URL)
        new URL("${base}/efetch.fcgi?db=taxonomy&id=${URLEncoder.encode(taxIds.replaceAll(/\s/, ''), 'UTF-8')}&retmode=xml")
    }

    List<TaxInfo> parse() throws IOException {
        def slurper = new XmlSlurper(false, false)
        // NCBI's documents name a DTD on its server, which is not needed to read them.
        slurper.setFeature('http://apache.org/xml/features/nonvalidating/load-external-dtd', false)
        GPathResult taxaSet
        if (xmlFile != null) {
            taxaSet = slurper.parse(xmlFile)
        } else {
            efetchUrl().openStream().withStream { taxaSet = slurper.parse(it) }
        }
        List<TaxInfo> result = []
        taxaSet.Taxon.each { result << toTaxInfo(it) }
        result
    }

    private static TaxInfo toTaxInfo(GPathResult taxon) {
        def ti = new TaxInfo()
        ti.taxId = taxon.TaxId.text() as int
        ti.scientificName = taxon.ScientificName.text()
        taxon.OtherNames.'*'.each { name ->
            // Only plain named values are kept, the first of each kind.
            if (name.children().size() == 0 && !ti.otherNames.containsKey(name.name())) {
                ti.otherNames.put(name.name(), name.text())
            }
        }
        if (taxon.ParentTaxId.size()) {
            ti.parentTaxId = taxon.ParentTaxId.text() as int
        }
        ti.rank = textOrNull(taxon.Rank)
        ti.division = textOrNull(taxon.Division)
        if (taxon.GeneticCode.size()) {
            ti.geneticCode = new GeneticCode(id: taxon.GeneticCode.GCId.text() as int,
                    name: taxon.GeneticCode.GCName.text())
        }
        if (taxon.MitoGeneticCode.size()) {
            ti.mitoGeneticCode = new GeneticCode(id: taxon.MitoGeneticCode.MGCId.text() as int,
                    name: taxon.MitoGeneticCode.MGCName.text())
        }
        List<TaxInfo> lineage = new LinkedList<TaxInfo>()
        taxon.LineageEx.Taxon.each { item ->
            lineage << new TaxInfo(taxId: item.TaxId.text() as int,
                    scientificName: item.ScientificName.text(), rank: textOrNull(item.Rank))
        }
        ti.setLineage(lineage)
        ti.dateCreated = textOrNull(taxon.CreateDate)
        ti.dateUpdated = textOrNull(taxon.UpdateDate)
        ti.datePublished = textOrNull(taxon.PubDate)
        ti
    }

    private static String textOrNull(GPathResult element) {
        element.size() ? element.text() : null
    }
}
