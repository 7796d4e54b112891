package edu.nornedor.med.icb.ncbi.tax;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Static-only holder; the private constructor blocks instances, so callers go through the
 * taxInfoFactory overloads.
 */
public final class TaxInfoTool {
    //mammalia family taxid
    public static final int MAMMALIA_FAMILY_TAX_ID = 40674;


    /**
     * Not intended to be used for instatiaton.
     */
    private TaxInfoTool() {
    }

    /**
     * Method to create TaxInfo objects
     * @param taxIds comma seperated list (String)
     *
     * @return a list of TaxInfo objects
     *
     * @throws IOException
     * @throws SAXException
     */
    public static List<TaxInfo> taxInfoFactory(final String taxIds) throws IOException, SAXException {
        // A fresh parser is built on every call, so no parser state carries over between calls.
        return new TaxInfoParser(taxIds).parse();
    }

    /**
     * Method to create TaxInfo objects
     * @param xmlFile (file) - the xml file to parse
     *
     * @return a list of TaxInfo objects
     *
     * @throws IOException
     * @throws SAXException
     */
    public static List<TaxInfo> taxInfoFactory(final File xmlFile) throws IOException, SAXException {
        // Same as the String overload, but the parser reads from the given XML file.
        return new TaxInfoParser(xmlFile).parse();
    }
}
