/*
 * Periodically writes contest standings to XML files on disk. activate looks up the clock,
 * standings-generator and etc services, then starts one Worker thread for each publish-standings
 * child element of the configuration; passivate interrupts and joins those threads. Each Worker
 * loops on its own: it builds a file name from the time of day, generates standings limited by a
 * TimeFilter to the current or freeze time, writes the XML and can delete other files in its
 * directory, then sleeps for its interval. Workers read the outer instance's service fields, so
 * those are set before any thread starts.
 */
package pcms2.standings.publisher;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Template;
import pcms2.services.etc.Contest;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.Party;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.run.Run;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.scoring.Standings;
import pcms2.services.scoring.StandingsFilter;
import pcms2.services.scoring.StandingsGeneratorService;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockService;

public class XMLPublisher extends BaseComponent
{
	private ClockService clockman;
	private StandingsGeneratorService standings_gen;
	private EtcService etc;

	/**
	 * Holds the IThread handles returned by startThread, and stays null until activate reaches the
	 * loop that fills it.
	 */
	private Set workers;

	private static final String LOCATION_ELEMENT = "publish-standings";

	// Worker parameters:
	private static final String CONTEST_ATTRIBUTE = "contest";
	private static final String DIRECTORY_ATTRIBUTE = "directory";
	private static final String INTERVAL_ATTRIBUTE = "interval";
	private static final String FREEZE_TIME_ATTRIBUTE = "freeze-time";
	private static final String FILE_ATTRIBUTE = "file";
	private static final String CLEAR_DIRECTORY_ATTRIBUTE = "clear-directory";
	private static final String HEADER_ATTRIBUTE = "header";
	private static final String CHARSET_ATTRIBUTE = "charset";

	public XMLPublisher() { }

	public void activate()
		throws ConfigurationException
	{
		clockman = (ClockService) 
				lookupService(
						null,
						ClockService.class);

		standings_gen =
			(StandingsGeneratorService) 
			lookupService(
					null,
					StandingsGeneratorService.class);
		etc = (EtcService) 
			lookupService(null,
					EtcService.class);
		// Service lookups come first because every Worker's publishStandings reads clockman,
		// standings_gen and etc.
		Configuration[] locations = config.getChildrenByType(LOCATION_ELEMENT);
		workers = new HashSet();
		for (int i = 0; i < locations.length; i++)
			workers.add(startThread(new Worker(locations[i]), "Worker"));
	}

	public void passivate()
	{
		// The null check covers a passivate call when activate never ran or failed before the set
		// was created.
		if (workers != null) {
			for (Iterator iterator = workers.iterator(); iterator.hasNext();) {
				IThread worker = (IThread)iterator.next();
				worker.interrupt();
				// interrupt ends the sleep in Worker.run, and joinForce then waits for that
				// thread, so no worker is still writing when passivate returns.
				worker.joinForce();
			}
		}
	}

	// Escapes characters that would break an XML attribute value.
	private static String escapeXml(Object value)
	{
		String s = String.valueOf(value);
		// The ampersand is replaced first; doing it last would turn the "&lt;" made from "<" into
		// "&amp;lt;". String.valueOf renders a null name as "null".
		return s.replace("&", "&amp;").replace("<", "&lt;")
			.replace(">", "&gt;").replace("\"", "&quot;");
	}

	private class Worker implements Runnable {
		private final long interval;
		private final File directory;
		private final Template filenameTemplate;
		private final boolean clear_directory;
		private final String contestId;
		private final String header;
		/**
		 * Not final because a negative configured value is replaced by an absolute time on the
		 * first publish.
		 */
		private long freeze_time;
		private final String charset;

