package pcms2.etc.vfs.factories;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pcms2.etc.vfs.AbstractEtcVFSXMLFactory;
import pcms2.framework.NestingRuntimeException;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.EtcObjectList;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.ProblemRef;
import pcms2.services.scoring.ProblemScoreCalculator;
import pcms2.services.scoring.ScoringModel;
import pcms2.services.scoring.SessionScoreCalculator;

/**
 * ChallengeFactory is a factory that can instantiate objects of
 * {@link pcms2.services.etc.Challenge} type based on an XML file.
 * 
 * The Challenge is, initially, created with a string identifier and a file. The
 * file should be parsable as XML file containing:
 * <ul>
 *   <li> the name of challenge
 *   <li> the identifier of the related scoring model
 *   <li> a list of problems that are part of the challenge
 * </ul>
 * 
 * Initial description is for example following:
 * 
 * <pre>
 * &lt;challenge name="challengename" 
 *            scoring-model="scoringmodelKey"&gt;
 *             &lt;problem id="testproblem.pro"
 *                      alias="A" /&gt;
 *             &lt;!-- and other problems... --&gt;
 * &lt;/challenge&gt;
 * </pre>
 * 
 * The scoring model has to be described in the configuration provided to this
 * factory in the following way:
 * 
 * <pre>
 * &lt;config&gt;
 *   &lt;scoring-model 
 *             url="scoringmodelKey"
 *             session-score-calculator-class="pcms2.services.scoring.DefaultSessionScoreCalculator"
 *             problem-score-calculator-class="pcms2.services.scoring.SingleSubmissionProblemScoreCalculator"
 *             comparator-class="pcms2.services.scoring.DefaultComparator" /&gt;
 * &lt;/config&gt;
 * </pre>
 * 
 * Also aliases for scoring models can be described in the configuration
 * provided to this factory. An alias maps a local name to the url of an
 * already declared scoring model, and can be used in place of that url.
 * An example of alias configuration follows:
 * 
 * <pre>
 * &lt;config&gt;
 *   &lt;alias 
 *             local="localKey"
 *             global="scoringmodelKey"
 *             /&gt;
 * &lt;/config&gt;
 * </pre> 
 * 
 * @see pcms2.etc.vfs.AbstractEtcVFSXMLFactory
 */
public class ChallengeFactory extends AbstractEtcVFSXMLFactory {
  private static final String SCORING_MODEL_ELEMENT = "scoring-model";

  private static final String SCORING_MODEL_URL_ATTRIBUTE = "url";

  private Map scoringModels;

  private static final String PROBLEM_CALC_ATTRIBUTE = "problem-score-calculator-class";

  private static final String SESSION_CALC_ATTRIBUTE = "session-score-calculator-class";

  private static final String COMPARATOR_ATTRIBUTE = "comparator-class";

  private static final String serviceName = "vfs.xml.challenge";

  private static final String ALIAS_ELEMENT = "alias";

  private static final String ALIAS_LOCAL_ATTRIBUTE = "local";

  private static final String ALIAS_GLOBAL_ATTRIBUTE = "global";

  private Map aliases;

  /**
   * Reads the scoring model aliases declared in the configuration.
   */
  protected void configure() throws ConfigurationException {
    // Rebuilt on every call. readScoringModels walks this map without a null check, so it must be
    // filled before activate runs.
    aliases = new HashMap();
    Configuration[] aliasesCfg = config.getChildrenByType(ALIAS_ELEMENT);
    for (int j = 0; j < aliasesCfg.length; j++) {
      Configuration aliasCfg = aliasesCfg[j];
      // A repeated local name keeps only the last declaration, because HashMap.put replaces the
      // earlier value.
      aliases.put(aliasCfg.getString(ALIAS_LOCAL_ATTRIBUTE),
                  aliasCfg.getString(ALIAS_GLOBAL_ATTRIBUTE));
    }
  }

  /**
   * activate implementation for ChallengeFactory. Activate also takes note of
   * scoring model declarations. If anything is wrong with configuration of
   * scoring models this service issues a configuration error.
   * 
   * @throws ConfigurationException
   *           thrown in case there is an error in scoring models configuration.
   */
  public void activate() throws ConfigurationException, IOException {
    // Scoring models are read before the base activation, because every ChallengeImpl constructor
    // looks its model up in scoringModels.
    readScoringModels(this.config);

    super.activate();
  }

