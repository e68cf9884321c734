/*
 * Lets an operator mark or re-evaluate, in one press, the latest accepted run of every problem in
 * every session of the configured contest. Each of the panel's two buttons stores a request in the
 * shared InstructionType monitor and wakes the worker thread. The worker takes the request, builds
 * the list of run job ids with collectRuns and passes it to the configured run scenario. activate
 * looks up the services, adds the panel as a GUI tab and then starts the worker; passivate stops
 * the worker before removing the panel.
 */
package pcms2.local.ioireeval;

import java.rmi.RemoteException;

import javax.swing.JComponent;

import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Duration;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.Contest;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.SessionRef;
import pcms2.services.gui.GUIService;
import pcms2.services.run.RunEnumService;
import pcms2.services.run.RunScenarioService;

public class IOIReevaluator extends pcms2.framework.BaseComponent {
	/**
	 * Configuration attribute names; configure reads all three values once, before activate needs
	 * them.
	 */
	private final static String CONTEST_ID_ATTRIBUTE = "contest-id";
	
	private final static String MARK_SCENARIO_ATTRIBUTE = "mark-scenario";
	private final static String REEVALUATE_SCENARIO_ATTRIBUTE = "reevaluate-scenario";
	
	private GUIService gui;
	private RunEnumService runEnum;
	private EtcService etc;
	private RunScenarioService runScenarioManager;
	
	private String contestId;
	
	private String markScenario;
	private String reevaluateScenario;
	
	/**
	 * Null until activate reaches startThread, which is why passivate checks it before
	 * interrupting.
	 */
	private pcms2.framework.IThread worker;
	
	private javax.swing.JComponent panel;
	
	/**
	 * Only pending-request slot shared by the Swing buttons and the worker; both sides read and
	 * write it only while holding its monitor, and NONE means nothing is pending.
	 */
	final InstructionType type = new InstructionType(InstructionType.INSTRUCTION_NONE);
	
	protected void configure() 
	throws ConfigurationException {
		contestId = config.getString(CONTEST_ID_ATTRIBUTE);
		
		markScenario = config.getString(MARK_SCENARIO_ATTRIBUTE);
		reevaluateScenario = config.getString(REEVALUATE_SCENARIO_ATTRIBUTE);
	}
	
	protected void activate()
	throws java.io.IOException, ConfigurationException {
		gui = (GUIService) lookupService(null, GUIService.class);
		runEnum = (RunEnumService) lookupService(null, RunEnumService.class);
		etc = (EtcService) lookupService(null, EtcService.class);
		runScenarioManager = (RunScenarioService) lookupService(null, RunScenarioService.class);
		
		// The panel is kept in a field so that passivate removes the same instance it added.
		gui.addComponent(message("ioireeval.tab.name"), panel = initGUI());
		
		// Started last, so the worker never runs before all four services are set.
		this.worker = startThread(new Worker(), "worker");
	}
	
	protected void passivate() {
		if (worker != null) {
			worker.interrupt();
			worker.joinForce();
		}
		
		gui.removeComponent(panel);
	}
	
	private JComponent initGUI() {
		return new IOIReevaluatorPanel(this);
	}
	
	/**
	 * Builds the job id list in session order and, within a session, in the challenge's problem
	 * order. For each session it picks the accepted run with the greatest time per problem. For
	 * example, accepted runs on one problem at times 100 and 250 give the one at 250. Problems
	 * with no accepted run add nothing, so the result can be empty.
	 */
	private String[] collectRuns()
	throws RemoteException, NoSuchEtcObjectException {
		log.info(message("collecting.runs.for.contest", contestId));
		
		Contest contest = (Contest) etc.getObject(
			Contest.class, 
			contestId
		);
		Challenge challenge = (Challenge) etc.getObject(
			Challenge.class, 
			contest.getChallengeId()
		);
		
		SessionRef[] sessions = contest.getSessions();
		ProblemRef[] problems = challenge.getProblems();
		// Indexed in step with sessions, so runs[i] must hold the runs of sessions[i].
		pcms2.services.run.Run[][] runs = runEnum.getRunsContest(contestId);
		
		java.util.ArrayList list = new java.util.ArrayList();
		java.util.Map lastRuns = new java.util.HashMap();
		for (int i = 0; i < sessions.length; i++) {
			SessionRef session = sessions[i];
			
			log.info(message("processing.runs.for.session", session.getId()));
			
			for (int j = 0; j < runs[i].length; j++) {
				pcms2.services.run.Run run = runs[i][j];
				if (run.isAccepted()) {
					pcms2.services.run.Run oldRun = (pcms2.services.run.Run) lastRuns.get(run.getProblemId());
					// The comparison is strict, so of two accepted runs with equal time the one
					// met first is kept.
					if (oldRun == null || run.getTime() > oldRun.getTime()) {
						lastRuns.put(run.getProblemId(), run);
					}
				}
			}
			
			// Walking the challenge's problems, not the map, skips accepted runs on problems
			// outside the challenge; a run without a job id is skipped as well.
			for (int j = 0; j < problems.length; j++) {
				ProblemRef problem = problems[j];
				pcms2.services.run.Run run = (pcms2.services.run.Run) lastRuns.get(problem.getProblemId());
				if (run != null && run.getJobId() != null) {
					list.add(run.getJobId());
					log.info(message("found.run", run.getProblemId(), Duration.toString(run.getTime())));
				}
			}
			
			// Emptied so that one session's runs are never chosen for the next session.
			lastRuns.clear();
		}
		
		String[] result = (String[]) list.toArray(new String[list.size()]);
		
		log.info(message("collecting.runs.for.contest.completed", contestId, Integer.toString(result.length)));
		
		return result;
	}
	
