/*
 * Renders one PubMedInfo record as XML text once, when the formatter is built, and caches it so
 * format() only returns the stored string. formatText streams a PubmedArticle element through a
 * MarkupBuilder into a StringWriter, then prefixes an XML declaration.
 */
package edu.nornedor.med.icb.ncbi.pubmed.formatters

import edu.nornedor.med.icb.ncbi.pubmed.PubMedInfo

import groovy.xml.MarkupBuilder

class XmlFormatter implements PubMedInfoFormatter {

    private final boolean prettyPrintXml
    private String formattedText

    XmlFormatter(PubMedInfo pmi, boolean prettyPrintXml) {
        // Must be assigned before formatText runs, because formatText reads it to pick the indent.
        this.prettyPrintXml = prettyPrintXml
        formatText(pmi)
    }

    String format() {
        return formattedText
    }

    void formatText(PubMedInfo pmi) {

        String indent
        if (prettyPrintXml) {
            indent = '    '
        } else {
            indent = ''
        }

        def writer = new StringWriter()
        def out = new IndentPrinter(new PrintWriter(writer), indent)
        def xml = new MarkupBuilder(out)
        xml.PubmedArticle() {
            PMID(pmi.pubMedId)
            IsEmpty(pmi.empty)
            // An empty record yields only PMID and IsEmpty, with no article, journal or author
            // elements.
            if (!pmi.empty) {
                ArticleTitle(pmi.articleTitle)
                Affiliation(pmi.affiliation)
                ArticleURI(pmi.articleUri)
                JournalTitle(pmi.journalTitle)
                JournalVolume(pmi.journalVol)
                JournalIssue(pmi.journalIssue)
                DateCreated(pmi.dateCreated)
                Pages(pmi.pages)
                AbstractText(pmi.abstractText)
                AuthorList {
                    for (author in pmi.authors) {
                        Author(author)
                    }
                }
            }
        }

        formattedText = '<?xml version="1.0" encoding="UTF-8"?>'
        // The newline after the declaration is added only when pretty printing.
        if (prettyPrintXml) {
            formattedText += '\n'
        }
        formattedText += writer.toString()
    }
}
