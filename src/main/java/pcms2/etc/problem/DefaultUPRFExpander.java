/*
 * Expands a compact problem judging description into a fuller script configuration tree.
 * expandJudgingScript resolves the script type through the alias map, then pulls in the verifier,
 * evaluator and testset that the script refers to by id in the judging configuration. It then
 * walks the script's own children, sending verifiers to expandVerifier (which calls
 * expandProgram), testsets to expandTestset and evaluators to expandEvaluator, and copying
 * anything else unchanged. Expanded nodes are built as private ConfigurationImpl instances.
 * Invalid combinations raise ConfigurationException with a localized message key from Localizer.
 */
package pcms2.etc.problem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import pcms2.framework.config.AbstractConfiguration;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Localizer;

public class DefaultUPRFExpander extends Localizer implements UPRFExpander {
    private static final String ID_ATTRIBUTE = "id";

    private static final String TYPE_ATTRIBUTE = "type";

    private static final String SCRIPT_ELEMENT = "script";

    private static final String VERIFIER_REF_ATTRIBUTE = "verifier-ref";

    private static final String EVALUATOR_REF_ATTRIBUTE = "evaluator-ref";

    private static final String TESTSET_REF_ATTRIBUTE = "testset-ref";

    private static final String VERIFIER_ELEMENT = "verifier";

    private static final String VERIFIER_TYPE_ATTRIBUTE = "type";

    private static final String EVALUATOR_ELEMENT = "evaluator";

    private static final String PROGRAM_ELEMENT = "program";

    private static final String PROGRAM_LANGUAGE_ID_ATTRIBUTE = "language-id";

    private static final String PROGRAM_SOURCE_ATTRIBUTE = "source";

    private static final String SOURCE_ELEMENT = "source";

    private static final String SOURCE_HREF_ATTRIBUTE = "href";

    private static final String TESTSET_ELEMENT = "testset";

    private static final String INPUT_HREF_ATTRIBUTE = "input-href";

    private static final String INPUT_NAME_ATTRIBUTE = "input-name";

    private static final String OUTPUT_NAME_ATTRIBUTE = "output-name";

    private static final String ANSWER_HREF_ATTRIBUTE = "answer-href";

    private static final String POINTS_ATTRIBUTE = "points";

    private static final String TEST_COUNT_ATTRIBUTE = "test-count";

    private static final String INPUT_ELEMENT = "input";

    private static final String OUTPUT_ELEMENT = "output";

    private static final String ANSWER_ELEMENT = "answer";

    private static final String NAME_ATTRIBUTE = "name";

    private static final String HREF_ATTRIBUTE = "href";

    private static final String TEST_ELEMENT = "test";

    private static final String ALIAS_ATTRIBUTE = "alias";

    /**
     * Marks a type or id as a key to look up in the alias map rather than a literal value.
     */
    private static final String LOCAL_PREFIX = "%";

    /**
     * An input or output name equal to this is written with no name attribute, so the test uses a
     * standard stream instead of a named file.
     */
    private static final String STD_STREAM_ALIAS = "*";

    /**
     * Maps prefixed type or id strings such as a "%..." key to the real type written into the
     * result; it is shared across calls and only read here.
     */
    private final Map aliases;

    public DefaultUPRFExpander(Map aliases) {
        this.aliases = aliases;
    }

    public Configuration expandJudgingScript(Configuration judging,
            Configuration script) throws ConfigurationException {

        // Builds a fresh script node rather than copying the source, so only the type attribute
        // and the children added below appear in the result.
        ConfigurationImpl result = new ConfigurationImpl(SCRIPT_ELEMENT);

        // The type comes from the "type" attribute, falling back to "id" when "type" is absent.
        String scriptType = script.getString(TYPE_ATTRIBUTE, script.getString(
                ID_ATTRIBUTE, null));

        if (scriptType == null)
            script.getString(TYPE_ATTRIBUTE);

        // A prefixed type must have an alias entry, otherwise expansion fails; an unprefixed type
        // is written through as given.
        if (scriptType.startsWith(LOCAL_PREFIX)) {
            if (!this.aliases.containsKey(scriptType))
                throw new ConfigurationException(message(
                        "unknown.script.id.alias", scriptType));
            result.setAttribute(TYPE_ATTRIBUTE, (String) this.aliases
                    .get(scriptType));
        } else {
            result.setAttribute(TYPE_ATTRIBUTE, scriptType);
        }

        {
            // verifier
            Configuration vcfg = locate(judging, script,
                    VERIFIER_REF_ATTRIBUTE, VERIFIER_ELEMENT);
            if (vcfg != null)
                result.addChild(expandVerifier(vcfg));
        }

        {
            // evaluator
            Configuration ecfg = locate(judging, script,
                    EVALUATOR_REF_ATTRIBUTE, EVALUATOR_ELEMENT);
            if (ecfg != null)
                result.addChild(expandEvaluator(ecfg));
        }

        {
            // testset
            Configuration tcfg = locate(judging, script,
                    TESTSET_REF_ATTRIBUTE, TESTSET_ELEMENT);
            if (tcfg != null)
                result.addChild(expandTestset(tcfg));
        }

        Configuration[] cfgs = script.getChildren();

        // Inline children keep their document order; types other than verifier, testset and
        // evaluator are added as the same objects, not copied.
        for (int i = 0; i < cfgs.length; i++) {
            Configuration cfg = cfgs[i];
            if (cfg.getType().equals(VERIFIER_ELEMENT))
                result.addChild(expandVerifier(cfg));
            else if (cfg.getType().equals(TESTSET_ELEMENT))
                result.addChild(expandTestset(cfg));
            else if (cfg.getType().equals(EVALUATOR_ELEMENT))
                result.addChild(expandEvaluator(cfg));
            else
                result.addChild(cfg);
        }

        return result;
    }

