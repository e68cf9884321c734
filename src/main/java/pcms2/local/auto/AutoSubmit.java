/*
 * Reads a submit list at activation, one request per line: session, problem alias, language, time
 * and file paths. Each request becomes a run through the run creation service. submit resolves the
 * session's challenge to find the problem and its scoring model. It also numbers attempts per
 * session and problem in a map held only by this instance, so each run id has the form
 * sessionId.problemAlias.attempt. Source files are wrapped as virtual file sources that read
 * straight from disk.
 */
package pcms2.local.auto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Duration;
import pcms2.local.run.LocalRunParameters;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.judging.RunCreationService;
import pcms2.services.scoring.ScoringModel;
import pcms2.services.vfs.VirtualFileSource;

public class AutoSubmit extends BaseComponent {
	private EtcService etc;
	private RunCreationService runCreator;

	/**
	 * Maps "sessionId.problemAlias" to a mutable count of attempts made so far. It is never
	 * cleared, so numbering continues across every submit call on this instance.
	 */
	private final HashMap attempts = new HashMap();
	private final String[] flagsToSet = new String[] {"confirm"};
	
	/**
	 * Both services are looked up before the list is read, because submit uses them. A line with
	 * fewer than four tokens makes Request throw NoSuchElementException, which is not caught here
	 * and stops the remaining lines.
	 */
	protected void activate() throws IOException, ConfigurationException {
		etc = (EtcService)lookupService(null, EtcService.class);
		runCreator = (RunCreationService)lookupService(null, RunCreationService.class);

		String submitList = config.getString("submit-list");
		BufferedReader reader = new BufferedReader(new FileReader(submitList));
		
		try {
			// reads requests until end of file or the first empty line
			for(String line; (line = reader.readLine()) != null && !line.equals(""); ) {
				Request request = new Request(line);
				try {
					// An unknown etc object only skips this request. An IOException leaves
					// activate, and the finally block still closes the reader.
					submit(request.sessionId, request.languageId, request.problemAlias, request.time, request.files);
				} catch(NoSuchEtcObjectException e) {
					e.printStackTrace();
				}
			}
		} finally {
			reader.close();
		}
	}
	
	public void submit(
		String sessionId,
		String languageId,
		String problemAlias,
		long time,
		VirtualFileSource[] sources) throws IOException, NoSuchEtcObjectException {
		
		Session session = (Session)etc.getObject(Session.class, sessionId);
		Challenge challenge = (Challenge)etc.getObject(Challenge.class, session.getChallengeId());
		ProblemRef problem = challenge.getProblemByAlias(problemAlias);
		ScoringModel scoringModel = challenge.getScoringModel();

		String runPrefix = new StringBuffer().append(sessionId).append(".").append(problemAlias).toString();
		MInteger counter = (MInteger)attempts.get(runPrefix);
		if(counter == null) {
			counter = new MInteger(0);
			attempts.put(runPrefix, counter);
		}
		
		// The counter is raised before createRun, so a run that fails to be created still uses up
		// its number. Example: session "s1", alias "A" and a counter of 2 give attempt 3 and run
		// id "s1.A.3".
		int attempt = counter.getValue() + 1;
		counter.setValue(attempt);		
		runPrefix = new StringBuffer().append(runPrefix).append(".").append(Integer.toString(attempt)).toString();		
		
		LocalRunParameters rp = new LocalRunParameters(
			runPrefix,
			languageId,
			problem.getProblemId(),
			sessionId,
			scoringModel.getURL(),
			0,
			time,
			attempt,
			null);

		runCreator.createRun(rp, sources, flagsToSet);
	}

	/**
	 * Mutable box, so the count stored in the map can be raised in place without putting it again.
	 */
	private static final class MInteger {
		private int value;

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public MInteger(int i) {
			value = i;
		}

		public boolean equals(Object o) {
			if(!(o instanceof MInteger))
				return false;
			MInteger mInteger = (MInteger)o;
			return value == mInteger.value;
		}

		public int hashCode() {
			return value;
		}
	}

	private static final class Request {
		private final String sessionId;
		private final String problemAlias;
		private final String languageId;
		private final long time;
		private final VirtualFileSource[] files;

		/**
		 * Tokens are split on whitespace: session id, problem alias, language id, a time read by
		 * Duration, then zero or more file paths. Example: "s1 A java <time> src/Main.java" yields
		 * one file named "Main.java".
		 */
		public Request(String requestStr) {
			StringTokenizer tokens = new StringTokenizer(requestStr);

			sessionId = tokens.nextToken();
			problemAlias = tokens.nextToken();
			languageId = tokens.nextToken();
			time = Duration.parseMillis(tokens.nextToken());

			ArrayList fileList = new ArrayList();
			while(tokens.hasMoreTokens()) {
				fileList.add(new VFSImpl(tokens.nextToken()));
			}

			files = (VirtualFileSource[])fileList.toArray(new VirtualFileSource[fileList.size()]);
		}

		/**
		 * Each getInputStream call opens a new stream on the file, and closing it is up to the
		 * caller. delete leaves the file on disk and reports false.
		 */
		private static final class VFSImpl implements VirtualFileSource {
			private final String name;
			private final File file;

			public VFSImpl(String filePath) {
				file = new File(filePath);
				name = file.getName();
			}

			public String getName() {
				return name;
			}

			public InputStream getInputStream() throws IOException {
				return new FileInputStream(file);
			}

			public boolean delete() {
				return false;
			}
		}
	}	
}
