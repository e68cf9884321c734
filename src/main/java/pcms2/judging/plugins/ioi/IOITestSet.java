package pcms2.judging.plugins.ioi;

import java.util.StringTokenizer;

import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Localizer;
import pcms2.judging.plugins.TestSet;
import pcms2.services.Outcome;
import pcms2.services.vfs.VFN;
import pcms2.services.vfs.VFP;

/**
 * Info about a testset. 
 * This class implements the collection of data with all input files and answer files for this set of tests.
 * Includes all necessary functions for bringing the info in proper format for testing 
 */

public final class IOITestSet  extends Localizer implements TestSet {

	private static final String TESTS_NODE = "test";
	private static final String INPUT_NODE = "input";
	private static final String OUTPUT_NODE = "output";
	private static final String ANSWER_NODE = "answer";
	
	private static final String POINTS_ATTRIBUTE = "points";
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

	private final int[][] points;
	private final long timeLimit;
	private final long memoryLimit;
	private final long outputLimit;

    /** @return the time limit for this set of tests **/
    public long getTimeLimit() {
		return timeLimit; 
	}
    
    /** @return the memory limit for this set of tests **/
	public long getMemoryLimit() {
		return memoryLimit; 
	}
	
    /** @return the output limit for this set of tests **/
	public long getOutputLimit() {
		return outputLimit;
	}

    /** This function build this object using the information from its configuration
     * @throws ConfigurationException - for any problem with data conversion
     * @param config configuration with data about this test set
     * @param directory with problem files **/
	public IOITestSet(Configuration config, VFP directory) throws ConfigurationException {
		// Every per-test array below is indexed by the test's position in document order, starting
		// at 0.
		Configuration[] tests = config.getChildrenByType(TESTS_NODE); 
		this.tests = tests.length;
		
		comments = new String[this.tests];
		aliases = new String[this.tests];
		
		points = new int[this.tests][];
		
		for (int i = 0; i < tests.length; i++) {
			Configuration test = tests[i];
			
			comments[i] = test.getString(COMMENT_ATTRIBUTE, "");
			aliases[i] = test.getString(ALIAS_ATTRIBUTE, null);
			// Parse errors name the test by its alias, or by its zero-based position if it has
			// none.
			points[i] = parsePoints((aliases[i] == null)?Integer.toString(i):aliases[i], test.getString(POINTS_ATTRIBUTE, null));
		}
		
		Configuration[] inputs = config.getChildrenByType(INPUT_NODE);
		inputFileNames = new String[inputs.length];
		// Indexed [test][input]: each input template yields one file per test.
		inputFiles = new VFN[aliases.length][inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			Configuration input = inputs[i]; 
			inputFileNames[i] = input.getString(FILE_NAME_ATTRIBUTE, null);
					
			char[] template = input.getString(FILE_ATTRIBUTE).toCharArray();
			for (int j = 0; j < aliases.length; j++) {
				inputFiles[j][i] = new VFN(directory, resolveTemplate(template, aliases[j], j));
			}
		}
		
		Configuration[] outputs = config.getChildrenByType(OUTPUT_NODE);
		outputFileNames = new String[outputs.length];
		for (int i = 0; i < outputs.length; i++) {
			Configuration output = outputs[i];
			outputFileNames[i] = output.getString(FILE_NAME_ATTRIBUTE, null);
		}
		
		Configuration[] answers = config.getChildrenByType(ANSWER_NODE);
		answerFiles = new VFN[aliases.length][answers.length];
		for (int i = 0; i < answers.length; i++) {
			Configuration answer = answers[i]; 
					
			char[] template = answer.getString(FILE_ATTRIBUTE).toCharArray();
			for (int j = 0; j < aliases.length; j++) {
				answerFiles[j][i] = new VFN(directory, resolveTemplate(template, aliases[j], j));
			}
		}

		// Each limit defaults to 0 when its attribute is absent.
		timeLimit = config.getDuration(TIME_LIMIT_ATTRIBUTE, 0L);
		
		memoryLimit = config.getLong(MEMORY_LIMIT_ATTRIBUTE, 0L);
		outputLimit = config.getLong(OUTPUT_LIMIT_ATTRIBUTE, 0L);
	}

