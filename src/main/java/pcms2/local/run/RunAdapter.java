/*
 * Lists runs built from judging jobs, either for one session or grouped by the sessions of a
 * contest, and can also append runs held as etc objects. activate reads the flag, property and
 * attribute names from configuration, builds one JobRequest from them and opens a shared query
 * that getRunsSession filters by session id. getRunsContest keeps one query per contest in
 * contestConnections, narrowed to that contest's sessions by SessionSetRequest, and rebuilds it
 * when the contest object is no longer current. Every snapshot becomes a RunImpl read through the
 * shared rrjpaa names, so activate must complete before either action method is called.
 */
package pcms2.local.run;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.etc.Contest;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.EtcObjectList;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.SessionRef;
import pcms2.services.judging.RunParameters;
import pcms2.services.repository.JobQueryService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;
import pcms2.services.run.Run;
import pcms2.services.run.RunEnumService;

@SuppressWarnings("unchecked")
public class RunAdapter
  extends BaseComponent
  implements RunEnumService{
	
	//--- Inter-component reference properties
	
	private JobQueryService jobQuery;
	/**
	 * Unfiltered query opened in activate; getRunsSession selects from it and does its own session
	 * filtering.
	 */
	private JobQueryService.Connection connection;
	/**
	 * Maps contest id to ContestConnection. Its queries are closed in passivate.
	 */
	private Map/*<String,ContestConnection>*/ contestConnections;
	
	private static final String USE_ETC_ATTRIBUTE = "use-etc";
	/**
	 * When true, each session's runs are followed by the etc objects of type Run matching the
	 * pattern sessionId + ".*".
	 */
	private boolean useEtc;
	private EtcService etc;
	
	
	//--- Configuration
	
	/**
	 * The 'active' state flag that a job is required to have.
	 **/
	protected static final String ACTIVE_FLAG = "active";
	
	/**
	 * The state flag that signals that a job has failed.
	 **/
	protected static final String FAIL_FLAG = "fail";
	
	private static final String JUDGED_FLAG_ATTRIBUTE = "judged-flag";
	private static final String VISIBLE_FLAG_ATTRIBUTE = "visible-flag";
	
	/**
	 * The state flag that signals that a run is judged.
	 **/
	private String judgedFlag;
	
	/**
	 * The state flag that signals that judgement results are visible.
	 **/
	private String visibleFlag;
	
	
	
	//--- Local state
	
	private static final String OUTCOME_PROPERTY_ATTRIBUTE = "outcome-property";
	private static final String JOB_ATTRIBUTES_PROPERTY_ATTRIBUTE = "attributes-property";
	private static final String RUN_PARAMETERS_ATTRIBUTE = "run-parameters-property";
	
	private static final String TEST_NO_ATTRIBUTE_ATTRIBUTE = "test-no-attribute";
	private static final String SCORE_ATTRIBUTE_ATTRIBUTE = "score-attribute";
	
	private String outcomeProperty;
	private String jobAttributesProperty;
	
	private String runParametersProperty;
	
	/**
	 * The attribute that signals the test number the job has failed at.
	 **/
	private String testNoAttribute;
	
	/**
	 * The attribute that signals the score the job has got.
	 **/
	private String scoreAttribute;
	
	/**
	 * Shared by every RunImpl built here, so all snapshots are read through the same configured
	 * names.
	 */
	private RunRelatedJobPropertiesAndAttributes rrjpaa;
	
	/**
	 * Built once in activate; each SessionSetRequest copies its flags and properties, so contest
	 * queries ask for the same data as the shared query.
	 */
	private JobRequest request;
	
	
	//--- Lifecycle methods
	
	protected void activate()
	  throws ConfigurationException, RemoteException{
		useEtc = config.getBoolean(USE_ETC_ATTRIBUTE, false);
		etc = (EtcService)lookupService(
		  null, EtcService.class);
		judgedFlag = config.getString(JUDGED_FLAG_ATTRIBUTE);
		visibleFlag = config.getString(VISIBLE_FLAG_ATTRIBUTE);
		
		outcomeProperty = config.getString(OUTCOME_PROPERTY_ATTRIBUTE);
		jobAttributesProperty = config.getString(JOB_ATTRIBUTES_PROPERTY_ATTRIBUTE);
		runParametersProperty = config.getString(RUN_PARAMETERS_ATTRIBUTE);
		testNoAttribute = config.getString(TEST_NO_ATTRIBUTE_ATTRIBUTE);
		scoreAttribute = config.getString(SCORE_ATTRIBUTE_ATTRIBUTE);
		
		rrjpaa =
		  new RunRelatedJobPropertiesAndAttributes(
			 runParametersProperty, outcomeProperty, jobAttributesProperty, testNoAttribute, scoreAttribute);
		
		JobRequest.FlagRequest[] flags =
		  new JobRequest.FlagRequest[]{
			 new JobRequest.FlagRequest(ACTIVE_FLAG, 1),
			 new JobRequest.FlagRequest(FAIL_FLAG, 2),
			 new JobRequest.FlagRequest(judgedFlag, 1),
			 new JobRequest.FlagRequest(visibleFlag, 1),
			 
		};
		// Exactly the three job properties that RunImpl reads from each snapshot.
		String[] properties = new String[]{
		  outcomeProperty,
		  jobAttributesProperty,
		  runParametersProperty,
		};
		
		request = new JobRequest(flags, properties);
		contestConnections = new HashMap();
		jobQuery =
		  (JobQueryService)lookupService(
			 null,
			 JobQueryService.class);
		connection = jobQuery.connect(request, createAnchor());
		
		// Registered only after the query is connected, so callers that find the service through
		// the registry do not reach it before connection is set.
		registerService(null, RunEnumService.class, this);
	}
	
	
	protected void passivate(){
		// activate may have failed before opening a query, so each resource is closed only if it
		// exists, and close failures are ignored.
		if(connection != null) {
			try{
				connection.close();
			}catch(RemoteException e) {
				/* going down anyway */
			}
		}
		if(contestConnections != null) {
			synchronized(contestConnections){
				// Iterated under the map lock so that no put from getRunsContest changes the map
				// during the walk.
				for(Iterator it = contestConnections.values().iterator(); it.hasNext(); ) {
					try{
						((ContestConnection)it.next()).connection.close();
					}catch(RemoteException e) {
						/* going down anyway */
					}
				}
			}
		}
	}
	
	
	//---- Action methods
	
	
	
	public Run[] getRunsSession(String sessionId)
	  throws RemoteException{
		// Every job from the unfiltered query is turned into a RunImpl before filtering, so the
		// work grows with all jobs, not just this session's.
		JobSnapshot[] jobs = connection.select();
		List runs = new LinkedList();
		
		for(int i = 0; i < jobs.length; i++) {
			JobSnapshot job = jobs[i];
			Run run = new RunImpl(job, rrjpaa);
			// Runs without LocalRunParameters have a null session id and never match; sessionId
			// itself must not be null.
			if(sessionId.equals(run.getSessionId()))
				runs.add(run);
		}
		
		if(useEtc) {
			EtcObjectList eol =
			  etc.getEtcList(Run.class, sessionId + ".*");
			EtcObject[] objects = eol.getObjects();
			for(int i = 0; i < objects.length; i++) {
				runs.add(objects[i]);
			}
		}
		
		// Job-based runs come first in snapshot order, then etc runs; the cast requires every etc
		// object to implement Run.
		return (Run[])runs.toArray(new Run[runs.size()]);
	}
	
	
	/**
	 * Returns one row per SessionRef in contest.getSessions() order, so a contest with sessions s1
	 * and s2 yields runs[0] for s1 and runs[1] for s2.
	 */
	public synchronized Run[][] getRunsContest(String contestId)
	  throws RemoteException, NoSuchEtcObjectException{
		ContestConnection connection;
		boolean uptodate;
		SessionRef[] srefs = null;
		
		// Calls are serialized by the method lock, so one caller at a time replaces, closes or
		// selects from a contest's query.
		synchronized(contestConnections){
			connection = (ContestConnection)contestConnections.get(contestId);
			uptodate = connection != null;
		}
		
		if(connection != null) {
			// If getUptodate returns a different object than the cached one, the contest has
			// changed and its session set may differ, so the query is rebuilt below; otherwise its
			// sessions are reused.
			Contest contest = (Contest)connection.contest.getUptodate();
			srefs = contest.getSessions();
			uptodate = contest == connection.contest;
		}
		if(!uptodate) {
			// The stale query is closed before it is replaced in the cache.
			if(connection != null)
				connection.connection.close();
			Contest contest = (Contest)etc.getObject(Contest.class, contestId);
			connection = new ContestConnection();
			connection.contest = contest;
			
			// Session ids are collected into a set, so a repeated id is filtered only once.
			Set sessions = new HashSet();
			srefs = contest.getSessions();
			for(int i = 0; i < srefs.length; i++) {
				SessionRef sref = srefs[i];
				sessions.add(sref.getSessionId());
			}
			// Narrows the shared request to this contest's sessions while keeping its flags and
			// properties.
			JobRequest localRequest = new SessionSetRequest(this, request, sessions);
			
			connection.connection = jobQuery.connect(localRequest, createAnchor());
			synchronized(contestConnections){
				contestConnections.put(contestId, connection);
			}
		}
		
		JobSnapshot[] jobs = connection.connection.select();
		
		// One empty list per session, so sessions without runs still yield an empty row instead of
		// null.
		Map sruns = new HashMap();
		for(int i = 0; i < srefs.length; i++)
			sruns.put(srefs[i].getSessionId(), new LinkedList());
			
		for(int i = 0; i < jobs.length; i++) {
			Run run = new RunImpl(jobs[i], rrjpaa);
			Collection c = (Collection)sruns.get(run.getSessionId());
			// null c happens for runs from sessions not in this contest
			if(c != null)
				c.add(run);
		}
		
		Run[][] runs = new Run[srefs.length][];
		for(int i = 0; i < srefs.length; i++) {
			Collection c = (Collection)sruns.get(srefs[i].getSessionId());
			if(useEtc) {
				EtcObjectList eol =
				  etc.getEtcList(Run.class, srefs[i].getSessionId() + ".*");
				EtcObject[] objects = eol.getObjects();
				for(int j = 0; j < objects.length; j++) {
					c.add(objects[j]);
				}
			}
			// Each row keeps the order in which runs were added: job runs first, then etc runs.
			runs[i] = (Run[])c.toArray(new Run[c.size()]);
		}
		
		return runs;
	}
	
	
	/**** Helper classes and methods ***********************************************************************************/
	
	private static final class SessionSetRequest
	  extends JobRequest{
		
		/**
		 * Session ids of the contest this request was built for.
		 */
		private final Set sessions;
		/**
		 * Held so that accept reads the run parameters property name configured in the adapter.
		 */
		private final RunAdapter runAdapter;
		
		public SessionSetRequest(RunAdapter runAdapter, JobRequest src, Set sessions){
			super(src.flags, src.properties);
			this.runAdapter = runAdapter;
			this.sessions = sessions;
		}
		
		
		/**
		 * Accepts only snapshots whose run parameters are LocalRunParameters with a session id in
		 * the set; a missing property or plain RunParameters fails the instanceof test and is
		 * rejected.
		 */
		public boolean accept(JobSnapshot snapshot){
			RunParameters rp = (RunParameters)snapshot.getProperty(runAdapter.runParametersProperty);
			if(rp instanceof LocalRunParameters && sessions.contains(((LocalRunParameters)rp).sessionId))
				return true;
			else
				return false;
		}
		
		
	}
	
	
	/**
	 * Pairs a contest query with the Contest object it was built from; getRunsContest compares
	 * that object by identity with getUptodate() to detect changes.
	 */
	private static final class ContestConnection {
		
		private Contest contest;
		private JobQueryService.Connection connection;
		
	}
}
