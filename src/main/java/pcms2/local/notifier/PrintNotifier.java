/*
 * Prints a fixed-width text form for each judged run into one or more files, choosing the layout
 * by the site and login of the run's session. At configure time, named forms are parsed into trees
 * of line templates, page breaks and nested blocks, and each site/login pair is bound to its own
 * print configuration. When a run arrives, notifyRun resolves its site and login, builds a
 * parameter map from etc objects, and walks the form tree to write padded lines. The runEnum
 * service must be looked up before the base activation so nested per-run blocks can list a
 * session's runs.
 */
package pcms2.local.notifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import pcms2.framework.SignalledException;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Template;
import pcms2.services.Outcome;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.Party;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.run.Run;
import pcms2.services.run.RunEnumService;
import pcms2.services.site.Site;

public class PrintNotifier extends BaseNotifier
{
  protected void configure()
    throws ConfigurationException
  {
    // Forms are all loaded before any print-configuration, so a form-ref can name a form declared
    // anywhere in the config; a later form with the same name replaces an earlier one in the map.
    Configuration fs[] = config.getChildrenByType(FORM_ELEMENT);
    formsByName = new HashMap();
    for (int i = 0; i < fs.length; i++) {
      Form form = new Form(fs[i]);
      formsByName.put(form.name, form);
    }

    configBySiteLogin = new HashMap();
    Configuration pcfgs[] = config.getChildrenByType(PRINT_CONFIGURATION_ELEMENT);
    for (int i = 0; i < pcfgs.length; i++) {
      Configuration pcfg = pcfgs[i];
      Configuration siteRef = pcfg.typify(SITE_REF_ELEMENT);
      String siteName = siteRef.getString(SITE_NAME_ATTRIBUTE);
      String logins = siteRef.getString(SITE_LOGINS_ATTRIBUTE);
      // Logins may be separated by spaces, commas or semicolons, so "a, b;c" yields three logins;
      // each login gets its own freshly parsed PrintConfiguration.
      StringTokenizer st = new StringTokenizer(logins, " ,;");
      while (st.hasMoreTokens()) {
        String login = st.nextToken();
        SiteLoginPair slp = new SiteLoginPair(siteName, login);
        // A site/login pair may appear in only one print-configuration; a repeat, even inside the
        // same logins list, fails configuration.
        if (configBySiteLogin.containsKey(slp))
          throw new ConfigurationException(message("duplicate.configuration.for.site.login", siteName, login));
        PrintConfiguration pc = parsePrintConfiguration(pcfg);
        configBySiteLogin.put(slp, pc);
      }
    }
  }

  /**
   * Per-login print settings; fileNames and append are parallel arrays indexed by file element,
   * and width is the character width passed to every printed line.
   */
  private final static class PrintConfiguration
  {
    Template[] fileNames;
    boolean[] append;
    Form form;
    int width;
  }

  /**
   * Resolves the form-ref against formsByName, so configure must fill that map first; a missing
   * form or a bad file-name template becomes a ConfigurationException.
   */
  private PrintConfiguration parsePrintConfiguration(Configuration cfg)
    throws ConfigurationException
  {
    Configuration formCfg = cfg.typify(FORM_REF_ELEMENT);
    String name = formCfg.getString(FORM_NAME_ATTRIBUTE);
    PrintConfiguration printConfiguration = new PrintConfiguration();
    printConfiguration.form = (Form)formsByName.get(name);
    if (printConfiguration.form == null) {
      throw new ConfigurationException(message("form.referred.not.found", name));
    }
    printConfiguration.width = formCfg.getInt(FORM_WIDTH_ATTRIBUTE);
    Configuration[] fileCfgs = cfg.getChildrenByType(FILE_ELEMENT);
    printConfiguration.fileNames = new Template[fileCfgs.length];
    printConfiguration.append = new boolean[fileCfgs.length];
    for (int i = 0; i < fileCfgs.length; i++) {
      try {
        // File names are templates built with only the run id as a parameter, and are later
        // resolved with a map that holds just that value.
        printConfiguration.fileNames[i] = new Template(fileCfgs[i].getString(FILE_NAME_ATTRIBUTE), RUN_ID_PARAMETER_ARRAY);
      } catch (ParseException e) {
        throw new ConfigurationException(e);
      }
      // Append defaults to false, so the file is truncated on each run unless configured
      // otherwise.
      printConfiguration.append[i] = fileCfgs[i].getBoolean(FILE_APPEND_ATTRIBUTE, false);
    }
    return printConfiguration;
  }

