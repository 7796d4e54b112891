/*
 * Prints lists of transcript or gene IDs from the loaded basename, chosen either by tissue counts
 * or by a file of Ensembl accession codes. interpretArguments must run before process: it checks
 * the option combinations, reads the -i file into queryAccessionCodes, and sets transcriptType to
 * an empty string to mark file mode. It also loads the gene-to-transcript table into gtr, keeping
 * only transcripts the engine's reader knows. process branches on transcriptType: file mode maps
 * transcripts to genes or genes to transcripts, and counts mode lists transcript indices. The
 * lists can be narrowed by a per-gene limit and a random sample before being printed to
 * options.output.
 */
package edu.nornedor.med.icb.tissueinfo.similarity;

import cern.jet.random.engine.MersenneTwister;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import edu.nornedor.med.icb.util.RandomAdapter;

import it.unimi.dsi.fastutil.ints.Int2IntArrayMap;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectSet;
import it.unimi.dsi.io.FastBufferedReader;
import it.unimi.dsi.io.LineIterator;
import it.unimi.dsi.lang.MutableString;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/** Outputs a list of transcript IDs or gene IDs. */
public final class TranscriptListMode extends TiSimMode {
    
    /** Transcripts with non-zero, zero counts or all */
    private String transcriptType;
    
    /** Accession codes read from the input file */
    private final ObjectSet<String> queryAccessionCodes = new ObjectArraySet<String>();
    
    /** Print the output in tabulated format */
    private boolean tabOutputFlag;
    
    /** Random sample size */
    private int randomSample;
    
    /** Maximum number of transcripts to output per gene */
    private int numberOfTranscriptPerGene;
    
    /** Object containing geneID-transcriptIndex relationships */
    private final GeneTranscriptRelationships gtr = new GeneTranscriptRelationships();
    
    /** Command line argument for transcript type */
    private static final String inputTranscriptFlagName = "type-of-transcripts";
    
    /** Command line argument */
    private static final String inputRandomSampleFlagName = "random-sample";
    
    /** Command line argument */
    private static final String inputTabOutputFlagName = "tabulated-output";
    
    /** Command line argument for ensembl transcript or gene list */
    private static final String inputListFlagName = "input";
    
    /** Command line argument */
    private static final String inputGeneToTranscriptsFlagName = "gene-to-transcripts-file";
    