  /**
   * readScoringModels iterates all children configured as
   * &lt;scoring-model&gt; and creates ScoringModel objects for each of them.
   * ScoringModel object corresponding to a url is then added to the instance
   * field scoringModels. Afterwards every alias is added as a further key for
   * the scoring model it refers to.
   * 
   * @param config
   *          configuration to read the declarations from.
   * 
   * @throws ConfigurationException
   *           thrown in case anything is wrong with scoring-model
   *           configurations.
   */
  private void readScoringModels(Configuration config)
    throws ConfigurationException {
    // Keys are the url attribute text exactly as written, not the parsed URL, so a challenge must
    // name the model with the same string.
    scoringModels = new HashMap();

    Configuration[] nodes = config.getChildrenByType(SCORING_MODEL_ELEMENT);
    for (int i = 0; i < nodes.length; i++) {
      // Every failure in this loop requests a restart by configuration and then aborts the whole
      // activation, so one bad declaration stops all models.
      String scoringModelURL = nodes[i].get(SCORING_MODEL_URL_ATTRIBUTE);
      if (scoringModelURL == null) {
        log.error(message("scoring.model.has.no.url", Integer.toString(i),
                          nodes[i].toString()));
        context.restartByConfiguration();
        throw new ConfigurationException(message("scoring.model.has.no.url",
                                                 Integer.toString(i),
                                                 nodes[i].toString()));
      }

      URL url = null;
      try {
        // The text must parse as java.net.URL: "file:/models/a" is accepted, while a value with no
        // protocol, such as "modelA", throws MalformedURLException.
        url = new URL(scoringModelURL);
      } catch (MalformedURLException e) {
        log.error(message("scoring.model.malformed.url", scoringModelURL));
        context.restartByConfiguration();
        throw new ConfigurationException(
                                         message("scoring.model.malformed.url",
                                                 Integer.toString(i),
                                                 nodes[i].toString()));
      }

      // A missing attribute gives null here, and Class.forName(null) throws the
      // NullPointerException caught below.
      String sc_class = nodes[i].get(SESSION_CALC_ATTRIBUTE);
      String pc_class = nodes[i].get(PROBLEM_CALC_ATTRIBUTE);
      String cmp_class = nodes[i].get(COMPARATOR_ATTRIBUTE);

      ScoringModel scoring_model = null;
      try {
        // A ClassCastException from a class of the wrong type is not among the caught exceptions
        // and propagates as is.
        scoring_model = new ScoringModelImpl(url, sc_class, pc_class, cmp_class);
      } catch (InstantiationException e) {
        log.error(message("CannotLoadScoringModel", scoringModelURL, e.getMessage(),
                          nodes[i].toString()));
        context.restartByConfiguration();
        throw new ConfigurationException(
                                         message("CannotLoadScoringModel", scoringModelURL, e.getMessage(),
                                                 nodes[i].toString()));
      } catch (IllegalAccessException e) {
        log.error(message("CannotLoadScoringModel", scoringModelURL, e.getMessage(),
                          nodes[i].toString()));
        context.restartByConfiguration();
        throw new ConfigurationException(
                                         message("CannotLoadScoringModel", scoringModelURL, e.getMessage(),
                                                 nodes[i].toString()));
      } catch (ClassNotFoundException e) {
        log.error(message("CannotLoadScoringModel", scoringModelURL, e.getMessage(),
                          nodes[i].toString()));
        context.restartByConfiguration();
        throw new ConfigurationException(
                                         message("CannotLoadScoringModel", scoringModelURL, e.getMessage(),
                                                 nodes[i].toString()));
      } catch (NullPointerException e) {
        log.error(message("CannotLoadScoringModel", scoringModelURL, e.getMessage(),
                          nodes[i].toString()));
        context.restartByConfiguration();
        throw new ConfigurationException(
                                         message("CannotLoadScoringModel", scoringModelURL, e.getMessage(),
                                                 nodes[i].toString()));
      }

      log.info(message("scoring.model.found", scoringModelURL));
      // A url declared twice keeps the later model.
      scoringModels.put(scoringModelURL, scoring_model);
    }

    // second iteration for aliases (the scoring models they refer to need to have been already declared).
    Iterator it = aliases.keySet().iterator();
    // Aliases are resolved only after all urls are stored. An alias to an unknown key throws
    // without calling restartByConfiguration.
    while (it.hasNext()) {
      String alias = (String) it.next();
      String resolved = (String) aliases.get(alias);
      if (!scoringModels.containsKey(resolved)) {
        throw new ConfigurationException(
                                         message("defined.alias.to.unknown.scoring.model"));
      }
      // The alias and its target share one ScoringModel instance. An alias equal to a url replaces
      // that url's model.
      scoringModels.put(alias, scoringModels.get(resolved));
    }
  }