    /**
     * Returns null when the script has no reference attribute, so the caller skips that element.
     * When the attribute is present, the first judging child of the given type whose id matches is
     * returned, and a missing match throws with the element type, the wanted id and the script id.
     */
    private Configuration locate(Configuration judgingConfig,
            Configuration scriptConfig, String referenceAttribute,
            String elementType) throws ConfigurationException {
        if (scriptConfig.hasAttribute(referenceAttribute)) {

            String elementId = scriptConfig.getString(referenceAttribute);

            boolean found = false;

            Configuration[] cfgs = judgingConfig
                    .getChildrenByType(elementType);

            for (int i = 0; i < cfgs.length; i++) {
                Configuration cfg = cfgs[i];
                if (cfg.getString(ID_ATTRIBUTE).equals(elementId)) {
                    return cfg;
                }
            }

            if (!found)
                throw new ConfigurationException(message(
                        "element.referred.not.found", elementType, elementId,
                        scriptConfig.getString(ID_ATTRIBUTE)));

        }
        return null;
    }

    /**
     * Copies the verifier's attributes but not its children, then re-adds each child, expanding
     * program children and passing others through.
     */
    private Configuration expandVerifier(Configuration verifierConfig)
            throws ConfigurationException {

        ConfigurationImpl result = new ConfigurationImpl(verifierConfig, false);

        String verifierType = verifierConfig.getString(TYPE_ATTRIBUTE);

        // Only prefixed types are replaced; any other type stays as copied from the source
        // attributes.
        if (verifierType.startsWith(LOCAL_PREFIX)) {
            if (!this.aliases.containsKey(verifierType)) {
                throw new ConfigurationException(message(
                        "unknown.verifier.type.alias", verifierType));
            }

            result.setAttribute(TYPE_ATTRIBUTE, (String) this.aliases
                    .get(verifierType));
        }

        Configuration[] cfgs = verifierConfig.getChildren();
        for (int i = 0; i < cfgs.length; i++) {
            Configuration cfg = cfgs[i];

            if (cfg.getType().equals(PROGRAM_ELEMENT)) {
                result.addChild(expandProgram(cfg));
            } else {
                result.addChild(cfg);
            }
        }

        return result;
    }

    /**
     * Evaluators need no expansion, so the same node is returned as is.
     */
    private Configuration expandEvaluator(Configuration evaluatorConfig) {
        return evaluatorConfig;
    }