    /** Command line argument */
    private static final String numberOfTranscriptsPerGeneFlagName = "number-of-transcripts-per-gene";
    
    
    /** Registers the command line options of this mode. */
    public void defineOptions(JSAP jsap) throws JSAPException {
        
        // No default is set, so an omitted -t leaves transcriptType null; interpretArguments tests
        // it with isBlank, so null and empty both mean "not given".
        Parameter inputTranscriptFlag = new FlaggedOption(inputTranscriptFlagName)
                .setStringParser(JSAP.STRING_PARSER)
                .setRequired(false)
                .setShortFlag('t')
                .setLongFlag(inputTranscriptFlagName)
                .setHelp("Type of transcripts (Values: all, nonzero, zero).");
        jsap.registerParameter(inputTranscriptFlag);
        
        // The default 0 means no sampling, because process samples only when the value is greater
        // than zero.
        Parameter inputRandomSampleFlag = new FlaggedOption(inputRandomSampleFlagName)
                .setStringParser(JSAP.INTEGER_PARSER)
                .setDefault("0")
                .setRequired(false)
                .setShortFlag('r')
                .setLongFlag(inputRandomSampleFlagName)
                .setHelp("Random sample of transcripts (Value: int).");
        jsap.registerParameter(inputRandomSampleFlag);
        
        // As a Switch it takes no value: its presence sets the flag, which is read back with
        // getBoolean.
        Parameter inputTabOutputFlag = new Switch(inputTabOutputFlagName)
                .setDefault("false")
                .setShortFlag('a')
                .setLongFlag(inputTabOutputFlagName)
                .setHelp("Tabulated output in the form \"query ID<tab>Target ID\" (Values: true, false).");
        jsap.registerParameter(inputTabOutputFlag);
        
        // Has no default and is mutually exclusive with -t; giving exactly one of the two selects
        // file mode or counts mode.
        Parameter inputListFlag = new FlaggedOption(inputListFlagName)
                .setStringParser(JSAP.STRING_PARSER)
                .setRequired(false)
                .setShortFlag('i')
                .setLongFlag(inputListFlagName)
                .setHelp("File containing a list of accession codes (either Ensembl Gene IDs or Ensembl Transcript IDs).");
        jsap.registerParameter(inputListFlag);
        
        // Marked required, so JSAP reports an error when it is absent and the table in gtr is
        // always loaded.
        Parameter inputGeneToTranscriptsFlag = new FlaggedOption(inputGeneToTranscriptsFlagName)
                .setStringParser(JSAP.STRING_PARSER)
                .setDefault(JSAP.NO_DEFAULT)
                .setRequired(true)
                .setShortFlag('g')
                .setLongFlag(inputGeneToTranscriptsFlagName)
                .setHelp("File containing the association between Gene IDs and Trasncript IDs (tab delimited format).");
        jsap.registerParameter(inputGeneToTranscriptsFlag);
        
        // 0 means no per-gene limit, since filterTranscripts is applied only for values above
        // zero; negative values are rejected in interpretArguments.
        Parameter numberOfTranscriptsPerGeneFlag = new FlaggedOption(numberOfTranscriptsPerGeneFlagName)
                .setStringParser(JSAP.INTEGER_PARSER)
                .setDefault("0")
                .setRequired(false)
                .setShortFlag('n')
                .setLongFlag(numberOfTranscriptsPerGeneFlagName)
                .setHelp("Limit transcript output to n per gene.");
        jsap.registerParameter(numberOfTranscriptsPerGeneFlag);
    }
    