  /**
   * Returns the implemented interface class: <br>
   * {@link Challenge}<br>
   * 
   */
  public Class getObjectsClass() {
    return Challenge.class;
  }

  /**
   * Creates the ChallengeImpl instance based on the provided parameters.
   * 
   * @throws RemoteException
   *           if anything fails.
   * 
   * @return a new ChallengeImpl instance properly initialized, or null if its
   *         scoring model is unknown.
   */
  protected EtcObject createObject(String id, Configuration cfg,
                                   AbstractEtcVFSXMLFactory.ParsedStream sourceStream)
    throws RemoteException {
    try {
      // A null result means the scoring model was unknown; the constructor has already logged it.
      return new ChallengeImpl(id, cfg, sourceStream);
    } catch (NoSuchScoringModelException e) {
      return null;
    }
  }

  protected String getServiceName() {
    return serviceName;
  }

  /**
   * This is unchecked so it can leave the ChallengeImpl constructor. Only createObject catches it
   * and turns it into a null result.
   */
  private static final class NoSuchScoringModelException extends
      NestingRuntimeException {
    /**
     * Constructs an instance of {@code NoSuchScoringModelException} without
     * detail message.
     */
    public NoSuchScoringModelException() {
      super();
    }

    /**
     * Constructs an instance of {@code NoSuchScoringModelException} with the
     * specified detail message.
     * 
     * @param msg
     *          the detail message.
     */
    public NoSuchScoringModelException(String msg) {
      super(msg);
    }

    /**
     * Constructs an instance of {@code NoSuchScoringModelException} with
     * sub-exception.
     */
    public NoSuchScoringModelException(Throwable cause) {
      super(cause);
    }

    /**
     * Constructs an instance of
     * {@code NoSuchScoringModelException} with the specified detail message and
     * sub-exception.
     * 
     * @param msg
     *          the detail message.
     * 
     * @param cause
     *          the cause of exception.
     */
    public NoSuchScoringModelException(String msg, Throwable cause) {
      super(msg, cause);
    }
  }

  /**
   * Calculators are built once per declared model and shared by every challenge that uses it,
   * including through aliases.
   */
  private class ScoringModelImpl implements ScoringModel {

    private final URL url;

    private final ProblemScoreCalculator problem_calculator;

    private final SessionScoreCalculator session_calculator;

    private final Comparator comparator;

    ScoringModelImpl(URL url, String session_calculator_class,
        String problem_calculator_class, String comparator_class)
      throws InstantiationException, IllegalAccessException,
      ClassNotFoundException {
      this.url = url;

      // Each class needs an accessible no-argument constructor; otherwise InstantiationException
      // or IllegalAccessException is thrown.
      session_calculator = (SessionScoreCalculator) Class.forName(session_calculator_class).newInstance();
      problem_calculator = (ProblemScoreCalculator) Class.forName(problem_calculator_class).newInstance();
      comparator = (Comparator) Class.forName(comparator_class).newInstance();
    }

    public URL getURL() {
      return url;
    }

    /**
     * The same calculator is returned for every problem; the letter is not used.
     */
    public ProblemScoreCalculator getProblemCalculator(String problem_letter) {
      return problem_calculator;
    }

    public SessionScoreCalculator getSessionCalculator() {
      return session_calculator;
    }

    public Comparator getComparator() {
      return comparator;
    }
  }

