/*
 * Reads an ICPC test set from configuration into per-test arrays that are indexed from zero. The
 * number of tests is the number of test elements. Each input and answer element gives a file-name
 * template, and the constructor expands it once per test into a table indexed by test, then by
 * file. Time, memory and output limits are read from the testset element itself.
 */
package pcms2.judging.plugins.icpc;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Localizer;
import pcms2.judging.plugins.TestSet;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;

public final class ICPCTestSet extends Localizer implements TestSet {
    private static final String TESTS_NODE = "test";
    private static final String INPUT_NODE = "input";
    private static final String OUTPUT_NODE = "output";
    private static final String ANSWER_NODE = "answer";
    private static final String COMMENT_ATTRIBUTE = "comment";
    private static final String ALIAS_ATTRIBUTE = "alias";
    private static final String FILE_NAME_ATTRIBUTE = "name";
    private static final String FILE_ATTRIBUTE = "href";
    private static final String TIME_LIMIT_ATTRIBUTE = "time-limit";
    private static final String MEMORY_LIMIT_ATTRIBUTE = "memory-limit";
    private static final String OUTPUT_LIMIT_ATTRIBUTE = "output-limit";

    private final int tests;
    private final String[] comments;
    private final String[] aliases;
    private final VFN[][] inputFiles;
    private final String[] inputFileNames;
    private final String[] outputFileNames;
    private final VFN[][] answerFiles;
    private final long timeLimit;
    private final long memoryLimit;
    private final long outputLimit;

    public long getTimeLimit() {
        return timeLimit;
    }

    public long getMemoryLimit() {
        return memoryLimit;
    }

    public long getOutputLimit() {
        return outputLimit;
    }

    /**
     * For each test, the comment defaults to an empty string and the alias defaults to null. A
     * missing alias matters only if some template uses '$'.
     */
    public ICPCTestSet(Configuration config, VFP directory) throws ConfigurationException {
        Configuration[] tests = config.getChildrenByType(TESTS_NODE);
        this.tests = tests.length;
        this.comments = new String[this.tests];
        this.aliases = new String[this.tests];
        for(int i = 0; i < tests.length; i++) {
            Configuration test = tests[i];
            this.comments[i] = test.getString(COMMENT_ATTRIBUTE, "");
            this.aliases[i] = test.getString(ALIAS_ATTRIBUTE, null);
        }
        Configuration[] inputs = config.getChildrenByType(INPUT_NODE);
        this.inputFileNames = new String[inputs.length];
        // Row j holds test j's input files, one for each input element in document order. Output
        // elements give only names, with no per-test files.
        this.inputFiles = new VFN[this.aliases.length][inputs.length];
        for(int i = 0; i < inputs.length; i++) {
            Configuration input = inputs[i];
            this.inputFileNames[i] = input.getString(FILE_NAME_ATTRIBUTE, null);
            char[] template = input.getString(FILE_ATTRIBUTE).toCharArray();
            for(int j = 0; j < this.aliases.length; j++) {
                this.inputFiles[j][i] = new VFN(directory, resolveTemplate(template, this.aliases[j], j));
            }
        }
        Configuration[] outputs = config.getChildrenByType(OUTPUT_NODE);
        this.outputFileNames = new String[outputs.length];
        for(int i = 0; i < outputs.length; i++) {
            Configuration output = outputs[i];
            this.outputFileNames[i] = output.getString(FILE_NAME_ATTRIBUTE, null);
        }
        Configuration[] answers = config.getChildrenByType(ANSWER_NODE);
        // The answer table has the same shape as the input table: one row per test and one column
        // per answer element.
        this.answerFiles = new VFN[this.aliases.length][answers.length];
        for(int i = 0; i < answers.length; i++) {
            Configuration answer = answers[i];
            char[] template = answer.getString(FILE_ATTRIBUTE).toCharArray();
            for(int j = 0; j < this.aliases.length; j++) {
                this.answerFiles[j][i] = new VFN(directory, resolveTemplate(template, this.aliases[j], j));
            }
        }
        // Each limit is 0 when its attribute is absent.
        this.timeLimit = config.getDuration(TIME_LIMIT_ATTRIBUTE, 0);
        this.memoryLimit = config.getLong(MEMORY_LIMIT_ATTRIBUTE, 0);
        this.outputLimit = config.getLong(OUTPUT_LIMIT_ATTRIBUTE, 0);
    }

    /** Replaces each run of '#' with the zero-padded test number and '$' with the test alias. */
    private String resolveTemplate(char[] template, String alias, int test) throws ConfigurationException {
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < template.length; i++) {
            switch(template[i]) {
                case '#': {
                    int width = 0;
                    for(; i < template.length && template[i] == '#'; i++) width++;
                    // The inner loop leaves i on the first character after the run. Stepping back
                    // one keeps the outer loop's increment from skipping that character.
                    if(i < template.length) i--;

                    String number = Integer.toString(test + 1);
                    while(width --> number.length()) result.append(0);
                    result.append(number);
                    break;
                }
                case '$':
                    // Using '$' without an alias is an error, and the message reports the 1-based
                    // test number.
                    if(alias == null) {
                        throw new ConfigurationException(message("alias.missing", new Integer(test + 1)));
                    }
                    result.append(alias);
                    break;
                default:
                    result.append(template[i]);
                    break;
            }
        }
        return result.toString();
    }

    public int getTests() {
        return tests;
    }

    public String getComment(int test) {
        return comments[test];
    }

    public String getAlias(int test) {
        return aliases[test];
    }

    public String[] getInputFileNames() {
        return inputFileNames;
    }

    public String[] getOutputFileNames() {
        return outputFileNames;
    }

    /**
     * Returns test's row from the input table, in the same order as getInputFileNames.
     */
    public VFN[] getInputFiles(int test) {
        return inputFiles[test];
    }

    public VFN[] getAnswerFiles(int test) {
        return answerFiles[test];
    }
}
