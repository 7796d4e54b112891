/*
 * Checks how DbColumnDetails splits column groups, tracks minimum and maximum values and prints
 * itself. It also checks SampleDetails' pair indicators and TSV output, and the messages
 * CurlSupport gives for curl exit codes.
 */
package org.vallafen.groovySupport

import edu.nornedor.med.icb.goby.readers.vcf.ColumnType
import org.apache.lucene.document.Field
import org.junit.Test
import org.vallafen.groovySupport.db.DbColumnDetails
import org.vallafen.groovySupport.sample.SampleDetails

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertNull
import static org.junit.Assert.assertTrue

class DetailsTest {
    @Test
    void columnGroupsAndMinMax() {
        def column = new DbColumnDetails(dbColumnName: 'qual', columnType: 'Float',
                field: new Field('qual', '1.5', Field.Store.YES, Field.Index.NOT_ANALYZED))
        // Groups are split on commas and trimmed.
        column.defineGroups('INFO, scores')
        assertEquals(['INFO', 'scores'], column.columnGroups)
        // defaultMinMaxValues resets the range for a type, and each observed value widens it.
        // After 1.5 and then -2.0, the minimum is -2.0 and the maximum is 1.5.
        column.defaultMinMaxValues(ColumnType.Float)
        column.observeMinMax(1.5f)
        column.observeMinMax(-2.0f)
        assertEquals(-2.0f, column.minValue, 0f)
        assertEquals(1.5f, column.maxValue, 0f)
        String text = column.toString()
        // toString prints each property on its own line indented by three spaces. The field
        // appears in Lucene's Field.toString form.
        assertTrue(text.contains('   field=stored,indexed<qual:1.5>'))
        assertTrue(text.contains('   minValue=-2.0\n   maxValue=1.5'))

        // Resetting for Integer drops the earlier float bounds, so observing 5 and then 3 gives 3
        // and 5.
        column.defaultMinMaxValues(ColumnType.Integer)
        column.observeMinMax(5)
        column.observeMinMax(3)
        assertEquals([3, 5], [column.minValue, column.maxValue])
        // A null type leaves both bounds as empty strings.
        column.defaultMinMaxValues(null)
        assertEquals(['', ''], [column.minValue, column.maxValue])
    }

    @Test
    void sampleDetailsAsTsv() {
        def sample = new SampleDetails(sampleName: 's1', filename: 'reads', pairing: 1)
        // With pairing 1 and no indicators given, the list defaults to _1 and _2.
        assertEquals(['_1', '_2'], sample.pairIndicatorsList())
        assertEquals('sampleName\tfilename\tpairIndicators\tpairing', SampleDetails.tsvHeaderString())
        assertEquals('s1\treads\t_1,_2\t1', sample.toTsvString())
        sample.pairIndicators = 'a,b,c'
        // Three indicators give null rather than a list.
        assertNull(sample.pairIndicatorsList())
    }

    @Test
    void curlExitCodes() {
        assertEquals('Failed to connect to host.', CurlSupport.exitStatus(7))
        // A code with no known message falls back to "Unknown error".
        assertEquals('Unknown error', CurlSupport.exitStatus(10))
    }
}