  private class ChallengeImpl extends AbstractEtcVFSXMLFactory.AbstractEtcObjectImpl
      implements Challenge {
    private static final String NAME_ATTRIBUTE = "name";

    private static final String SCORING_MODEL_ATTRIBUTE = "scoring-model";

    private final String name;

    private final ScoringModel scoringModel;

    private final ProblemRef[] problems;

    private final Map aliasToProblem;

    private final Map problemIdToProblem;

    /**
     * Creates instance of {@link ChallengeImpl} based on the given parameters.
     * This creates not only the Challenge object but also looks up the
     * ProblemRefs declared as part of the Challenge as well as ScoringModel to
     * be used and ensures that the ScoringModel is present.
     * 
     * @param id
     *          identification of the challenge.
     * 
     * @param cfg
     *          xml configuration to read the description from.
     * 
     * @param stream
     *          the stream to be held as the source stream.
     * 
     * @throws NoSuchScoringModelException
     *           if the ScoringModel declared in cfg cannot be found.
     * 
     * @throws RemoteException
     *           if lookup through EtcService fails.
     */
    public ChallengeImpl(String id, Configuration cfg,
                         AbstractEtcVFSXMLFactory.ParsedStream stream)
      throws RemoteException, NoSuchScoringModelException {
      super(id, cfg, stream);

      // A missing name becomes "".
      name = cfg.getString(NAME_ATTRIBUTE, "");

      EtcService etc = (EtcService) lookupService(null, EtcService.class);
      // The problem references are queried with the pattern id + ".*", for example "c1.*" for
      // challenge "c1".
      EtcObjectList eol = etc.getEtcList(ProblemRef.class, id
          + ".*");
      EtcObject[] eos = eol.getObjects();

      // Sorted by alias, so getProblems returns them in alias order, for example A, B, C.
      // String.compareTo is case-sensitive, so "B" comes before "a", and a null alias throws
      // NullPointerException.
      Arrays.sort(eos, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((ProblemRef) o1).getAlias().compareTo(
                                                        ((ProblemRef) o2).getAlias());
        }
      });

      problems = new ProblemRef[eos.length];
      aliasToProblem = new HashMap();
      problemIdToProblem = new HashMap();

      for (int i = 0; i < eos.length; i++) {
        problems[i] = (ProblemRef) eos[i];
        // With a duplicate alias or problem id, the array keeps both entries but the map keeps the
        // later one in sorted order.
        aliasToProblem.put(problems[i].getAlias(), problems[i]);
        problemIdToProblem.put(problems[i].getProblemId(), problems[i]);
      }

      String scoringModelName = cfg.get(SCORING_MODEL_ATTRIBUTE);

      // This check runs after the remote lookup, so an unknown or missing model still costs that
      // lookup. A missing attribute gives null and is reported as not found.
      if (!scoringModels.containsKey(scoringModelName)) {
        log.error(message("scoring.model.not.found", scoringModelName, id));
        throw new NoSuchScoringModelException(scoringModelName);
      }

      scoringModel = (ScoringModel) scoringModels.get(scoringModelName);
    }

    /**
     * Returns the name of the Challenge.
     */
    public String getName() {
      return name;
    }

    /**
     * Returns the array of the problems that are part of the challenge
     */
    public ProblemRef[] getProblems() {
      // This is the internal array, not a copy, so changes made by callers affect this challenge.
      return problems;
    }

    /**
     * Returns the ProblemRef for the given Problem alias.
     * 
     * @param problem_alias
     *          the alias of the required problem
     * 
     * @return the problem for the alias
     */
    public ProblemRef getProblemByAlias(String problem_alias) {
      // Returns null for an unknown alias.
      return (ProblemRef) aliasToProblem.get(problem_alias);
    }

    /**
     * Returns the ProblemRef for the given problem id.
     * 
     * @param problem_id
     *          the id of the required problem
     * 
     * @return the problem for the id, or null if there is none
     */
    public ProblemRef getProblemById(String problem_id) {
      return (ProblemRef) problemIdToProblem.get(problem_id);
    }

    /**
     * Returns the scoring model for the challenge.
     * 
     * @return the scoring model for the challenge
     */
    public ScoringModel getScoringModel() {
      return scoringModel;
    }
  }
}
