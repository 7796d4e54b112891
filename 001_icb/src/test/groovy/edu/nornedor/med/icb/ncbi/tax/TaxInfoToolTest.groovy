/*
 * Reads a taxonomy record from a file and writes it back through NcbiXmlFormatter to check that
 * the round trip keeps the record. It then fetches several ids from a local process reached
 * through the ncbi.eutils.url property.
 */
package edu.nornedor.med.icb.ncbi.tax

import edu.nornedor.med.icb.ncbi.tax.formatters.NcbiXmlFormatter
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

class TaxInfoToolTest {
    /**
     * The path is resolved against the working directory, and the folder holds one XML file per
     * taxonomy id.
     */
    static final File RECORDS = new File('../stubs/taxonomy')

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    @Test
    void readsFileAndFormatsItBack() {
        TaxInfo human = TaxInfoTool.taxInfoFactory(new File(RECORDS, '9606.xml'))[0]
        assertEquals('Homo sapiens', human.scientificName)
        // The parser keeps only childless OtherNames entries, taking the first of each kind.
        assertEquals([GenbankCommonName: 'human', CommonName: 'man'], human.otherNames)
        assertEquals('1:Standard', human.geneticCode.toString())
        assertTrue(human.partOfFamily(TaxInfoTool.MAMMALIA_FAMILY_TAX_ID))
        // partOfFamily holds for the record's own id as well as for ids in its lineage.
        assertTrue(human.partOfFamily(9606))
        assertFalse(human.partOfFamily(9989))

        File again = folder.newFile('again.xml')
        again.text = new NcbiXmlFormatter(human, true).format()
        // Equal toString results show that formatting and parsing agree on every printed field.
        assertEquals(human.toString(), TaxInfoTool.taxInfoFactory(again)[0].toString())
    }

    @Test
    void fetchesIdsFromEfetchService() {
        Process stub = new ProcessBuilder('java', '../stubs/NcbiEfetchStub.java', '0', RECORDS.path)
                .redirectErrorStream(true).start()
        try {
            // The port is the last word of the process's first output line.
            String port = stub.inputStream.newReader().readLine().tokenize()[-1]
            System.setProperty(TaxInfoParser.EUTILS_URL_PROPERTY, "http://127.0.0.1:${port}")
            // Spaces in the id list are removed before the request is made. Only 9606 and 10090
            // come back, in request order.
            List<TaxInfo> found = TaxInfoTool.taxInfoFactory('9606, 12345,10090')
            assertEquals([9606, 10090], found*.taxId)
            assertEquals('Rodents', found[1].division)
            assertEquals(862507, found[1].lineage[-1].taxId)
        } finally {
            // Clearing the property sends later code in the same JVM back to the default address.
            System.clearProperty(TaxInfoParser.EUTILS_URL_PROPERTY)
            stub.destroy()
        }
    }
}