    /** Loads into memory the association between Gene IDs and Transcript IDs (GTR table) */
    public void interpretArguments(JSAP jsap, JSAPResult result, TiSimOptions options) {
        // The superclass runs first so that the shared options, including the engine used below,
        // are set up before this mode reads its own values.
        super.interpretArguments(jsap, result, options);
        
        transcriptType = result.getString(inputTranscriptFlagName);
        String filename = result.getString(inputListFlagName);
        randomSample = result.getInt(inputRandomSampleFlagName);
        tabOutputFlag = result.getBoolean(inputTabOutputFlagName);
        numberOfTranscriptPerGene = result.getInt(numberOfTranscriptsPerGeneFlagName);
        
        if (numberOfTranscriptPerGene < 0) {
            System.err.println("Error! Number of transcripts per gene must be non-negative");
            System.exit(1);
        }
        
        // The checks run in order and the first match exits. For example, -i with -r 5 and -a
        // passes the first two checks and stops at the third.
        if (StringUtils.isBlank(filename) && StringUtils.isBlank(transcriptType)) {
            System.err.println("Error! At least one parameter must be specified (either -i or -t)!");
            System.exit(1);
        } else if (StringUtils.isNotBlank(filename) && StringUtils.isNotBlank(transcriptType)) {
            System.err.println("Error! Options -i and -t cannot be used at the same time!");
            System.exit(1);
        } else if (StringUtils.isNotBlank(filename) && randomSample > 0 && tabOutputFlag) {
            System.err.println("Error! Options -r and -a cannot be used at the same time!");
            System.exit(1);
        } else if (StringUtils.isNotBlank(transcriptType) && tabOutputFlag) {
            System.err.println("Error! Options -t and -a cannot be used at the same time!");
            System.exit(1);
        } else if (StringUtils.isBlank(filename)) {
            if("all".equals(transcriptType)) {
                System.out.println("Retrieving all transcripts for the basename specified.");
            } else if("nonzero".equals(transcriptType)) {
                System.out.println("Retrieving all transcripts with non-zero counts for the basename specified.");
            } else if("zero".equals(transcriptType)) {
                System.out.println("Retrieving all transcripts with zero counts for the basename specified.");
            } else {
                System.err.println("Error! Unknown value " + transcriptType + " for argument t!");
                System.err.println("Legal values for t are: all, zero, nonzero");
                System.exit(1);
            }
        } else {
            if(tabOutputFlag){
                System.out.println("Output will be two columns in tab-delimited format");
            }
            BufferedReader br = null;
            try {
                System.out.println("Reading input file: " + filename);
                // The empty string is the marker process tests to pick file mode; before this it
                // was blank and possibly null.
                transcriptType = "";
                
                br = new BufferedReader(new FileReader(filename));
                String line;
                
                // Lines are trimmed and collected in a set, so duplicate codes collapse into one.
                // A blank line adds an empty string, which checkInputCodeType counts as an unknown
                // ID and rejects.
                while ((line = br.readLine()) != null) {
                    queryAccessionCodes.add(line.trim());
                }
                System.out.println("Done.");
            }
            catch (IOException e) {
                System.err.println("Input file \"" + filename + "\" cannot be found or read");
                e.printStackTrace();
                System.exit(10);
            } finally {
                IOUtils.closeQuietly(br);
            }
        }
        
        // The option is required, so this test passes whenever parsing succeeded.
        if (result.getString(inputGeneToTranscriptsFlagName) != null) {
            String geneTranscriptRelFilename = result.getString(inputGeneToTranscriptsFlagName);
            System.out.println("Reading associations file: " + geneTranscriptRelFilename);
            FastBufferedReader reader = null;
            try {
                reader = new FastBufferedReader(new FileReader(geneTranscriptRelFilename));
                
                LineIterator lines = new LineIterator(reader);
                
                while (lines.hasNext()) {
                    MutableString line = lines.next();
                    // Lines starting with # are treated as comments and skipped.
                    if (line.startsWith("#")){
                        continue;
                    }
                    // Each line is split on single tabs or spaces, with the gene ID in the first
                    // token and the transcript ID in the second; later tokens are ignored. A line
                    // without a second token throws ArrayIndexOutOfBoundsException, which no catch
                    // here handles.
                    String[] tokens = line.toString().split("[\t ]");
                    MutableString geneId = new MutableString(tokens[0]);
                    String transcriptId= tokens[1];
                    // Only transcripts present in the basename are added, so every transcript
                    // index stored in gtr is a valid engine index.
                    if (options.engine.getReader().hasSequence(transcriptId)){
                        gtr.addRelationship(geneId, options.engine.getTranscriptIndex(transcriptId));
                    }
                }
                System.out.println("Done.");
            } catch (FileNotFoundException e) {
                System.err.println("Cannot read gene-transcript-relationships file " + geneTranscriptRelFilename);
                System.exit(10);
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(10);
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }
    }
    
    /** Determine if the input taxa list is composed by Ensembl transcripts or Ensembl Genes IDs */
    private int checkInputCodeType() {
        int nTranscripts = 0;
        int nGenes = 0;
        int nOther = 0;
        
        // Every code is classified, and the decision below needs the totals of all three kinds.
        for (String inputCode : queryAccessionCodes) {
            // matches requires the whole string to fit. For example, ENST00000123 and ENSMUST0001
            // count as transcripts and ENSG00000456 as a gene, while anything with trailing text
            // counts as other.
            if (inputCode.matches("^ENS(\\w+)?T\\d+")) {
                ++nTranscripts;
            } else if (inputCode.matches("^ENS(\\w+)?G\\d+")) {
                ++nGenes;
            } else {
                ++nOther;
            }
        }
        
        // Returns 0 for any error, 1 for transcripts only and 2 for genes only. Unknown IDs take
        // precedence over mixing, and an empty set also yields 0.
        if (nOther > 0){
            System.err.println("Error! The input file contains unknown IDs!");
            return 0;
        } else if (nTranscripts > 0 && nGenes > 0) {
            System.err.println("Error! The input file mixes Ensembl Gene IDs and Ensembl Trasncript IDs!");
            return 0;
        } else if(nTranscripts == 0 && nGenes == 0) {
            System.err.println("Error! The input file does not contain neither Ensembl Gene IDs nor Ensembl Trasncript IDs!");
            return 0;
        } else if( nTranscripts > 0 ){
            return 1; //Transcripts
        } else {
            return 2; //Gene
        }
    }
    
    /** Retrieves gene IDs list from transcript IDs list */
    private void transcripts2Genes(final TiSimOptions options) {
        ObjectIterator<String> iterator = queryAccessionCodes.iterator();
        int i = 0;
        // Prints a progress dot about every tenth of the input; the +1 keeps mod above zero for
        // fewer than ten codes. For example, 25 codes give mod 3 and 8 dots.
        int mod = queryAccessionCodes.size()/10 + 1;
        System.out.print("Generating list.");
        while (iterator.hasNext()) {
            String transcriptInput = iterator.next();
            // A one-element array is built because transcript2Genes takes an array of transcript
            // indices.
            int[] indextranscriptInputSet = new int[1];
            
            try {
                // A NullPointerException from these lookups is reported as a transcript missing
                // from the basename; that code is skipped and does not advance the progress
                // counter.
                indextranscriptInputSet[0] = options.engine.getTranscriptIndex(transcriptInput);
                IntSet indexGeneInput = gtr.transcript2Genes(indextranscriptInputSet);
                for (IntIterator geneIterator = indexGeneInput.iterator(); geneIterator.hasNext();) {
                    int geneIndex = geneIterator.nextInt();
                    MutableString gene = gtr.geneIndex2GeneId.get(geneIndex);
                    
                    if(tabOutputFlag) {
                        // Tabulated output puts the query transcript first and each of its genes
                        // second, one line per gene.
                        options.output.println(transcriptInput + "\t" + gene);
                    } else {
                        options.output.println(gene);
                    }
                }
                ++i;
                if (i % mod == 0) {
                    System.out.print(".");
                    options.output.flush();
                }
            } catch (NullPointerException e) {
                System.err.println("Warning! Transcript " + transcriptInput + " not found in the basename!");
            }
        }
        System.out.println(" Done.");
    }
    
    /** Retrieves transcript IDs list from Gene IDs list */
    private void genes2Transcripts(final TiSimOptions options) {
        ObjectIterator<String> iterator = queryAccessionCodes.iterator();
        int i = 0;
        int mod = queryAccessionCodes.size()/10 + 1;
        // A non-positive setting becomes Integer.MAX_VALUE, so the per-gene check below never cuts
        // output.
        int transcriptLimit;
        if(numberOfTranscriptPerGene > 0){
            transcriptLimit = numberOfTranscriptPerGene;
        } else {
            transcriptLimit = Integer.MAX_VALUE;
        }

        System.out.print("Generating list.");
        while (iterator.hasNext()) {
            String geneInput = iterator.next();
            IntSet indexgeneInputSet = new IntOpenHashSet();
            try {
                // If the lookup throws a NullPointerException, the gene is reported as missing and
                // processing continues with the empty set.
                indexgeneInputSet.add(gtr.geneId2Index.get(geneInput));
            } catch (NullPointerException e) {
                System.err.println("Warning! Gene " + geneInput + " not found in the basename!");
            }
            IntSet indexTranscriptInput = gtr.gene2Transcripts(indexgeneInputSet);

            int numberOfTranscriptsWritten = 0;
            
            for (IntIterator transcriptIterator = indexTranscriptInput.iterator(); transcriptIterator.hasNext();) {
                int transcript = transcriptIterator.nextInt();
                
                // Only successful writes count toward the limit. For example, with a limit of 2
                // and five transcripts, the first two that resolve are printed and the rest are
                // skipped.
                if (numberOfTranscriptsWritten < transcriptLimit) {
                    try {
                        MutableString transcriptId= options.engine.getTranscriptId(transcript);
                        
                        if(tabOutputFlag) {
                            options.output.println(geneInput + "\t" + transcriptId);
                        } else {
                            options.output.println(transcriptId);
                        }
                        ++numberOfTranscriptsWritten;
                    } catch (NullPointerException e) {
                        System.err.println("Warning! Transcript index " + transcript + " not found in the basename!");
                    }
                }
            }
            // The progress counter advances for every gene, including ones reported as missing.
            ++i;
            if (i % mod == 0) {
                System.out.print(".");
                options.output.flush();
            }
        }
        System.out.println(" Done.");
    }
    
    /** Loops over all the transcript indices of the basename to select nonzero or zero transcripts */
    private IntArrayList getTranscriptListByCounts(final TiSimOptions options) {
        IntArrayList outputTranscriptList = new IntArrayList();
        try {
            // Tissue counts are cached before the loop, which calls getTissueCount for every
            // index.
            options.engine.cacheTranscriptCounts();
            // Walks indices 0 to maxSequenceIndex - 1; "all" keeps each one, and the other two
            // types keep an index by whether it has any tissue with a non-zero count.
            for (int i = 0; i < options.maxSequenceIndex; i++) {
                if ("all".equals(transcriptType)) {
                    outputTranscriptList.add(i);
                } else if ("nonzero".equals(transcriptType) && TiSimilarity.calculateNonZeroTissueCount(options.engine.getTissueCount(i)) > 0) {
                    outputTranscriptList.add(i);
                } else if ("zero".equals(transcriptType) && TiSimilarity.calculateNonZeroTissueCount(options.engine.getTissueCount(i)) == 0) {
                    outputTranscriptList.add(i);
                }
            }
        } catch (IOException e) {
            System.err.println("Problem encountered.");
            e.printStackTrace();
            System.exit(10);
        }
        return outputTranscriptList;
    }
    
    /** Retrieves transcript indices from the list read from the input file */
    private IntArrayList getTranscriptListFromFile(final TiSimOptions options) {
        IntArrayList outputTranscriptList = new IntArrayList();
        // The engine converts the whole set of codes to indices in one call; this list is what the
        // per-gene filter and the random sample work on.
        int[] queryAccessionCodesIndices = options.engine.transcriptIndices(queryAccessionCodes);
        for (int codeIndex : queryAccessionCodesIndices) {
            outputTranscriptList.add(codeIndex);
        }
        return outputTranscriptList;
    }
    
    /** Get random sample from the given list */
    private IntArrayList getRandomSample(IntArrayList transcriptList) {
        // Seeded from the current time cast to int, so each run draws a different sample.
        RandomAdapter randomGenerator = new RandomAdapter(new MersenneTwister((int)new Date().getTime()));
        IntArrayList transcriptListSample = new IntArrayList();
        int[] transcriptListArray = transcriptList.toIntArray();
        IntArrayList randomNumbersList = new IntArrayList();
        int randomNumber;
        int i = 0;
        
        // The sample must be strictly smaller than the list; an equal size also exits.
        if(randomSample >= transcriptList.size()) {
            System.err.println("Error! The size of the random sample is >= than the number of transcripts ("+randomSample+" >= "+transcriptList.size()+")");
            System.exit(1);
        }
        
        randomNumbersList.clear();
        // Rejection sampling: random positions are drawn and repeated ones are discarded, so the
        // sample holds distinct entries in draw order. i counts accepted positions minus one; for
        // example, randomSample 3 stops after the third distinct draw. contains scans the list
        // linearly each time.
        while (true) {
            randomNumber = randomGenerator.choose(0, transcriptList.size()-1);
            if(!randomNumbersList.contains(randomNumber)){
                randomNumbersList.add(randomNumber);
                transcriptListSample.add(transcriptListArray[randomNumber]);
                if(i == randomSample-1) {
                    break;
                }
                ++i;
            }
        }
        return transcriptListSample;
    }
    
    /**
     *  Writes transcript IDs to the output
     *
     * @param outputTranscriptList the output list containing the list of transcript indices
     * @param options Path basename parameter
     */
    public void writeList(final TiSimOptions options, IntArrayList outputTranscriptList) {
        // Each index is converted to its transcript ID and printed on its own line; the reported
        // total is the list size.
        for (IntIterator iterator = outputTranscriptList.iterator(); iterator.hasNext();) {
            int index = iterator.nextInt();
            options.output.println(options.engine.getTranscriptId(index));
        }
        options.output.flush();
        System.out.println("Total Ensembl IDs written: " + outputTranscriptList.size());
    }
    
    /** {@inheritDoc} */
    @Override
    public void process(final TiSimOptions options) {
        // An empty transcriptType means interpretArguments read an input file; null or a count
        // type means counts mode.
        if("".equals(transcriptType)) {
            // When the first call does not return 1, the else-if calls checkInputCodeType again,
            // which re-scans the set and repeats any error message.
            if(checkInputCodeType() == 1) {
                System.out.println("Format of IDs in the input file: Ensembl Transcript IDs");
                IntArrayList outputTranscriptList = getTranscriptListFromFile(options);
                if(numberOfTranscriptPerGene > 0){
                    outputTranscriptList = filterTranscripts(outputTranscriptList, numberOfTranscriptPerGene);
                }
                // With sampling, the sampled transcript IDs themselves are printed. Otherwise
                // transcripts2Genes prints the genes of the codes in queryAccessionCodes.
                if (randomSample > 0) {
                    outputTranscriptList = getRandomSample(outputTranscriptList);
                    writeList(options, outputTranscriptList);
                } else {
                    transcripts2Genes(options);
                }
            } else if(checkInputCodeType() == 2) {
                System.out.println("Format of IDs in the input file: Ensembl Gene IDs");
                // Gene input is never filtered or sampled here; the per-gene limit is applied
                // inside genes2Transcripts.
                genes2Transcripts(options);
            } else {
                System.err.println("Problem encountered.");
                System.exit(1);
            }
        } else {
            // Counts mode applies the per-gene filter first and the random sample second, so the
            // sample is drawn from the filtered list and its size is checked against that list.
            IntArrayList outputTranscriptList = getTranscriptListByCounts(options);
            if(numberOfTranscriptPerGene > 0){
                outputTranscriptList = filterTranscripts(outputTranscriptList, numberOfTranscriptPerGene);
            }
            if (randomSample > 0) {
                outputTranscriptList = getRandomSample(outputTranscriptList);
            }
            writeList(options, outputTranscriptList);
        }
        System.out.println("Done.");
    }
    
    /** Keeps at most a given number of transcripts per gene */
    private IntArrayList filterTranscripts(IntArrayList inputTranscriptList, int maxNumberOfTranscriptsPerGene) {
        System.out.println("Filtering results");
        IntArrayList outputTranscriptList = new IntArrayList();
        // Counts transcripts kept per gene index; the default of 0 covers genes not yet seen.
        Int2IntMap outputGeneCount = new Int2IntArrayMap();
        outputGeneCount.defaultReturnValue(0);
        for (IntIterator iterator = inputTranscriptList.iterator(); iterator.hasNext();) {
            int transcript = iterator.nextInt();
            
            // Each transcript is attributed to a single gene index, as returned by gtr.
            int gene = gtr.transcript2Gene(transcript);
            // put returns the previous count, so a transcript is kept while that gene has fewer
            // than the limit. For example, with a limit of 2 and three transcripts of one gene,
            // the previous counts are 0, 1 and 2, so the first two are kept in input order and the
            // third is dropped.
            int count = outputGeneCount.put(gene, outputGeneCount.get(gene) + 1);
            if(count < maxNumberOfTranscriptsPerGene) {
                outputTranscriptList.add(transcript);
            }
        }
        return outputTranscriptList;
    }
}
