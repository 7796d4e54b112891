/*
 * A genetic code of a taxonomy record: its NCBI id and name.
 */
package edu.nornedor.med.icb.ncbi.tax

class GeneticCode implements Serializable {
    int id
    String name

    @Override
    String toString() {
        "${id}:${name}"
    }
}
