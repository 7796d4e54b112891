/*
 * Single-method contract: format() returns a formatter's rendered taxonomy text.
 */
package edu.nornedor.med.icb.ncbi.tax.formatters

interface TaxInfoFormatter {
    String format()
}