  /**
   * Map key for configBySiteLogin; equals and hashCode both use site name and login, so two pairs
   * built from equal strings find the same entry.
   */
  private static final class SiteLoginPair
  {
    public SiteLoginPair(String siteName, String login)
    {
      this.siteName = siteName;
      this.login = login;
    }

    public boolean equals(Object o)
    {
      if (!(o instanceof SiteLoginPair))
        return false;
      SiteLoginPair slp = (SiteLoginPair)o;
      if (!login.equals(slp.login))
        return false;
      if (!siteName.equals(slp.siteName))
        return false;
      return true;
    }

    public int hashCode()
    {
      return siteName.hashCode() + login.hashCode();
    }

    public String siteName;
    public String login;
  }
  
  protected void activate()
    throws ConfigurationException, RemoteException
  {
    // runEnum is set before super.activate(), because for-each-run elements read it while
    // printing.
    runEnum = (RunEnumService)lookupService(null, RunEnumService.class);
    super.activate();
  }
  
  /**
   * Each lookup failure (no source site, unknown site, session no longer logged in, no
   * configuration for the login) is logged and the run is skipped without printing anything.
   */
  protected void notifyRun(Run run)
    throws SignalledException, RemoteException
  {
    String siteName = run.getSourceSite();
    if (siteName == null) {
      log.error(message("do.not.know.site.of.the.run", run.getId()));
      return;
    }
    Site site = siteManager.getSiteByName(siteName);
    if (site == null) {
      log.error(message("no.such.site.for.the.run", run.getId(), siteName));
      return;
    }
    String login = site.getLoginOfSession(run.getSessionId());
    if (login == null) {
      log.error(message("session.no.longer.running.on.site", run.getSessionId(), siteName));
      return;
    }
    SiteLoginPair slp = new SiteLoginPair(siteName, login);
    PrintConfiguration pc = (PrintConfiguration)configBySiteLogin.get(slp);
    if (pc == null) {
      log.error(message("do.no.know.how.to.print.notification", login, siteName));
      return;
    }
    
    // This map carries only the run id, matching the single parameter allowed in file-name
    // templates.
    Map map = Collections.singletonMap(RUN_ID_PARAMETER, run.getId());    
    for(int i = 0; i < pc.fileNames.length; i++) {
      File file = new File(pc.fileNames[i].resolve(map));
      boolean append = pc.append[i];
      
      // Missing parent directories are created; if that fails, opening the stream throws
      // FileNotFoundException and the warning below is logged.
      if (file.getParentFile() != null)
        file.getParentFile().mkdirs();
        
      try {
        PrintWriter pw = new PrintWriter(new FileOutputStream(file.getPath(), append));
        try {
          pc.form.print(run, site, pw, pc.width);
        } finally {
          pw.close();
        }
      } catch (FileNotFoundException e) {
        log.warning(message("cannot.print.run.envelope", run.getId(), file), e);
      } catch (NoSuchEtcObjectException e) {
        log.error(message("etc.broken.links", run.getSessionId()), e);
        return;
      }
    }
  }

  /**
   * A parsed form; elements mirrors cfg.getChildren() position by position, holding a LineTemplate
   * for a line, null for a new page, or a nested Object[] for if-test-no and for-each-run blocks.
   */
  private final class Form
  {
    public Form(Configuration cfg)
      throws ConfigurationException
    {
      name = cfg.getString(FORM_NAME_ATTRIBUTE);
      this.cfg = cfg;
      Configuration[] children = cfg.getChildren();
      elements = new Object[children.length];
      try {
        parseElements(children, elements);
      } catch (ParseException e) {
        throw new ConfigurationException(e);
      }
    }

    private final class LineTemplate
    {
      public Template left;
      public Template center;
      public Template right;
      public char fill;
    }
    
    public String name;
    public Configuration cfg;

