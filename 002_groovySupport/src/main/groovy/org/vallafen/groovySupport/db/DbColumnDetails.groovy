/*
 * Holds the settings for one database column: its names, type, comma-separated groups, index and
 * sort flags, a Lucene field, and running minimum and maximum values. defaultMinMaxValues must run
 * before observeMinMax, so that the starting extremes are values the first observed cell replaces.
 */
package org.vallafen.groovySupport.db

import edu.nornedor.med.icb.goby.readers.vcf.ColumnType
import org.apache.lucene.document.Fieldable

class DbColumnDetails {

    String dbColumnName
    String columnName
    String columnType
    List<String> columnGroups=[]
    int columnNum
    boolean indexed
    boolean sortable
    Fieldable field

    /**
     * The column in the source data for this column.
     */
    int sourceColumnNum
    Object minValue
    Object maxValue
    boolean hasPosInf
    boolean hasNegInf
    boolean hasNan

    void defineGroups(def groups) {
        columnGroups.clear()
        // Accepts any object through toString, so "a, b" gives ["a", "b"], while a null or empty
        // value leaves the list empty.
        if (groups) columnGroups.addAll(groups.toString().split(",").collect({it.trim()}))

    }

    void defaultMinMaxValues(ColumnType fieldType) {
        // Set default min-max values so that the first observed value replaces them
        switch (fieldType) {
            case ColumnType.Float:
                // -Float.MAX_VALUE is the most negative finite float, whereas Float.MIN_VALUE
                // would be the smallest positive one.
                maxValue = -Float.MAX_VALUE
                minValue = Float.MAX_VALUE
                hasPosInf = hasNegInf = hasNan = false
                break
            case ColumnType.Integer:
                maxValue = Integer.MIN_VALUE
                minValue = Integer.MAX_VALUE
                hasPosInf = hasNegInf = hasNan = false
                break
            default:
                maxValue = ""
                minValue = ""
                hasPosInf = hasNegInf = hasNan = false

        }
    }

    void  observeMinMax(def numericCell) {
        // Groovy picks the Math.min and Math.max overload at run time. After the Integer defaults,
        // observing 5 and then 3 leaves min 3 and max 5.
        minValue=Math.min(minValue,numericCell)
        maxValue=Math.max(maxValue,numericCell)
    }
    String toString(){
        def parts = []
        parts << "   dbColumnName=${dbColumnName}"
        parts <<  "   columnName=${columnName}"
        parts <<  "   columnType=${columnType}"
        parts <<  "   columnGroups=${columnGroups}"
        parts <<  "   columnNum=${columnNum}"
        parts <<  "   indexed=${indexed}"
        parts <<  "   sortable=${sortable}"
        parts <<  "   field=${field}"
        parts <<  "   sourceColumnNum=${sourceColumnNum}"
        parts <<  "   minValue=${minValue}"
        parts <<  "   maxValue=${maxValue}"
        parts <<  "   hasPosInf=${hasPosInf}"
        parts <<  "   hasNegInf=${hasNegInf}"
        parts <<  "   hasNan=${hasNan}]\n\n"
       return parts.join("\n")
    }
}
