/*
 * Loads two tab-separated text files into memory and answers tissue, organism and
 * development-stage lookups by accession. Lines of ti_to give organism, raw tissue and an integer
 * key; lines of ti_seq map an accession to one of those keys. The constructor reads ti_to before
 * ti_seq, because each ti_seq row is checked against keys already loaded. One instance is kept in
 * a static field, built on the first getInstance call and returned by every later call whatever
 * arguments it gets. The write operations throw, and begin and end do nothing.
 */
package edu.priridor.crover.tools.tissue;

import edu.priridor.crover.cli.CLI;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TissueInfoMemoryImpl2 implements TissueInfo {
    private static final Log LOG = LogFactory.getLog(TissueInfoMemoryImpl2.class);

    /**
     * Maps a ti_to key to its details; filled only by loadTiTo.
     */
    private final Int2ObjectMap<TissueDetails> tokeyDetails;

    /**
     * Maps an accession to a ti_to key; loadTiSeq adds only keys already present in tokeyDetails,
     * so every stored key resolves.
     */
    private final Object2IntMap<String> ac2Tokey;
    
    /**
     * Set by the first successful construction; later getInstance calls return it and ignore their
     * readers and organism filter.
     */
    private static TissueInfoMemoryImpl2 instance;

    /**
     * Null accepts every organism; otherwise only ti_to rows whose organism is in this array are
     * kept.
     */
    private final String[] organisms;


    public static TissueInfoMemoryImpl2 getInstance()
            throws IOException, TissueInfoNotAvailableException {
        return getInstance(null);
    }

    public static TissueInfoMemoryImpl2 getInstance(String[] selectedOrganisms)
            throws IOException, TissueInfoNotAvailableException {

        // Both paths come from properties, falling back to the relative names ti_to and ti_seq.
        String tiTO = CLI.getProperty("tissueinfo.path.ti_to", "ti_to");
        String tiSeq = CLI.getProperty("tissueinfo.path.ti_seq", "ti_seq");

        return getInstance(tiTO, tiSeq, selectedOrganisms);
    }


    public static TissueInfoMemoryImpl2 getInstance(String tiTO, String tiSeq)
            throws IOException, TissueInfoNotAvailableException {

        // Both readers are closed in the finally block even when loading throws.
        BufferedReader tiTOreader = new BufferedReader(new FileReader(tiTO));
            BufferedReader tiSeqReader = new BufferedReader(new FileReader(tiSeq));

        try {
            return getInstance(tiTOreader, tiSeqReader, null);
        } finally {
            tiTOreader.close();
            tiSeqReader.close();
        }
    }


    public static TissueInfoMemoryImpl2 getInstance(String tiTO, String tiSeq, String[] selectedOrganisms)
            throws IOException, TissueInfoNotAvailableException {

        System.out.println("Reading memory files... " + tiTO + " and " + tiSeq);
        
        BufferedReader tiTOreader = new BufferedReader(new FileReader(tiTO));
            BufferedReader tiSeqReader = new BufferedReader(new FileReader(tiSeq));
        
        // Printed once both files are open, before any parsing starts.
        System.out.println("done");
        try {
            return getInstance(tiTOreader, tiSeqReader, selectedOrganisms);
        } finally {
            tiTOreader.close();
            tiSeqReader.close();
        }
    }


    public static TissueInfoMemoryImpl2 getInstance(BufferedReader tiTO,
                                                    BufferedReader tiSeq,
                                                    String[] organisms)
            throws TissueInfoNotAvailableException {

        // The readers are used only when no instance exists yet; otherwise they are left unread.
        if (instance == null) {
            instance = new TissueInfoMemoryImpl2(tiTO, tiSeq, organisms);
        }
        return instance;
    }


    private TissueInfoMemoryImpl2(BufferedReader tiTO, BufferedReader tiSeq, String[] selectedOrganisms)
            throws TissueInfoNotAvailableException {
        this.organisms = selectedOrganisms;

        // Expected size for the accession map; an unset property gives 1000, and a non-numeric
        // value throws NumberFormatException.
        String tableSize = CLI.getProperty("tissueinfo.hash.ti_seq");
        if (tableSize == null) {
            tableSize = "1000";
        }
        final int n = Integer.parseInt(tableSize);

        this.tokeyDetails = new Int2ObjectOpenHashMap<TissueDetails>();
        this.ac2Tokey = new Object2IntOpenHashMap<String>(n);

        // Must run before loadTiSeq, which looks up each ti_seq key in tokeyDetails.
        loadTiTo(tiTO);
        loadTiSeq(tiSeq);
    }

    private boolean selectedOrganism(String organism, String[] selectedOrganisms) {
        // Exact, case-sensitive match, so "Homo sapiens" does not match "homo sapiens".
        for (int i = selectedOrganisms.length-1; i >= 0; i--) {
            if (organism.equals(selectedOrganisms[i]))
                return true;
        }
        return false;
    }


    public void loadTiTo(BufferedReader tiTO) throws TissueInfoNotAvailableException {
        try {
            String line;
			LOG.debug("Reading ti_to.");

            while ((line = tiTO.readLine()) != null) {
                // Each line needs at least three fields; fewer throws NoSuchElementException and
                // extra fields are ignored. StringTokenizer skips empty tokens, so an empty field
                // shifts the later columns left.
                StringTokenizer st = new StringTokenizer(line, "\t");

                String organism = st.nextToken();

                // Rows for unselected organisms are dropped here, so their keys never reach
                // tokeyDetails.
                if ( organisms != null && !selectedOrganism(organism, organisms) ) continue;


                TissueDetails details = new TissueDetails();

                details.setOrganism(organism);
                details.setRawTissue(st.nextToken());

                String tiTOkey = st.nextToken();

                // A repeated key replaces the earlier details; a non-integer key throws
                // NumberFormatException.
                this.tokeyDetails.put(Integer.parseInt(tiTOkey), details);
            }
        } catch (IOException e) {
            // The IOException is wrapped, with its text appended to the message.
            throw new TissueInfoNotAvailableException("An IO error occurred when reading ti_to. " +
                                                      "Details might be provided below.\n " + e);
        }
    }

    
    
    
    public void loadTiSeq(BufferedReader tiSeq)
            throws TissueInfoNotAvailableException {
        String line;

        int count = 0;

        try {
            LOG.debug("Reading ti_seq.");

            while ((line = tiSeq.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, "\t");

                String ac = st.nextToken();

                String tiTOkey = st.nextToken();
                int intTiToKey = Integer.parseInt(tiTOkey);

                TissueDetails details = tokeyDetails.get(intTiToKey);

                // An unknown key is fatal only without a filter; with a filter, rows pointing at
                // keys of dropped organisms are expected and skipped.
                if (details == null && organisms == null) {
                    System.err.println("ti_seq references a key (ti_tokey= " + tiTOkey +
                                       ") not defined in ti_to.");
                    throw new TissueInfoNotAvailableException("ti_seq references a key (ti_tokey= " +
                                                              tiTOkey + ") not defined in ti_to.");    
                }
                                  
                if (details != null) {
                    // A repeated accession keeps the key from its last line.
                    this.ac2Tokey.put(ac, intTiToKey);
                    count++;
                    // Logs at counts 1, 10001, 20001 and so on, since count was already
                    // incremented.
                    if ((count - 1) % 10000 == 0) {
                    	LOG.debug("Reading ti_seq # " + count);
                    }
                }

                
            }
        } catch (IOException e) {
            throw new TissueInfoNotAvailableException("An IO error occurred when reading ti_seq. " +
                                                      "Details might be provided below.\n " + e);
        }
    }
    
   

    @Override
    public TissueDetails getDetails(String ac) throws TissueInfoNotAvailableException {
    	
        // The boxed get overload is used so that an accession not in the map yields null rather
        // than a default int.
        Integer toKey = this.ac2Tokey.get(ac);
        
        if (toKey != null) {
            return this.tokeyDetails.get(toKey.intValue());
        } else {
            return null;
        }
    }

    @Override
    public String getTissue(String ac) throws TissueInfoNotAvailableException {
        TissueDetails details = getDetails(ac);
        if (details == null) {
            return null;
        } else {
            return details.getRawTissue();
        }
    }

    @Override
    public String[] getTissues(String[] ac) throws TissueInfoNotAvailableException {
        // The result has one slot per input accession in the same order, with null where an
        // accession is unknown.
        int num = ac.length;
        String[] result = new String[num];
        for (int i = 0; i < num; i++) {
            result[i] = getTissue(ac[i]);
        }
        return result;
    }

    @Override
    public String getDevStage(String ac) throws TissueInfoNotAvailableException {
        TissueDetails details = getDetails(ac);
        if (details == null) {
            return null;
        } else {
            // loadTiTo sets only organism and raw tissue, so this returns whatever TissueDetails
            // holds for development stage by default.
            return details.getRawDevStage();
        }
    }


    @Override
    public String getOrganism(String ac) throws TissueInfoNotAvailableException {
        TissueDetails details = getDetails(ac);
        if (details == null) {
            return null;
        } else {
            return details.getOrganism();
        }
    }


    @Override
    public void addInfo(String ac, String tissue, String organism, String devStage)
            throws TissueInfoNotAvailableException {
        // The in-memory store is read-only once loaded, so every change request is refused with
        // this exception.
        throw new TissueInfoNotAvailableException(
                "TissueInfoMemoryImpl does not support addInfo(). " +
                "Use the JDBC implementation instead.");
    }



    @Override
    public void destroy() throws TissueInfoNotAvailableException {
        throw new TissueInfoNotAvailableException(
                "TissueInfoMemoryImpl does not support destroy(). " +
                "Use the JDBC implementation instead.");
    }

  
    @Override
    public void empty() throws TissueInfoNotAvailableException {
        throw new TissueInfoNotAvailableException(
                "TissueInfoMemoryImpl does not support empty(). " +
                "Use the JDBC implementation instead.");
    }



    /**
     * No transaction state is kept, so begin and end are no-ops.
     */
    @Override
    public void begin() throws TissueInfoNotAvailableException {
    }

    @Override
    public void end() throws TissueInfoNotAvailableException {
    }


    public static void main(String[] args) {
        try {
            // Loads only human rows; accessions that are missing or belong to other organisms
            // print as "null" because StringBuffer.append writes null that way.
            TissueInfoMemoryImpl2 ti = TissueInfoMemoryImpl2.getInstance("ti_to", "ti_seq", new String[] {"Homo sapiens"});
            StringBuffer tissues = new StringBuffer();
            String[] ts = ti.getTissues(new String[]{"AA000008","AA021633"});
            for (String t : ts) {
                tissues.append(t);
                tissues.append(' ');
            }
            System.out.println("AA000008, AA021633 : " + tissues);
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }


}