		Worker(Configuration config)
			throws ConfigurationException
		{
			interval = config.getDuration(INTERVAL_ATTRIBUTE);
			directory = new File(config.get(DIRECTORY_ATTRIBUTE));
			contestId = config.get(CONTEST_ATTRIBUTE);
			// Only the exact string "yes" turns clearing on; any other value leaves the directory
			// alone.
			clear_directory = config.getString(
					CLEAR_DIRECTORY_ATTRIBUTE, "no").equals("yes");
			header = config.getString(
					HEADER_ATTRIBUTE, "");
			// Zero means no freeze, and a negative value counts back from the clock length.
			freeze_time = config.getDuration(FREEZE_TIME_ATTRIBUTE, 0L);
			// A null charset makes the writer use the platform default encoding.
			charset = config.getString(CHARSET_ATTRIBUTE, null);

			// {time} is filled with HHmmss, so a publish at 14:05:09 writes "140509.xml".
			String file_name = config.getString(FILE_ATTRIBUTE, "{time}.xml");
			try {
				filenameTemplate = new Template(file_name, new String[]{"time"});
			} catch (ParseException e) {
				throw new ConfigurationException(
						message("invalid.filename.template", config, FILE_ATTRIBUTE, 
							e.getMessage()));
			}
		}

		public void run()
		{
			// A failed publish is only logged, and the loop goes on to the next interval.
			while (!Thread.currentThread().isInterrupted()) {
				Map vars = Collections.singletonMap("time", getTimeString());
				String filename = filenameTemplate.resolve(vars);
				try {
					publishStandings(filename);
				} catch (IOException e) {
					log.warning(
							message("cannot.publish.standings.io", directory, filename, 
								contestId, e.getMessage()));
				} catch (NoSuchEtcObjectException e) {
					log.error(
							message("cannot.publish.standings.etc", contestId, e.getMessage()));
				}
				try {
					Thread.currentThread().sleep(interval);
				} catch (InterruptedException e) {
					// InterruptedException clears the thread's interrupted flag, so the while test
					// alone would not stop the loop; this break does.
					break;
				}
			}
		}