    private Object[] elements;

    /**
     * Parameters are built once for the triggering run; a NoSuchEtcObjectException from that
     * lookup propagates to notifyRun.
     */
    public void print(Run run, Site site, PrintWriter pw, int width)
      throws RemoteException, NoSuchEtcObjectException
    {
      Map params = prepareParams(run, site);
      print(cfg, elements, run, site, pw, params, width);
    }

    /**
     * Recurses into block elements so the nested arrays keep the same shape as the config tree;
     * any other element type is rejected here, which is why print can ignore unknown types.
     */
    private void parseElements(Configuration[] cfgs, Object[] elements)
      throws ConfigurationException, ParseException
    {
      for (int i = 0; i < cfgs.length; i++) {
        String name = cfgs[i].getType();
        if (name.equals(LINE_ELEMENT)) {
          elements[i] = createLineTemplate(cfgs[i]);
        } else if (name.equals(NEW_PAGE_ELEMENT)) {
          elements[i] = null;
        } else if (name.equals(IF_TEST_NO_ELEMENT) || name.equals(FOR_EACH_RUN_ELEMENT)) {
          Configuration[] children = cfgs[i].getChildren();
          elements[i] = new Object[children.length];
          parseElements(children, (Object[])elements[i]);
        } else {
          throw new ConfigurationException(message("unknown.element.in.form", name));
        }
      }
    }

    private LineTemplate createLineTemplate(Configuration cfg)
      throws ConfigurationException, ParseException
    {
      LineTemplate lineTemplate = new LineTemplate();
      // Each part defaults to an empty template, and all run parameters may appear in any part.
      lineTemplate.left = new Template(cfg.getString(LEFT_ATTRIBUTE, ""), ALL_PARAMETERS);
      lineTemplate.right = new Template(cfg.getString(RIGHT_ATTRIBUTE, ""), ALL_PARAMETERS);
      lineTemplate.center = new Template(cfg.getString(CENTER_ATTRIBUTE, ""), ALL_PARAMETERS);
      // The fill character defaults to a space and must be exactly one character, so "" or "--" is
      // rejected.
      String filler = cfg.getString(FILL_ATTRIBUTE, " ");
      if (filler.length() != 1)
        throw new ConfigurationException(message("filler.must.be.1.char.long", filler));
      lineTemplate.fill = filler.charAt(0);
      return lineTemplate;
    }

    /**
     * Walks the config children again and indexes elements by the same position, relying on
     * getChildren returning children in the order seen at parse time.
     */
    private void print(Configuration config, Object[] elements,
      Run run, Site site, PrintWriter pw, Map params, int width)
      throws RemoteException
    {
      Configuration[] conf = config.getChildren();
      for (int i = 0; i < conf.length; i++) {
        String name = conf[i].getType();
        if (name.equals(LINE_ELEMENT)) {
          printLine((LineTemplate)elements[i], pw, params, width);
        } else if (name.equals(NEW_PAGE_ELEMENT)) {
          pw.println(NEW_PAGE_CHAR);
        } else if (name.equals(IF_TEST_NO_ELEMENT)) {
          // The block prints only for a run that stopped on a nonzero test, was not accepted, and
          // whose site reports test numbers; it reuses the current params unchanged.
          if (run.getTestNo() != 0
            && !run.getOutcome().is(Outcome.ACCEPTED)
            && site.getReportTestNumber()) {
            print(conf[i], (Object[])elements[i], run, site, pw, params, width);
          }
        } else if (name.equals(FOR_EACH_RUN_ELEMENT)) {
          String sessionId = run.getSessionId();
          String problemId = run.getProblemId();
          // Every run of the same session on the same problem, the triggering run included, gets
          // the block printed with its own parameters; runs whose etc objects cannot be found are
          // silently skipped.
          Run runs[] = runEnum.getRunsSession(sessionId);
          for (int j = 0; j < runs.length; j++) {
            if (runs[j].getProblemId().equals(problemId)) {
              Map p = null;
              try {
                p = prepareParams(runs[j], site);
              } catch (NoSuchEtcObjectException e) {
                continue;
              }
              print(conf[i], (Object[])elements[i], runs[j], site, pw, p, width);
            }
          }
        }
      }
    }