    /**
     * Produces a program node carrying only language-id plus source children; any other attributes
     * of the input program are dropped.
     */
    private Configuration expandProgram(Configuration programConfig)
            throws ConfigurationException {

        ConfigurationImpl result = new ConfigurationImpl(PROGRAM_ELEMENT);

        result.setAttribute(PROGRAM_LANGUAGE_ID_ATTRIBUTE, programConfig
                .getString(PROGRAM_LANGUAGE_ID_ATTRIBUTE));

        // The "source" attribute is shorthand for a single source child with that href, so the two
        // forms must not be mixed.
        if (programConfig.hasAttribute(PROGRAM_SOURCE_ATTRIBUTE)) {

            if (programConfig.getChildren().length != 0)
                throw new ConfigurationException(message(
                        "program.has.source.attribute.and.children",
                        programConfig));

            ConfigurationImpl sourceElement = new ConfigurationImpl(
                    SOURCE_ELEMENT);
            sourceElement.setAttribute(SOURCE_HREF_ATTRIBUTE, programConfig
                    .getString(PROGRAM_SOURCE_ATTRIBUTE));
            result.addChild(sourceElement);

        } else {

            // Each child must be a source element with an href and is kept as is; a program with
            // neither form ends up with no source children.
            Configuration[] scfgs = programConfig.getChildren();

            for (int i = 0; i < scfgs.length; i++) {
                Configuration scfg = scfgs[i];
                if (!scfg.getType().equals(SOURCE_ELEMENT)) {
                    throw new ConfigurationException(message(
                            "element.is.not.allowed.in.program", scfg
                                    .getType(), programConfig));
                }
                if (!scfg.hasAttribute(HREF_ATTRIBUTE))
                    throw new ConfigurationException(message(
                            "href.attribute.is.not.provided", programConfig));

                result.addChild(scfg);
            }
        }

        return result;
    }

    /**
     * Rewrites the shorthand attributes of a testset into explicit input, output, answer and test
     * children. Each shorthand conflicts with explicit children of the same type. Attributes are
     * copied without children, so only the children added here end up in the result.
     */
    private Configuration expandTestset(Configuration testsetElement)
            throws ConfigurationException {

        ConfigurationImpl result = new ConfigurationImpl(testsetElement, false);

        if (testsetElement.hasAttribute(INPUT_HREF_ATTRIBUTE)) {
            if (testsetElement.getChildrenByType(INPUT_ELEMENT).length != 0)
                throw new ConfigurationException(message(
                        "testset.has.both.inputhref.and.input.children",
                        testsetElement));

            ConfigurationImpl inputConfig = new ConfigurationImpl(INPUT_ELEMENT);

            inputConfig.setAttribute(HREF_ATTRIBUTE, testsetElement
                    .getString(INPUT_HREF_ATTRIBUTE));

            if (testsetElement.hasAttribute(INPUT_NAME_ATTRIBUTE)) {
                String inputFileName = testsetElement
                        .getString(INPUT_NAME_ATTRIBUTE);

                // An input name of "*" leaves the name unset, meaning the standard input stream.
                if (!inputFileName.equals(STD_STREAM_ALIAS))
                    inputConfig.setAttribute(NAME_ATTRIBUTE, testsetElement
                            .getString(INPUT_NAME_ATTRIBUTE));
            }

            result.addChild(inputConfig);
        }

        if (testsetElement.hasAttribute(OUTPUT_NAME_ATTRIBUTE)) {
            if (testsetElement.getChildrenByType(OUTPUT_ELEMENT).length != 0)
                throw new ConfigurationException(message(
                        "testset.has.both.outputname.and.output.children",
                        testsetElement));

            ConfigurationImpl outputConfig = new ConfigurationImpl(
                    OUTPUT_ELEMENT);

            String outputFileName = testsetElement
                    .getString(OUTPUT_NAME_ATTRIBUTE);
            // An output name of "*" likewise leaves the name unset for the standard output stream.
            if (!outputFileName.equals(STD_STREAM_ALIAS))
                outputConfig.setAttribute(NAME_ATTRIBUTE, outputFileName);

            result.addChild(outputConfig);
        }

        if (testsetElement.hasAttribute(ANSWER_HREF_ATTRIBUTE)) {
            if (testsetElement.getChildrenByType(ANSWER_ELEMENT).length != 0)
                throw new ConfigurationException(message(
                        "testset.has.both.answerhref.and.output.children",
                        testsetElement));

            ConfigurationImpl answerConfig = new ConfigurationImpl(
                    ANSWER_ELEMENT);

            answerConfig.setAttribute(HREF_ATTRIBUTE, testsetElement
                    .getString(ANSWER_HREF_ATTRIBUTE));
            result.addChild(answerConfig);
        }

        if (testsetElement.hasAttribute(TEST_COUNT_ATTRIBUTE)) {
            if (testsetElement.getChildrenByType(TEST_ELEMENT).length != 0)
                throw new ConfigurationException(message(
                        "testset.has.both.testcount.and.test.children",
                        testsetElement));

            int testCount = testsetElement.getInt(TEST_COUNT_ATTRIBUTE);

            int[] points = null;

            int outcomesCount = 0;

            if (testsetElement.hasAttribute(POINTS_ATTRIBUTE)) {
                // Points are split on spaces, commas, semicolons and parentheses, so "(1, 2); 3"
                // yields three tokens.
                StringTokenizer st = new StringTokenizer(testsetElement.getString(POINTS_ATTRIBUTE), " ,;()");

                int count = st.countTokens();
                // The token count must be a non-zero multiple of test-count: each test gets the
                // same number of outcome values.
                if (count % testCount != 0 || count == 0)
                    throw new ConfigurationException(message(
                            "testset.wrong.points.count", testsetElement ));

                outcomesCount = count / testCount;
                points = new int[count];

                // i advances only after a successful parse, so the loop consumes exactly count
                // tokens and the first bad token ends it with an error.
                for (int i = 0;;) {

                    if (i >= count)
                        break;

                    String token = st.nextToken();

                    try {
                        points[i] = Integer.parseInt(token);
                        i++;
                    } catch (NumberFormatException e) {
                        throw new ConfigurationException(message(
                                "invalid.points.specifed", token, testsetElement));
                    }
                }
            }

            for (int i = 0; i < testCount; i++) {
                ConfigurationImpl testElement = new ConfigurationImpl(
                        TEST_ELEMENT);

                if (points != null) {
                    StringBuffer psb = new StringBuffer();
                    // Points are laid out outcome by outcome: with test-count 2 and points "1 2 3
                    // 4", outcomesCount is 2, test 0 gets "1, 3" and test 1 gets "2, 4".
                    for (int j = 0; j < outcomesCount; j++) {
                        if (j > 0)
                            psb.append(", ");
                        psb.append(Integer
                                .toString(points[j * testCount + i]));
                    }
                    testElement.setAttribute(POINTS_ATTRIBUTE, psb.toString());
                }

                result.addChild(testElement);
            }

        } else {

            Configuration[] tcfgs = testsetElement
                    .getChildrenByType(TEST_ELEMENT);

            // Without test-count, at least one explicit test child is required.
            if (tcfgs.length == 0)
                throw new ConfigurationException(message(
                        "neither.testcount.nor.test.children.in.testset",
                        testsetElement));

            boolean someHaveAliases = false;
            boolean someHaveNoAliases = false;

            // The first pass only validates: alias use must be uniform and any points value must
            // parse as a single integer.
            for (int i = 0; i < tcfgs.length; i++) {
                Configuration tcfg = tcfgs[i];

                if (tcfg.hasAttribute(ALIAS_ATTRIBUTE))
                    someHaveAliases = true;
                else
                    someHaveNoAliases = true;

                if (tcfg.hasAttribute(POINTS_ATTRIBUTE)) {

                    try {
                        Integer.parseInt(tcfg.getString(POINTS_ATTRIBUTE));
                    } catch (NumberFormatException e) {
                        throw new ConfigurationException(
                                message("invalid.points.for.test", tcfg.getString(POINTS_ATTRIBUTE), tcfg, testsetElement));
                    }
                }
            }

            if (someHaveAliases && someHaveNoAliases)
                throw new ConfigurationException(message(
                        "some.have.aliases.some.none.in.testset",
                        testsetElement));

            // Validated test children are added unchanged, after any input, output and answer
            // nodes built above.
            for (int i = 0; i < tcfgs.length; i++) {
                Configuration tcfg = tcfgs[i];

                result.addChild(tcfg);
            }
        }

        return result;
    }

