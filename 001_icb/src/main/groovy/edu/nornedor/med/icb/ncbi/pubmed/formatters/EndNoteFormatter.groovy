/*
 * Builds an EndNote tagged-text record from a PubMedInfo once, during construction, and caches it
 * so format() only returns the stored string. The constructor calls formatText, which writes one
 * "tag value" line per non-empty field in a fixed order, then one %A line per short author name,
 * then a trailing newline. Every value except the URL goes through fixEndNoteString, which
 * replaces newline matches with spaces and strips accents. An empty PubMedInfo gives an empty
 * string.
 */
package edu.nornedor.med.icb.ncbi.pubmed.formatters

import edu.nornedor.med.icb.ncbi.pubmed.PubMedInfo
import edu.nornedor.med.icb.ncbi.pubmed.PubMedInfoTool
import edu.nornedor.med.icb.util.ICBStringNormalizer

import java.util.regex.Matcher

/**
 * Convenient formatter for PubMedInfo to output in bibliographic
 * information for EndNote.
 * Sample output from PubMed:<pre>
 *%0 Journal Article
 *%9 Research Support, N.I.H., Extramural
 *%9 Research Support, Non-U.S.Gov't
 *%9 Validation Studies
 *%J Expert Opin Drug Metab Toxicol
 *%P 553-65
 *%V 4
 *%N 4
 *%U http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?tool=futura&cmd=Retrieve&db=PubMed&dopt=Abstract&list_uids=18433351
 *%1 18433351
 *%T Physico-mathematical analysis and multivariate modelling of oral
 *	absorption: rationale for pharmacokinetic solutions to dosing 
 *	optimization in preclinical R&D.</pre>
 *
 */
class EndNoteFormatter implements PubMedInfoFormatter {
    /**
     * Set once by formatText inside the constructor and only read by format() afterwards.
     */
    private String formattedText

    public EndNoteFormatter(final PubMedInfo pmi) {
        formatText(pmi)
    }

    /**
     * Output the formatted PubMedInfo  for EndNote.
     * @return string in Endnote format
     */
    @Override
    String format() { formattedText }

    private void formatText(final PubMedInfo pmi) {
        // An empty record produces no tags at all, not even %0.
        if (pmi.empty) {
            formattedText = ""
        } else {
            StringBuffer output = new StringBuffer()
            // The order of these calls is the order of lines in the output, so %0 comes first for
            // any non-empty record.
            appendEndNoteString(output, "%0", "Journal Article")
            appendEndNoteString(output, "%1", String.valueOf(pmi.pubMedId))
            appendEndNoteString(output, "%T", pmi.articleTitle)
            appendEndNoteString(output, "%C", pmi.affiliation)
            appendEndNoteString(output, "%U", pmi.articleUri)
            appendEndNoteString(output, "%J", pmi.journalTitle)
            appendEndNoteString(output, "%V", pmi.journalVol)
            appendEndNoteString(output, "%N", pmi.journalIssue)
            appendEndNoteString(output, "%D", pmi.yearCreated)
            appendEndNoteString(output, "%P", pmi.pages)
            appendEndNoteString(output, "%X", pmi.abstractText)
            appendEndNoteStringArray(output, "%A", pmi.authorsShort)
            // Ends the record with a blank line, e.g. "...%A Smith J\n\n".
            output.append("\n")
            formattedText = output.toString()
        }
    }

    private void appendEndNoteString(final StringBuffer output,
                                     final String elementName,
                                     final String value) {
        // Null or empty values are skipped, so that tag is left out instead of being written with
        // no value.
        if ((value != null) && (value.length() > 0)) {
            output.append(elementName).append(" ")
            // The URL is written verbatim so that neither newline replacement nor accent removal
            // can alter it.
            if (elementName.equals("%U")) {
                //don't do anything to the url
                output.append(value).append("\n")
            } else {
                //remove carriage returns and accents
                output.append(fixEndNoteString(value)).append("\n")
            }
        }
    }

    /**
     * EndNote format requirress multiple elements entries for multiple names (diff eq.)
     * @param output send results
     * @param elementName name of element
     * @param values values to format
     */
    private void appendEndNoteStringArray(final StringBuffer output,
                                          final String elementName,
                                          final Collection<String> values) {
        // A null collection adds nothing. Each entry, empty ones included, goes through
        // appendEndNoteString, which drops the empty ones.
        if (values != null) {
            for (String value : values) {
                appendEndNoteString(output, elementName, value)
            }
        }
    }

    /**
     * Replaces each match of PubMedInfoTool.NEWLINE_PATTERN with one space before removing
     * accents, so a title split over several lines stays on its single %T line.
     */
    public static String fixEndNoteString(final String value) {
        final Matcher newlineMatcher = PubMedInfoTool.NEWLINE_PATTERN.matcher(value)
        String output = newlineMatcher.replaceAll(" ")
        output = ICBStringNormalizer.removeAccents(output)
        output
    }
}
