/*
 * Checks the PubMed formatters and two derived PubMedInfo properties against exact text built from
 * one record whose authors carry accents and whose title holds a line break, a percent sign and an
 * ampersand. The BibTeX case compares the whole output, while the other cases check prefixes,
 * fragments and suffixes.
 */
package edu.nornedor.med.icb.ncbi.pubmed

import edu.nornedor.med.icb.ncbi.pubmed.formatters.BibTexFormatter
import edu.nornedor.med.icb.ncbi.pubmed.formatters.EndNoteFormatter
import edu.nornedor.med.icb.ncbi.pubmed.formatters.JsonFormatter
import edu.nornedor.med.icb.ncbi.pubmed.formatters.PubMedInfoFormatter
import edu.nornedor.med.icb.ncbi.pubmed.formatters.XmlFormatter
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

class PubMedFormattersTest {
    /**
     * Accented names, a newline in the title, and characters that are special to BibTeX, HTML and
     * URLs make each formatter's escaping visible in its output.
     */
    private static PubMedInfo record() {
        new PubMedInfo(pubMedId: 18433351, empty: false,
                authors: ['José Müller', 'Ann Lee'], authorsShort: ['Müller-Pérez, J', 'Lee A'],
                articleTitle: 'Oral absorption:\nrationale for 50% & more', journalTitle: 'Expert Opin',
                yearCreated: '2008', dateCreated: '2008 Apr', journalVol: '4', pages: '553-65',
                articleUri: 'http://example.org/?a=1&b=2', DOI: '10.1/x')
    }

    @Test
    void bibTexEntry() {
        PubMedInfoFormatter formatter = new BibTexFormatter(record())
        // The key MullerPerez2008 and the author list show that accents are stripped and that the
        // hyphen is dropped from the key. The title's newline becomes a space, and % and & are
        // backslash-escaped, in the URL as well.
        assertEquals('@article{MullerPerez2008,\n' +
                '  author = {Jose Muller and Ann Lee},\n' +
                '  title = {Oral absorption: rationale for 50\\% \\& more},\n' +
                '  journal = {Expert Opin},\n  year = {2008},\n  volume = {4},\n  pages = {553-65},\n' +
                '  pmid = {18433351},\n  URL = {http://example.org/?a=1\\&b=2}\n}\n', formatter.format())
    }

    @Test
    void endNoteRecordKeepsUrlAndStripsAccents() {
        String text = new EndNoteFormatter(record()).format()
        // EndNote output leaves % and & unescaped in both the title and the URL.
        assertTrue(text.startsWith('%0 Journal Article\n%1 18433351\n%T Oral absorption: rationale for 50% & more\n'))
        assertTrue(text.contains('%U http://example.org/?a=1&b=2\n'))
        // The %A lines come from authorsShort with accents stripped, and the record ends with a
        // blank line.
        assertTrue(text.endsWith('%A Muller-Perez, J\n%A Lee A\n\n'))
        // A PubMedInfo with no fields set formats to nothing at all.
        assertEquals('', new EndNoteFormatter(new PubMedInfo()).format())
    }

    @Test
    void jsonAndXml() {
        String json = new JsonFormatter(record()).format()
        assertTrue(json.startsWith('{\n  PMID:"18433351",\n  DOI:"10.1/x",\n  IsEmpty:false,\n'))
        // The JSON citation turns accented letters into HTML entities, while the XML output keeps
        // them as raw characters.
        assertTrue(json.contains('CitationHTML:"<span class=\'citation\'>Jos&eacute; M&uuml;ller, and Ann Lee. '))
        def xml = new XmlFormatter(record(), false).format()
        assertTrue(xml.startsWith('<?xml version="1.0" encoding="UTF-8"?><PubmedArticle>\n<PMID>18433351</PMID>'))
        assertTrue(xml.contains('<AuthorList>\n<Author>José Müller</Author>\n<Author>Ann Lee</Author>\n</AuthorList>'))
    }

    @Test
    void uniqueKeyWithoutAuthors() {
        // With no authors, the key falls back to NoName, followed by the year and then
        // uniqueKeyAppend.
        assertEquals('NoName2001b', new PubMedInfo(yearCreated: '2001', uniqueKeyAppend: 'b').uniqueKey)
    }

    @Test
    void citationHtmlLeavesMissingFieldsEmpty() {
        // The missing volume, pages and year leave empty slots in place, which gives the doubled
        // spaces and "(): ".
        assertEquals("<span class='citation'>Ann Lee.  <span class='citationJournal'>J</span>  (): .</span>",
                new PubMedInfo(authors: ['Ann Lee'], journalTitle: 'J').citationHtml)
    }
}