    /**
     * Mutable configuration node used for expanded results; its type is stored as an ordinary
     * attribute under a "urn:" key rather than in a separate field.
     */
    private static class ConfigurationImpl extends AbstractConfiguration
            implements Configuration {

        private Collection children;

        private Map attributes;

        public ConfigurationImpl(String type) {
            this.children = new LinkedList();
            this.attributes = new HashMap();
            this.attributes.put("urn:pcms2:framework:type", type);
        }

        /**
         * Starts from a copy of the source's attribute map; children are copied deeply only when
         * recursive is true, and the expanders in this class pass false and add children
         * themselves.
         */
        public ConfigurationImpl(Configuration src, boolean recursive) {
            this.attributes = new HashMap(src.getAttributesMap());
            this.children = new LinkedList();

            if (recursive) {
                Collection ch = src.getChildrenCollection();
                for (Iterator it = ch.iterator(); it.hasNext();) {
                    Configuration c = (Configuration) it.next();
                    children.add(new ConfigurationImpl(c, recursive));
                }
            }
        }

        public void addChild(Configuration config) {
            this.children.add(config);
        }

        public void setAttribute(String name, String value) {
            this.attributes.put(name, value);
        }

        /**
         * Returns the live list, so changes made through it affect this node.
         */
        public Collection getChildrenCollection() {
            return this.children;
        }

        public Map getAttributesMap() {
            return this.attributes;
        }

        public String toString() {
            return getType();
        }
    }
}
