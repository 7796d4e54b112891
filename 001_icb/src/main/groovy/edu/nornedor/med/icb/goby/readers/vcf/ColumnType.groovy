/*
 * Types of the values a VCF column holds.
 */
package edu.nornedor.med.icb.goby.readers.vcf

enum ColumnType {
    Integer,
    Float
}