	/**
	 * Handles one request per pass until the thread is interrupted. Presses made while a pass is
	 * working overwrite each other, so only the last of them runs next.
	 */
	private final class Worker implements Runnable {
		public void run() {
			for (; !Thread.currentThread().isInterrupted();) {
				int instruction;
				synchronized(type) {
					// A loop rather than an if, so that a wakeup with no request set goes back to
					// waiting.
					for (; type.getInstruction() == InstructionType.INSTRUCTION_NONE;) {
						try {
							type.wait();
						} catch (InterruptedException e) {
							// passivate's interrupt lands here while the thread waits, which ends
							// the worker.
							return;
						}
					}
					
					// The instruction is taken and reset while the lock is held, so the next pass
					// waits for a new press; the work below runs without the lock, so a press
					// never waits for it.
					instruction = type.getInstruction();
					type.setInstruction(InstructionType.INSTRUCTION_NONE);
				}
				
				String[] runs = null;
				
				try {
					runs = collectRuns();
				} catch (RemoteException e) {
					log.warning(message("cannot collect.runs", contestId), e);
					// A service or contest lookup failure asks the framework to restart this
					// component; runs stays null.
					context.restartByConfiguration();
				} catch (NoSuchEtcObjectException e) {
					log.warning(message("cannot collect.runs", contestId), e);
					context.restartByConfiguration();
				}
				
				// Nothing is applied when the runs could not be collected.
				if (runs != null) switch (instruction) {
				// Both cases pass the same list; they differ only in the configured scenario name.
				// A scenario name unknown to the service is only logged.
				case InstructionType.INSTRUCTION_MARK:
					try {
						runScenarioManager.applyScenario(markScenario, runs);
					} catch (pcms2.services.run.RunScenarioService.NoSuchScenarioException e) {
						log.error(message("cannot.apply.mark.scenario", markScenario));
					}
					break;
				case InstructionType.INSTRUCTION_REEVALUTATE:
					try {
						runScenarioManager.applyScenario(reevaluateScenario, runs);
					} catch (pcms2.services.run.RunScenarioService.NoSuchScenarioException e) {
						log.error(message("cannot.apply.reevaluate.scenario", reevaluateScenario));
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Mutable int holder whose monitor serves as the lock and the wait/notify object for requests.
	 */
	static final class InstructionType {
		int instruction;
		
		public static final int INSTRUCTION_NONE = 0;
		public static final int INSTRUCTION_MARK = 1;
		public static final int INSTRUCTION_REEVALUTATE = 2;
		
		public InstructionType(int instruction) {
			this.instruction = instruction;
		}
		
		public int getInstruction() {
			return instruction;
		}
		
		public void setInstruction(int instruction) {
			this.instruction = instruction;
		}
	}
	
	/**
	 * Two side-by-side buttons; each sets its request under the shared lock, and notifyAll wakes
	 * the waiting worker.
	 */
	static final class IOIReevaluatorPanel extends javax.swing.JPanel {
		private final javax.swing.JButton markButton;
		private final javax.swing.JButton reevaluateButton;
		
		final IOIReevaluator reevaluator;
		
		public IOIReevaluatorPanel(IOIReevaluator reevaluator) {
			this.reevaluator = reevaluator;
			
			markButton = new javax.swing.JButton(new javax.swing.AbstractAction(reevaluator.message("mark.button.caption")) {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Runs on the Swing event thread and holds the lock only to store the request,
					// so a press never waits for a running pass.
					synchronized(reevaluator.type) {
						reevaluator.type.setInstruction(InstructionType.INSTRUCTION_MARK);
						reevaluator.type.notifyAll();
					}
				}
			});
			
			reevaluateButton = new javax.swing.JButton(new javax.swing.AbstractAction(reevaluator.message("reevaluate.button.caption")) {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					synchronized(reevaluator.type) {
						reevaluator.type.setInstruction(InstructionType.INSTRUCTION_REEVALUTATE);
						reevaluator.type.notifyAll();
					}
				}
			});
			
			// The one-by-two grid gives both buttons equal width; the outer FlowLayout keeps the
			// pair at its preferred size.
			javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.GridLayout(1, 2));
			panel.add(markButton);
			panel.add(reevaluateButton);
			
			setLayout(new java.awt.FlowLayout());
			add(panel);
		}
	}
}
