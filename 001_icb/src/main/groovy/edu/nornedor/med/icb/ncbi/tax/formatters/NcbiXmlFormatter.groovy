/*
 * Builds an NCBI-style taxonomy XML document for one TaxInfo while the object is constructed, and
 * keeps the text so format() can return it. formatText writes the elements through a MarkupBuilder
 * into an in-memory StringWriter, then puts an XML declaration in front of the markup.
 */
package edu.nornedor.med.icb.ncbi.tax.formatters

import edu.nornedor.med.icb.ncbi.tax.TaxInfo

import groovy.xml.MarkupBuilder

/**
 * Formats the taxonomy info to NCBI XML format.
 */
class NcbiXmlFormatter implements TaxInfoFormatter {
    private final boolean prettyPrintXml
    /**
     * Filled in once by the constructor, so every format() call returns the same string.
     */
    private String formattedText

    /**
     * prettyPrintXml must be assigned before formatText runs, because formatText reads it.
     */
    public NcbiXmlFormatter(TaxInfo ti, boolean prettyPrintXml) {
        this.prettyPrintXml = prettyPrintXml
        formatText(ti)
    }

    @Override
    public String format() {
        return formattedText
    }

    void formatText(TaxInfo taxInfo) {
        // output taxonomic info in NCBI XML format
        String indent
        // Only the indentation differs: four spaces per level when pretty printing, none
        // otherwise.
        if (prettyPrintXml) {
            indent = '    '
        } else {
            indent = ""
        }
        def writer = new StringWriter()
        def pp = new IndentPrinter(new PrintWriter(writer), indent)
        def xml = new MarkupBuilder(pp)
        xml.TaxaSet() {
            Taxon() {
                TaxId(taxInfo.taxId)
                ScientificName(taxInfo.scientificName)
                // Groovy truth skips null or empty values, so a parentTaxId of 0 or an empty rank
                // also leaves its element out.
                if (taxInfo.otherNames) {
                    OtherNames() {
                        if (taxInfo.otherNames.GenbankCommonName) {
                            GenbankCommonName(taxInfo.otherNames.GenbankCommonName)
                        }
                        if (taxInfo.otherNames.CommonName) {
                            CommonName(taxInfo.otherNames.CommonName)
                        }
                    }
                }
                if (taxInfo.parentTaxId) {
                    ParentTaxId(taxInfo.parentTaxId)
                }
                if (taxInfo.rank) {
                    Rank(taxInfo.rank)
                }
                if (taxInfo.division) {
                    Division(taxInfo.division)
                }
                if (taxInfo.geneticCode) {
                    GeneticCode() {
                        // The id and name are written unchecked, so each present code always
                        // yields both child elements.
                        GCId(taxInfo.geneticCode.id)
                        GCName(taxInfo.geneticCode.name)
                    }
                }
                if (taxInfo.mitoGeneticCode) {
                    MitoGeneticCode() {
                        MGCId(taxInfo.mitoGeneticCode.id)
                        MGCName(taxInfo.mitoGeneticCode.name)
                    }
                }
                // TODO: set attribute "leaf" to false on the lineage taxa.
                if (taxInfo.lineage) {
                    LineageEx() {
                        // Lineage entries keep their list order and carry only TaxId,
                        // ScientificName and Rank.
                        taxInfo.lineage.each { TaxInfo lineageItem ->
                            Taxon() {
                                TaxId(lineageItem.taxId)
                                ScientificName(lineageItem.scientificName)
                                Rank(lineageItem.rank)
                            }
                        }
                    }
                }
                // Dates are written as their string form, without explicit formatting.
                if (taxInfo.dateCreated) {
                    CreateDate(taxInfo.dateCreated)
                }
                if (taxInfo.dateUpdated) {
                    UpdateDate(taxInfo.dateUpdated)
                }
                if (taxInfo.datePublished) {
                    PubDate(taxInfo.datePublished)
                }
            }
        }

        // Manually add XML header including encoding.
        formattedText = '<?xml version="1.0" encoding="UTF-8"?>'

        if (prettyPrintXml) {
            // The break puts the declaration on its own line ahead of the indented markup.
            formattedText += '\n' // add a line break if pretty printing is used
        }

        formattedText += writer.toString()
    }
}
