/*
 * Single-method contract: format() returns a formatter's rendered text.
 */
package edu.nornedor.med.icb.ncbi.pubmed.formatters

interface PubMedInfoFormatter {
    String format()
}