    /**
     * Centers the center text on the full width, puts left before it and right-aligns right,
     * padding with the fill character. Example with width 20, left "A", center "XYZ", right "R":
     * centerd=(20-3)/2=8, l2c_sp=8-1=7, giving 11 characters, then c2r_sp=20-11-1=8, for 20 in
     * total.
     */
    private void printLine(LineTemplate lineTemplate, PrintWriter pw, Map params, int width)
    {
      String left = lineTemplate.left.resolve(params);
      String right = lineTemplate.right.resolve(params);
      String center = lineTemplate.center.resolve(params);
      
      int centerd = (width - center.length()) / 2;
      int l2c_sp = centerd - left.length();
      // When the left text reaches past the centered position, no padding is added and the center
      // text shifts right.
      if (l2c_sp < 0)
        l2c_sp = 0;
      
      StringBuffer line = new StringBuffer();
      line.append(left);
      for (int i = 0; i < l2c_sp; i++)
      line.append(lineTemplate.fill);
      line.append(center);

      int c2r_sp = width - line.length() - right.length();
      // Overlong content is never truncated; with no room left, right follows directly and the
      // line exceeds width.
      if (c2r_sp < 0)
        c2r_sp = 0;
      
      for (int i = 0; i < c2r_sp; i++)
        line.append(lineTemplate.fill);
      line.append(right);
      
      pw.println(line.toString());
    }

    /**
     * Loads session, party and challenge from etc; a missing session, party or challenge throws
     * NoSuchEtcObjectException, while a problem absent from the challenge gets a placeholder with
     * alias "?".
     */
    private Map prepareParams(Run run, Site site)
      throws RemoteException, NoSuchEtcObjectException
    {
      Session session = (Session)etc.getObject(Session.class, run.getSessionId());
      Party party = (Party)etc.getObject(Party.class, session.getPartyId());
      Challenge challenge = (Challenge)etc.getObject(Challenge.class, session.getChallengeId());
      ProblemRef problem = challenge.getProblemById(run.getProblemId());
      if (problem == null)
        problem = new ProblemRef() {
          public String getName() { return message("unknown.problem"); }
          public String getAlias() { return "?"; }
          public String getProblemId() { return run.getProblemId(); }
          public String getChallengeId() { return challenge.getId(); }
        };
      
      // An outcome with no entry in outcomeNames falls back to the name stored for the UNKNOWN
      // outcome.
      String outcome = (String)outcomeNames.get(run.getOutcome().getName());
      if (outcome == null)
        outcome = (String)outcomeNames.get(Outcome.UNKNOWN.getName());

      // Run time in milliseconds becomes minutes padded to three digits and seconds to two, e.g.
      // 125500 ms gives 125 s, shown as "002:05".
      long time = run.getTime() / MILLIS_IN_SEC;
      String timeString =
        toStringZeroed(time / SEC_IN_MIN, 3) + ":" +
        toStringZeroed(time % SEC_IN_MIN, 2);

      Map p = new HashMap();
      p.put(OUTCOME_PARAMETER, outcome);
      // Adds the test number text under the same three conditions that if-test-no checks, so the
      // two stay in step.
      p.put(OUTCOME_WITH_TEST, outcome
        + ((run.getOutcome().is(Outcome.ACCEPTED)
            || run.getTestNo() == 0
            || !site.getReportTestNumber())
          ? "" : " " + message("test.no.template", Integer.toString(run.getTestNo())))
        );
      p.put(TEST_NO_PARAMETER, Integer.toString(run.getTestNo()));
      p.put(ACCEPTED_PARAMETER, run.isAccepted() ? message("run.is.accepted") : message("run.is.rejected"));
      p.put(RUN_ID_PARAMETER, run.getId());
      p.put(SESSION_ID_PARAMETER, session.getId());
      p.put(PROBLEM_ID_PARAMETER, problem.getProblemId());
      p.put(PROBLEM_NAME_PARAMETER, problem.getName());
      p.put(PROBLEM_ALIAS_PARAMETER, problem.getAlias());
      p.put(TIME_PARAMETER, timeString);
      p.put(ATTEMPT_PARAMETER, Integer.toString(run.getAttempt()));
      // Keeps only the part after the last dot, e.g. "a.b.c" becomes "c"; an id without a dot is
      // kept whole because lastIndexOf returns -1.
      p.put(PARTY_ID_PARAMETER, party.getId().substring(party.getId().lastIndexOf('.') + 1));
      p.put(PARTY_NAME_PARAMETER, party.getName());
      return p;
    }