	private int[] parsePoints(String testName, String pointsString) throws ConfigurationException {
		if (pointsString == null) {
			// No points attribute gives an empty list, so every outcome for that test scores 0 and
			// its max is 0.
			return new int[0];
		}
		
		// Space, comma, semicolon and parentheses all separate values, so "10 (5, 3)" gives [10,
		// 5, 3]. Index 0 is used for an accepted test, the rest for partial results.
		StringTokenizer st = new StringTokenizer(pointsString, " ,;()");
		int outcomeCount = st.countTokens();
		int[] result = new int[outcomeCount];
		
		int i = 0;
		while (i < outcomeCount) {
			try {
				result[i] = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException e) {
				throw new ConfigurationException(message("cant.parse.points", testName, pointsString)); 
			}
			i++; 
		}
		return result;
	}

    /** Function returns the file name for a test: each run of '#' in the template is replaced by the
     * zero-padded test number, each '$' by the test alias.
     * @throws ConfigurationException - if the template uses '$' and the test has no alias
     * @param template file name template
     * @param alias test alias
     * @param test number of this test **/
	private String resolveTemplate(char[] template, String alias, int test) throws ConfigurationException {
		StringBuffer result = new StringBuffer();
		
		for (int i = 0; i < template.length; i++) {
			switch (template[i]) {
				// A run of '#' forms one number field: the 1-based test number, left-padded with
				// zeros to the run's length and never truncated. Test index 2 with "##.in" gives
				// "03.in"; index 11 with "#" gives "12".
				case '#': {
					int width = 0;
					while (i < template.length && template[i] == '#') {
						width++;
						i++;
					}
					// Steps back onto the last '#' so the loop's increment lands on the next
					// character. At the end of the template no step back is needed, since the loop
					// ends anyway.
					if (i < template.length) {
						i--;
					}
					String number = Integer.toString(test + 1);
					while (width-- > number.length()) {
						result.append(0);
					}
					result.append(number);
				} break;
				case '$': {
					// Only templates containing '$' need an alias; other templates work for tests
					// without one.
					if (alias == null) {
						throw new ConfigurationException(message("alias.missing", new Integer(test + 1)));
					}
					result.append(alias);
				} break;
				default:
					result.append(template[i]);
			}
		}
		return result.toString();
	}
	
    /** @return number of tests in this test set **/
	public int getTests() { 
		return tests; 
	}

    /** @return the comment to test in specific test set
     * @param test number of test **/
	public String getComment(int test) { 
		return comments[test];
	}
	
    /** @return alias to test in specific test_set
     * @param test number of test **/
	public String getAlias(int test) { 
		return aliases[test];
	}

    /** @return the array of strings with input filenames **/
	public String[] getInputFileNames() { 
		return inputFileNames; 
	} 

    /** @return the array of strings with output filenames **/
	public String[] getOutputFileNames() { 
		return outputFileNames; 
	} 

    /** @return the array of Virtual File Names with input files in test set
     * @param test number of test  **/
	public VFN[] getInputFiles(int test) { 
		return inputFiles[test]; 
	}
    
    /** @return the array of Virtual File Names with answer files in test set
     * @param test number of test  **/
	public VFN[] getAnswerFiles(int test) { 
		return answerFiles[test]; 
	}


    /** This function returns the points for some test in test set.
     *  If the result is AC, it returns the first points value of the test.
     *  If the result is PC, the index of the points value is taken from the leading number
     *  of the outcome comment; without a comment or a number, index 1 is used.
     *  Any other result, or an index beyond the points list, gives 0 points.
     *  @param outcome outcome of the test
     *  @param test test number in set
     **/
	public int getPoints(int test, Outcome outcome) { 
		// A sentinel beyond any points list, so outcomes other than accepted or partially correct
		// fall through to 0.
		int index = Integer.MAX_VALUE;

		if (outcome.is(Outcome.ACCEPTED)) {
			index = 0;
		}
		
		if (outcome.is(Outcome.PARTIALLY_CORRECT)) {
			String comment = outcome.getComment();
			if (comment == null) {
				index = 1;
			} else {
				int spacePos = comment.indexOf(' ');
				if (spacePos == -1) {
					spacePos = comment.length();
				}
				try {
					// With points "10 (5, 3)", a comment "2 of 3 cases" selects 3, and a
					// non-numeric comment selects index 1, which is 5.
					index = Integer.parseInt(comment.substring(0, spacePos));
				} catch (NumberFormatException e) {
					index = 1;
				}
			}
		}
		
		// Also covers a partial index beyond the list, for example index 3 with three values,
		// which scores 0.
		if (index >= points[test].length) {
			return 0;
		}
		return points[test][index];
	}
	
    /** This functions return the maximum points that may be taken for this test
     * @param test test number in set **/
	public int getMaxPoints(int test) {
		// The first value, the score for an accepted test, is reported as the maximum.
		if (points[test].length > 0) {
			return points[test][0];
		}
		return 0;
	}
}
