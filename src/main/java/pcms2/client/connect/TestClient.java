/*
 * Runs a test component that sends requests through the connection client with one fixed
 * login/password, either once per button press or repeatedly while a checkbox is ticked. activate
 * looks up the GUI and connection services, builds the panel and then starts a background thread.
 * The panel's constructor creates the four checkboxes and stores them in this object's fields,
 * which the thread polls about every 10 ms on the Swing event thread. Submits pick a random file
 * from the "sources" directory and are limited to one per second in the loop.
 */
package pcms2.client.connect;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pcms2.client.submit.Submit;
import pcms2.framework.BaseComponent;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.SubmitService;
import pcms2.services.gui.GUIService;
import pcms2.services.vfs.VirtualFileSource;

/**
 * Test client.
 */
public class TestClient extends BaseComponent {
	
	/** Our GUI service. */
	private GUIService gui;
	
	/** Connection client. */
	ConnectionClient connectionClient;
	
	/** Login/password used for the requests. */
	LoginPassword loginPassword;
	
	/** Test panel. */
	TestPanel testPanel;
	
	/** Continious requests checkbox. */
	JCheckBox crazyLoginBox, crazyMessagesBox, crazyStandingsBox, crazySubmitBox;

	/** Random number generator. */
	Random random = new Random();

	/**{@inheritDoc}*/
	protected void activate() throws RemoteException {
		gui = (GUIService)lookupService(null, GUIService.class);
		loginPassword = new LoginPassword("01", "12345");
		// The LoginDataService implementation is cast to ConnectionClient because
		// loginDataLiveUntil and the request methods are used directly on it.
		connectionClient = (ConnectionClient)lookupService(LoginDataService.class);
		// The panel has to be built before the thread starts, since its constructor is what
		// assigns the crazy*Box fields that Runner reads.
		testPanel = new TestPanel(this);
		gui.addComponent("Test", testPanel);
		context.startThread(new Runner(), "Runner", null);
	}

	/**
	 * Looping thread.
	 */
	private class Runner implements Runnable {

		/**
		 * Running count shared by the login, messages and standings requests and logged after each
		 * one; submits do not advance it.
		 */
		private int i = 0;

		/** Earliest time of the next continuous submit. */
		private long nextSubmit = 0;

		/**{@inheritDoc}*/
		public void run() {
			// Interruptions and failures only restart the loop
			while (true) {
				try {
					while (true) {
						// invokeAndWait runs the body on the Swing event thread, so the checkbox
						// reads and the updates of i and nextSubmit all happen on that thread, and
						// this thread waits until the requests in one pass finish.
						SwingUtilities.invokeAndWait(new Runnable() {

							public void run() {
								if (crazyLoginBox.isSelected()) {
									try {
										// Zeroed before each request, the same step the "Login
										// data" button takes.
										connectionClient.loginDataLiveUntil = 0;
										connectionClient.getLoginData(loginPassword);
									} catch (RemoteException e) {
									} catch (AuthorizationFailedException e) {
									}
									log.info(Integer.toString(i++));
								}
								if (crazyMessagesBox.isSelected()) {
									try {
										connectionClient.getMessages(loginPassword);
									} catch (RemoteException e) {
									} catch (AuthorizationFailedException e) {
									}
									log.info(Integer.toString(i++));
								}
								if (crazyStandingsBox.isSelected()) {
									try {
										connectionClient.getStandings(loginPassword);
									} catch (RemoteException e) {
									} catch (AuthorizationFailedException e) {
									}
									log.info(Integer.toString(i++));
								}
								// Throttles continuous submits: a submit at time 5000 ms sets
								// nextSubmit to 6000, so the next one goes only once the clock
								// passes 6000, whatever the 10 ms loop rate.
								if (crazySubmitBox.isSelected() && System.currentTimeMillis() > nextSubmit) {
									nextSubmit = System.currentTimeMillis() + 1000;
									try {
										connectionClient.submit(loginPassword, createRandomRequest());
									} catch (AuthorizationFailedException e) {
									} catch (RemoteException e) {
									} catch (IOException e) {
									}
								}
							}

						});
						// Pause between passes; an interrupt here ends the inner loop, and the
						// outer loop starts it again.
						Thread.currentThread().sleep(10);
					}
				} catch (InterruptedException e) {
				} catch (InvocationTargetException e) {
				}
			}
		}

	}

	/**
	 * Create a random request
	 * @return a new random request
	 */
	final SubmitService.Request createRandomRequest() {
		// Relative path, resolved against the process working directory; it must hold at least one
		// regular file, since nextInt needs a positive bound.
		File dir = new File("sources");
		File[] files = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// Only non-directories are candidates, so a subdirectory is never submitted.
				return !pathname.isDirectory();
			}
		});
		// Uniform index into the listed files; for three files r is 0, 1 or 2.
		int r = random.nextInt(files.length);
		// Each request carries one source file, for problem "A", with a fixed language id.
		return new Submit.SubmitRequest("delphi.borland.6.0", "A",
				new VirtualFileSource[] {
					new Submit.SubmitFileSource(files[r])
				});
		
	}

	/**
	 * Test panel with request buttons.
	 */
	static class TestPanel extends JPanel {

		final TestClient client;

		public TestPanel(TestClient client) {
			this.client = client;
			setLayout(new FlowLayout(FlowLayout.CENTER));
			// Two rows of four: the four buttons are added first and fill the top row, and the
			// four checkboxes fill the bottom row.
			JPanel panel = new JPanel(new GridLayout(2, 4));
			Action a = new AbstractAction("Login data") {
				public void actionPerformed(ActionEvent e) {
					client.connectionClient.loginDataLiveUntil = 0;
					try {
						client.connectionClient.getLoginData(client.loginPassword);
					} catch (AuthorizationFailedException e1) {
					} catch (RemoteException e1) {
					}
				}
			};
			JButton button = new JButton(a);
			panel.add(button);

			a = new AbstractAction("Messages") {
				public void actionPerformed(ActionEvent e) {
					try {
						client.connectionClient.getMessages(client.loginPassword);
					} catch (AuthorizationFailedException e1) {
					} catch (RemoteException e1) {
					}
				}
			};
			button = new JButton(a);
			panel.add(button);

			a = new AbstractAction("Standings") {
				public void actionPerformed(ActionEvent e) {
					try {
						client.connectionClient.getStandings(client.loginPassword);
					} catch (AuthorizationFailedException e1) {
					} catch (RemoteException e1) {
					}
				}
			};
			button = new JButton(a);
			panel.add(button);

			a = new AbstractAction("Submit") {
				public void actionPerformed(ActionEvent e) {
					try {
						client.connectionClient.submit(client.loginPassword, client.createRandomRequest());
					} catch (AuthorizationFailedException e1) {
					} catch (RemoteException e1) {
					} catch (IOException e1) {
					}
				}
			};
			button = new JButton(a);
			panel.add(button);

			client.crazyLoginBox = new JCheckBox("Continious LoginData");
			panel.add(client.crazyLoginBox);

			client.crazyMessagesBox = new JCheckBox("Continious Messages");
			panel.add(client.crazyMessagesBox);

			client.crazyStandingsBox = new JCheckBox("Continious Standings");
			panel.add(client.crazyStandingsBox);

			client.crazySubmitBox = new JCheckBox("Continious Submit");
			panel.add(client.crazySubmitBox);

			add(panel);
		}


	}

}