    private final long MILLIS_IN_SEC = 1000;
    private final long SEC_IN_MIN = 60;
    /**
     * Left-pads with zeros up to len but never truncates, so 1000 minutes still prints as "1000".
     */
    private String toStringZeroed(long number, int len)
    {
      String s = Long.toString(number);
      while (s.length() < len)
        s = "0" + s;
      return s;
    }
  }
  
  /**
   * Set in activate before the base activation and used only by for-each-run blocks.
   */
  private RunEnumService runEnum;

  private Map formsByName;

  /**
   * Maps SiteLoginPair to PrintConfiguration; filled once in configure and only read afterwards by
   * notifyRun.
   */
  private Map configBySiteLogin;

  private static final String FORM_ELEMENT = "form";
  private static final String FORM_NAME_ATTRIBUTE = "name";

  private static final String OUTCOME_PARAMETER = "outcome";
  private static final String TEST_NO_PARAMETER = "test-no";
  private static final String ACCEPTED_PARAMETER = "accepted";
  private static final String OUTCOME_WITH_TEST = "outcome-with-test";
  private static final String PARTY_ID_PARAMETER = "party-id";
  private static final String PARTY_NAME_PARAMETER = "party-name";
  private static final String RUN_ID_PARAMETER = "run-id";
  private static final String SESSION_ID_PARAMETER = "session-id";
  private static final String PROBLEM_ID_PARAMETER = "problem-id";
  private static final String PROBLEM_ALIAS_PARAMETER = "problem-alias";
  private static final String PROBLEM_NAME_PARAMETER = "problem-name";
  private static final String TIME_PARAMETER = "time";
  private static final String ATTEMPT_PARAMETER = "attempt";
  private static final String[] ALL_PARAMETERS = {
    OUTCOME_PARAMETER,
    TEST_NO_PARAMETER,
    ACCEPTED_PARAMETER,
    OUTCOME_WITH_TEST,
    PARTY_ID_PARAMETER,
    PARTY_NAME_PARAMETER,
    RUN_ID_PARAMETER,
    SESSION_ID_PARAMETER,
    PROBLEM_ID_PARAMETER,
    PROBLEM_ALIAS_PARAMETER,
    PROBLEM_NAME_PARAMETER,
    TIME_PARAMETER,
    ATTEMPT_PARAMETER
  };
  private static final String[] RUN_ID_PARAMETER_ARRAY = {
    RUN_ID_PARAMETER
  };

  private static final String LINE_ELEMENT = "line";
  private static final String LEFT_ATTRIBUTE = "left";
  private static final String RIGHT_ATTRIBUTE = "right";
  private static final String CENTER_ATTRIBUTE = "center";
  private static final String FILL_ATTRIBUTE = "fill";
  private static final String NEW_PAGE_ELEMENT = "new-page";
  /**
   * Written with println, so each page break is a form feed followed by a line separator.
   */
  private static final char NEW_PAGE_CHAR = '\f';
  private static final String IF_TEST_NO_ELEMENT = "if-test-no";
  private static final String FOR_EACH_RUN_ELEMENT = "for-each-run";
  private static final String PRINT_CONFIGURATION_ELEMENT = "print-configuration";
  private static final String SITE_REF_ELEMENT = "site-ref";
  private static final String SITE_NAME_ATTRIBUTE = "name";
  private static final String SITE_LOGINS_ATTRIBUTE = "logins";
  private static final String FORM_REF_ELEMENT = "form-ref";
  private static final String FORM_WIDTH_ATTRIBUTE = "width";
  private static final String FILE_ELEMENT = "file";
  private static final String FILE_NAME_ATTRIBUTE = "name";
  private static final String FILE_APPEND_ATTRIBUTE = "append";
}