		private void publishStandings(String filename)
			throws IOException, NoSuchEtcObjectException
		{
			// The mkdirs result is ignored; if the directory cannot be made, opening the stream
			// throws an IOException, which run logs.
			directory.mkdirs();
			File file = new File(directory, filename);
			log.debug(message("publishing.standings", contestId, file));

			Contest contest = (Contest)etc.getObject(
					Contest.class, contestId);
			Clock clock = clockman.getClock(contest.getClockId());

			long filter_time = clock.getTime();
			boolean frozen = false;
			// Example: a length of 18000000 and a freeze of -3600000 give 14400000. The field
			// keeps this result, so later calls skip the conversion.
			if (freeze_time < 0)
				freeze_time = clock.getLength() + freeze_time;
			// With a freeze at 14400000 and the clock at 15000000, runs are cut at 14400000 and
			// frozen is set; before the freeze time, the clock time is used unchanged.
			if (freeze_time != 0 && filter_time > freeze_time) {
				filter_time = freeze_time;
				frozen = true;
			}
			
			long passed = System.currentTimeMillis();
			Standings standings = standings_gen.getStandings(contestId, 
					new TimeFilter(filter_time));
			passed = System.currentTimeMillis() - passed;
			log.debug(
					message("standings.generation.took", Long.toString(passed)));

			ProblemRef[] problems = standings.getProblems();
			SessionStandings[] sessionStandings = standings.getStandings();
			PrintWriter pw;
			if (charset != null) {
				pw = new PrintWriter(new OutputStreamWriter(
							new FileOutputStream(file), charset));
			} else {
				pw = new PrintWriter(new OutputStreamWriter(
							new FileOutputStream(file)));
			}
			try {
				pw.println(header);
				pw.println("<standings>\n");
				String contest_status;
				switch (clock.getStatus()) {
				case 1:
					contest_status = "before";
					break;
				case 2:
					contest_status = "running";
					break;
				case 3:
					contest_status = "paused";
					break;
				case 4:
					contest_status = "over";
					break;
				default:
					contest_status = "unknown";
				}
				// The time attribute is the real clock time, not filter_time, so a frozen table
				// still shows how far the contest has gone.
				pw.println(
						"    <contest name=\"" + escapeXml(contest.getName()) + "\" "
						+ "time=\"" + clock.getTime() + "\" "
						+ "length=\"" + clock.getLength() + "\" "
						+ "status=\"" + contest_status + "\" "
						+ "frozen=\"" + (frozen? "yes" : "no") + "\" "
						+ ">");
				pw.println("        <challenge>");
				for (int i = 0; i < problems.length; i++) {
					pw.println(
							"            <problem alias=\"" + problems[i].getAlias() 
							+ "\" name=\"" + escapeXml(problems[i].getName()) + "\" />");
				}
				pw.println("        </challenge>");
				for (int i = 0; i < sessionStandings.length; i++) {
					Session session = (Session)etc.getObject(
							Session.class, sessionStandings[i].getSessionId());
					Party party = (Party)etc.getObject(
							Party.class, session.getPartyId());
					pw.print(
							"        <session id=\"" + session.getId() + "\" "
							+ "party=\"" + escapeXml(party.getName()) + "\" "
							+ "alias=\"" + session.getAlias() + "\" ");
					CalculationResult cr = sessionStandings[i].getCalculationResult();
					String[] categories = cr.getCategories();
					// Each category name becomes an attribute name with its score as the value, so
					// the attributes follow whatever categories the scoring result reports.
					for (int j = 0; j < categories.length; j++) {
						pw.print(
								categories[j] + "=\"" + cr.getCategoryScore(categories[j]) + "\" ");
					}
					pw.println(">");
				
					for (int j = 0; j < problems.length; j++) {
						pw.print(
								"            <problem alias=\"" + problems[j].getAlias() + "\" "
								+ "id=\"" + problems[j].getProblemId() + "\" ");
						// cr is reused here to hold this session's result for one problem.
						cr = sessionStandings[i].getCalculationResultProblem(problems[j].getAlias());
						categories = cr.getCategories();
						for (int k = 0; k < categories.length; k++) {
							pw.print(
									categories[k] + "=\"" + cr.getCategoryScore(categories[k]) + "\" ");
						}
						pw.println(" >");
						Run[] runs = sessionStandings[i].getRuns(problems[j].getAlias());
						for (int k = 0; k < runs.length; k++) {
							pw.println("                <run accepted=\""
								+(runs[k].isAccepted() ? "yes" : "no")+"\" "
								+"time=\""+runs[k].getTime()+"\" />");
						}
						pw.println("            </problem>");
					}

					pw.println("        </session>");
				}
				pw.println("    </contest>");
				pw.println("</standings>");
			} finally {
				// Closing in finally releases the file even if a lookup throws mid-write; a partly
				// written file stays in the directory.
				pw.close();
			}
			// PrintWriter keeps write errors to itself; a failed write must not count as published.
			if (pw.checkError())
				throw new IOException("write failed");

			// The listing is taken after the new file is written, and the filter drops
			// subdirectories, so clearing never touches them.
			File[] files = directory.listFiles(new FileFilter() {
				public boolean accept(File file)
				{
					return !file.isDirectory();
				}
			});

			if (clear_directory) {
				for (int i = 0; i < files.length; i++) {
					// Only the file just written is kept; every other plain file in the directory
					// is deleted, whether or not this worker created it.
					if (!files[i].equals(file))
						files[i].delete();
				}
			}
		}
		
		private String getTimeString()
		{
			// A new SimpleDateFormat is made on each call because that class is not thread-safe
			// and several workers may run at once.
			return new SimpleDateFormat("HHmmss").format(new Date(
						System.currentTimeMillis()));
		}	
	}

	private static class TimeFilter implements StandingsFilter {
		long time;
		TimeFilter(long time) { this.time = time; }
		public boolean accept(Run run)
		{
			// The limit is inclusive: a run at 14400000 passes when the limit is 14400000.
			return run.getTime() <= time;
		}
	};
}
