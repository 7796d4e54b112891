/*
 * Renders a PubMedInfo as a brace-wrapped block of name:value lines, building the text once in the
 * constructor and caching it so format() only returns the stored string. Field names are written
 * unquoted, so the result is JSON-like rather than strict JSON. The two append helpers share a
 * per-instance field counter that puts a comma and newline before every field except the first.
 * String values pass through jsonQuote, which escapes quotes, backslashes, control characters and
 * a slash that follows '<'.
 */
package edu.nornedor.med.icb.ncbi.pubmed.formatters

import edu.nornedor.med.icb.ncbi.pubmed.PubMedInfo

/**
 * Formats a {@link PubMedInfo} as a JSON-like text block.
 */
class JsonFormatter implements PubMedInfoFormatter {

    private static final int JSON_PADDING = 4

    /**
     * Number of fields already written; zero means the next field needs no leading separator.
     */
    private int jsonFields = 0

    /** The current formatted text. */
    private String formattedText

    /**
     * All formatting happens here, so later changes to the PubMedInfo are not reflected by
     * format().
     */
    JsonFormatter(final PubMedInfo pmi) {
        formatText(pmi)
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String format() {
        return formattedText
    }

    private void formatText(final PubMedInfo pmi) {
        def buffer = new StringBuffer()

        buffer.append('{\n')

        appendJsonString(buffer, "PMID", String.valueOf(pmi.pubMedId))
        appendJsonString(buffer, "DOI", pmi.DOI)
        appendJsonBoolean(buffer, "IsEmpty", pmi.empty)

        // An empty record yields only PMID, DOI and IsEmpty.
        if (!pmi.empty) {
            appendJsonString(buffer, "ArticleURI", pmi.articleUri)
            appendJsonString(buffer, "CitationHTML", pmi.citationHtml)
        }

        // The last field has no trailing separator, so the newline before the brace is added here.
        buffer.append('\n}')

        formattedText = buffer.toString()
    }

    private void appendJsonString(final StringBuffer output, final String elementName, final String value) {
        if (jsonFields > 0) {
            output.append(",\n")
        }
        output.append("  ").append(elementName).append(":")
        output.append(jsonQuote(value))
        jsonFields++
    }

    private void appendJsonBoolean(final StringBuffer output, final String elementName, final boolean value) {
        if (jsonFields > 0) {
            output.append(",\n")
        }
        output.append("  ").append(elementName).append(":")
        // Written unquoted, as true or false.
        output.append(value)
        jsonFields++
    }

    /**
     * Produce a string in double quotes with backslash sequences in all the
     * right places. A backslash will be inserted within </, producing <\/,
     * allowing JSON text to be delivered in HTML. In JSON text, a string cannot
     * contain a control character or an unescaped quote or backslash.
     *
     * @param string A String
     * @return  A String correctly formatted for inclusion in a JSON text.
     */
    static String jsonQuote(final String string) {
        // Null and empty input both produce a pair of quotes with nothing between them.
        if (string == null || string.length() == 0) {
            return "\"\""
        }

        Character b
        Character c = 0
        Integer i
        Integer len = string.length()
        StringBuffer quoted = new StringBuffer(len + JSON_PADDING)
        String t

        quoted.append('"')
        for (i = 0; i < len; i += 1) {
            // b holds the previous character; c starts as 0 so the first character never counts as
            // following '<'.
            b = c
            c = string.charAt(i)
            switch (c) {
                case '\\':
                case '"':
                    quoted.append('\\')
                    quoted.append(c)
                    break
                case '/':
                    // Turns "</b>" into "<\/b>", while a lone "/" is left as is.
                    if (b == '<') {
                        quoted.append('\\')
                    }
                    quoted.append(c)
                    break
                case '\b':
                    quoted.append("\\b")
                    break
                case '\t':
                    quoted.append("\\t")
                    break
                case '\n':
                    quoted.append("\\n")
                    break
                case '\f':
                    quoted.append("\\f")
                    break
                case '\r':
                    quoted.append("\\r")
                    break
                default:
                    if (c < ' ') {
                        // control character: emit as a four digit unicode escape
                        t = "000" + Integer.toHexString(c)
                        quoted.append("\\u")
                                .append(t.substring(t.length() - JSON_PADDING))
                    } else {
                        quoted.append(c)
                    }
            }
        }
        quoted.append('"')
        return quoted.toString()
    }
}
