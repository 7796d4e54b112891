/*
 * Holds one PubMed article's metadata and builds display strings from it: an HTML citation, a
 * cleaned first-author surname, and a key made from that surname, the year and an optional suffix.
 * The citation and surname are worked out on first request and then cached in their fields, so
 * later changes to authors, titles or short names show up only after those fields are cleared.
 * toString gives a plain multi-line dump, which printAll writes to standard output.
 */
package edu.nornedor.med.icb.ncbi.pubmed

import java.util.regex.Matcher

import org.apache.commons.lang.StringEscapeUtils

class PubMedInfo {
    /**
     * Author cap used by the no-argument getCitationHtml.
     */
    public static final int MAX_AUTHORS = 3

    int pubMedId = -1
    List<String> authors
    List<String> authorsShort
    String firstAuthorLastName
    String articleTitle
    String affiliation
    String journalTitle
    String dateCreated
    String yearCreated
    String journalVol
    String journalIssue
    String pages
    String abstractText
    String articleUri
    String DOI
    boolean empty = true
    int indexDocId = -1
    String citationHtml
    String uniqueKeyAppend = ""

    public PubMedInfo() {
    }

    /**
     * The first call's result is cached, so maxAuthors only takes effect on that call; a later
     * call with a different limit returns the same string.
     */
    String getCitationHtml(int maxAuthors) {
        if (citationHtml == null) {

            def output = "<span class='citation'>"

            if (this.authors != null && this.authors.size() > 0) {
                def top = this.authors.size()
                def addEtAl = false

                // With four authors and a cap of three, this gives "A, B, C, et al. "; with three
                // authors, the loop adds "and" before the last name, giving "A, B, and C. ".
                if (top > maxAuthors) {
                    top = maxAuthors
                    addEtAl = true
                }

                for (def o = 0; o < top; o++) {

                    if (o > 0) {
                        output += ", "

                        if (o == top - 1 && !addEtAl) {
                            output += "and "
                        }
                    }
                    output += StringEscapeUtils.escapeHtml(this.authors.get(o))
                }
                if (addEtAl) {
                    output += ", et al. "
                } else {
                    output += ". "
                }
            }

            // A missing (null) field is left empty in the citation.
            output += StringEscapeUtils.escapeHtml(this.getArticleTitle() ?: '') + ' '

            output += "<span class='citationJournal'>"
            output += StringEscapeUtils.escapeHtml(this.getJournalTitle() ?: '') + "</span> "
            output += StringEscapeUtils.escapeHtml(this.getJournalVol() ?: '')
            output += " (" + StringEscapeUtils.escapeHtml(this.getDateCreated() ?: '') + "): "
            output += StringEscapeUtils.escapeHtml(this.getPages() ?: '')
            output += ".</span>"

            citationHtml = output
        }
        return citationHtml
    }

    String getCitationHtml() {
        return getCitationHtml(MAX_AUTHORS)
    }

    String getFirstAuthorLastName() {
        // An empty string is false in Groovy, so an empty cached name is rebuilt.
        if (firstAuthorLastName) {
            return firstAuthorLastName
        }

        if (!authorsShort) {
            firstAuthorLastName = "NoName"
        } else {
            // Keeps the text before the first comma, so "Smith, J" becomes "Smith".
            firstAuthorLastName = authorsShort[0].split(',')[0]
            // replace accents
            firstAuthorLastName = PubMedInfoTool.cleanAccentsAndNewlines(firstAuthorLastName)
            // strip all non-alphanumeric characters
            Matcher nonAlphaNumMatcher = PubMedInfoTool.NON_ALPHA_NUM_PATTERN.matcher(firstAuthorLastName)
            firstAuthorLastName = nonAlphaNumMatcher.replaceAll('')
        }
        return firstAuthorLastName
    }

    String getUniqueKey() {
        def year = yearCreated
        // Null year or suffix becomes '', so the key never contains the text "null".
        if (!year) {
            year = ''
        }
        def suffix = uniqueKeyAppend
        if (!suffix) {
            suffix = ''
        }
        // For example, "Smith" + "2005" + "b" gives "Smith2005b".
        return getFirstAuthorLastName() + year + suffix
    }

    @Override
    String toString() {
        def out = ""

        out += "PMID: " + pubMedId + "\n"
        out += "Authors:\n"
        authors.each {author ->
            out += author + "\n"
        }
        out += "Title: " + articleTitle + "\n"
        out += "Affiliation: " + affiliation + "\n"
        out += "URI: " + articleUri + "\n"
        out += "Journal Title: " + journalTitle + "\n"
        out += "DateCreated: " + dateCreated + "\n"
        out += "Journal Vol: " + journalVol + "\n"
        out += "Journal Issue: " + journalIssue + "\n"
        out += "Medline Page Number Range: " + pages + "\n"
        out += "Abstract Text: " + abstractText + "\n"

        out
    }

    def printAll() {
        System.out.print(toString())
    }
}
