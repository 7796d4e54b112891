/*
 * Builds one BibTeX @article entry from a PubMedInfo when the formatter is constructed, and
 * format() returns that stored text. Fields are written in a fixed order, and any null or empty
 * value is left out. Each value is cleaned by fixBibTexString, which turns newlines into spaces,
 * strips accents and escapes TeX special characters.
 */
package edu.nornedor.med.icb.ncbi.pubmed.formatters

import edu.nornedor.med.icb.ncbi.pubmed.PubMedInfo
import edu.nornedor.med.icb.ncbi.pubmed.PubMedInfoTool
import edu.nornedor.med.icb.util.ICBStringNormalizer

import java.util.regex.Matcher

/**
 * Formats a PubMedInfo instance as a BibTex article entry.
 */
class BibTexFormatter implements PubMedInfoFormatter {
    private String formattedText
    /**
     * Matches one of # $ % & ~ _ ^ { } or a backslash; the four backslashes in the Groovy literal
     * become an escaped backslash in the regex.
     */
    static TEX_SPECIAL_CHARS_PATTERN = '([#$%&~_^{}\\\\])'

    /**
     * Initialize a BibTexFormatter instance with a PubMedInfo instance.
     *
     * @param pmi the PubMedInfo to format
     */
    BibTexFormatter(PubMedInfo pmi) {
        // The text is built once here, so later changes to pmi do not show in format().
        formatText(pmi)
    }

    /**
     * Returns the formatted text.
     * @return the formatted text
     */
    String format() {
        return formattedText
    }

    /**
     * Process the matched value and return the content to use in the replacement.
     *
     * @param value the matched special character
     * @param ignore the matched group, not used
     * @return the value to insert into the output.
     */
    static escapeValue = {value, ignore ->
        if (value == "\\") {
            // The pattern's only group spans the whole match, so value and the ignored group are
            // the same single character. The returned text is inserted as is.
            return '\\textbackslash '
        }
        return "\\${value}"
    }

    private void formatText(PubMedInfo pmi) {
        def buffer = new StringBuffer()
        startBibTexArticle(buffer, pmi.uniqueKey)
        appendBibTexStringArray(buffer, "author", pmi.authors, " and ")
        appendBibTexString(buffer, "title", pmi.articleTitle)
        appendBibTexString(buffer, "affiliation", pmi.affiliation)
        appendBibTexString(buffer, "journal", pmi.journalTitle)
        appendBibTexString(buffer, "year", pmi.yearCreated)
        appendBibTexString(buffer, "volume", pmi.journalVol)
        appendBibTexString(buffer, "number", pmi.journalIssue)
        appendBibTexString(buffer, "pages", pmi.pages)
        // The id is turned into text before the emptiness check in appendBibTexString.
        appendBibTexString(buffer, "pmid", String.valueOf(pmi.pubMedId))
        appendBibTexString(buffer, "abstract", pmi.abstractText)
        appendBibTexString(buffer, "URL", pmi.articleUri)
        finishBibTexArticle(buffer)

        formattedText = buffer.toString()
    }

    private void startBibTexArticle(StringBuffer output, String id) {
        output.append("@article{").append(id)
    }

    private void finishBibTexArticle(StringBuffer output) {
        output.append("\n}\n")
    }

    private void appendBibTexString(StringBuffer output, String type, String value) {
        if (value == null || value.length() <= 0) {
            return
        }
        // Each field begins with its own comma, so no trailing comma is left before the closing
        // brace; key Smith2001 with only title X gives "@article{Smith2001,\n  title = {X}\n}\n".
        output.append(",\n  ")
                .append(type)
                .append(" = ")
                .append("{")
                .append(BibTexFormatter.fixBibTexString(value))
                .append("}")
    }

    private void appendBibTexStringArray(StringBuffer output, String type, List<String> authorsList,
                                         String separator) {
        if (authorsList == null || authorsList.size() == 0) {
            return
        }
        def buffer = new StringBuffer()
        // Joins the names with the separator placed only between them, so ["A", "B"] becomes "A
        // and B".
        for (String author in authorsList) {
            if (buffer.length() > 0) {
                buffer.append(separator)
            }
            buffer.append(author)
        }
        this.appendBibTexString(output, type, buffer.toString())
    }


    /**
     * Replace newlines with spaces, remove accents and escape the characters
     * that are special to BibTex.
     * @param value the value to fix.
     * @return the fixed string for BibTex
     */
    static String fixBibTexString(String value) {
        Matcher newlineMatcher = PubMedInfoTool.NEWLINE_PATTERN.matcher(value)
        String output = newlineMatcher.replaceAll(" ")
        output = ICBStringNormalizer.removeAccents(output)
        // Escaping runs last, so the backslashes it adds are not changed by the earlier steps.
        output = output.replaceAll(TEX_SPECIAL_CHARS_PATTERN, escapeValue)
        return output
    }
}
