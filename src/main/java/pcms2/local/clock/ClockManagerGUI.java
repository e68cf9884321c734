/*
 * Shows the clocks known to a clock management service in a Swing table and lets the user create,
 * remove, start, pause, rewind and reset them. activate looks up the clock, clock management and
 * GUI services, fills the shared clocks list, builds the panel and two modal dialogs, then starts
 * two threads. The Refresher rebuilds the list from the services about once a second and wakes the
 * Repainter through mainPanel's monitor. The Repainter then queues a table refresh on the Swing
 * event thread. After the list is created, each read or rebuild of it locks it, and passivate
 * removes the panel and stops both threads.
 */
package pcms2.local.clock;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.SignalledException;
import pcms2.framework.util.Duration;
import pcms2.services.gui.GUIService;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockManagementService;
import pcms2.services.site.ClockService;
import pcms2.services.site.NoSuchClockException;

/**
 * The GUI for the clock manager.
 */


public class ClockManagerGUI extends BaseComponent
{

	// --- CONSTANTS-----------------------------------------------------------

	private static final String UNKNOWN_TIME_TEXT = "??";

	/**
	 * Used by the table formatter, by TimeField's splitting and by the same split done in setTime.
	 */
	private static final int MILLIS_IN_SEC = 1000;

	/**
	 * Shared by hour and minute splitting; TimeField also divides by 3600 directly for hours.
	 */
	private static final int SEC_IN_MIN = 60, MIN_IN_HOUR = 60;

	// --- INNER TYPES --------------------------------------------------------

	/**
	 * Convert durations in milliseconds to a human-readable format; typically
	 * for use in GUIs.
	 *
	 * The format used is "h:mm:ss" where "h " is an unlimited length integer
	 * format for the hours, "mm" is a two-digits format for the minutes, and
	 * "ss" is a two-digits format for the seconds.
	 */
	private static class NiceLookingDurationFormat
	{

		/**
		 * Whole seconds are split into minutes and seconds, then minutes into hours and minutes.
		 * For example, 3725000 ms gives s=3725, then m=62 and s=5, then h=1 and m=2, so the result
		 * is "1:02:05". Hours are not wrapped at 24. Minutes and seconds are written as tens digit
		 * then units digit, which pads values below 10 with a leading zero.
		 */
		private static String toString(long duration)
		{
			int s = (int) (duration / MILLIS_IN_SEC);
			int m = s / SEC_IN_MIN;
			s = s % SEC_IN_MIN;
			int h = m / MIN_IN_HOUR;
			m = m % MIN_IN_HOUR;

			return new StringBuffer().append(Integer.toString(h)).append(":")
				.append(Integer.toString((m / 10))).append(Integer.toString(m % 10))
				.append(":").append(Integer.toString((s / 10)))
				.append(Integer.toString(s % 10)).toString();
		}

	}

	/**
	 * Read-only view of the manager's clocks list with four columns: id, status, current time and
	 * length. Each value is computed on demand from the ClockInfo at that index, so the table
	 * shows the latest data only after the Repainter fires change events.
	 */
	private static class ClockTableModel extends AbstractTableModel
	{

		/**
		 * Row count last reported to the JTable; Repainter compares it with the list size to
		 * notice added or removed rows.
		 */
		public int last_rows;

		private final ClockManagerGUI manager;

		private ClockTableModel(ClockManagerGUI manager)
		{
			this.manager = manager;
			last_rows = 0;
		}

		public int getColumnCount()
		{
			return 4;
		}

		/**
		 * Besides answering the JTable, this stores the size in last_rows, which the Repainter
		 * later compares with the list to decide which insert or delete event to fire.
		 */
		public int getRowCount()
		{
			synchronized (manager.clocks)
			{
				return last_rows = manager.clocks.size();
			}
		}

		public String getColumnName(int col)
		{
			switch (col)
			{
				case 0:
					return manager.message("clock.id.column.name");

				case 1:
					return manager.message("clock.status.column.name");

				case 2:
					return manager.message("clock.time.column.name");

				case 3:
					return manager.message("clock.length.column.name");

				default:
					return null;
			}
		}

		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		/**
		 * The list is locked so the Refresher cannot clear and rebuild it between the index lookup
		 * and the clock call.
		 */
		public Object getValueAt(int row, int col)
		{
			synchronized (manager.clocks)
			{
				switch (col)
				{
					case 0:
						return ((ClockInfo) manager.clocks.get(row)).id;

					case 1:
						// Status codes 1 to 4 map to localized words. Any other code falls back to
						// showing the clock's current time, formatted as in column 2.
						switch (((ClockInfo) manager.clocks.get(row)).clock
							.getStatus())
						{
							case 1:
								return manager.message("before.message");

							case 2:
								return manager.message("running.message");

							case 3:
								return manager.message("paused.message");

							case 4:
								return manager.message("over.message");

							default:
								return NiceLookingDurationFormat
									.toString(((ClockInfo) manager.clocks.get(row)).clock
										.getTime());
						}

					case 2:
						return NiceLookingDurationFormat
							.toString(((ClockInfo) manager.clocks.get(row)).clock
								.getTime());

					case 3:
						return NiceLookingDurationFormat
							.toString(((ClockInfo) manager.clocks.get(row)).clock
								.getLength());

					default:
						return null;
				}
			}
		}

	}

	/**
	 * Pairs a clock id as returned by the management service with the clock object fetched for it
	 * from the clock service; refreshClocks creates and fills these.
	 */
	static final class ClockInfo
	{

		String id;

		Clock clock;

		private ClockInfo()
		{}

	}

	/**
	 * Duration editor with one free-text field parsed by Duration.parseMillis, plus separate hour,
	 * minute and second fields that mirror it. Editing either side rewrites the other through
	 * document listeners, and the updating flag stops that rewrite from echoing back.
	 */
	static class TimeField extends JPanel
	{

		private final JTextField durationField;

		private final JTextField hField, mField, sField;

		/**
		 * Set while one side is being rewritten. The listener on the other side then returns at
		 * once instead of feeding the change back.
		 */
		private boolean updating;

		private final ClockManagerGUI manager;

		public TimeField(ClockManagerGUI manager)
		{
			super();

			this.manager = manager;

			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			setLayout(gbl);

			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.weighty = 1.0;
			gbc.weightx = 1.0;

			Insets bigInsets = new Insets(0, 0, 0, 5);
			Insets smallInsets = new Insets(0, 0, 0, 2);

			gbc.insets = bigInsets;

			durationField = new JTextField(10);
			gbl.setConstraints(durationField, gbc);
			add(durationField);

			// Any edit of the free-text duration refreshes the three separate fields.
			durationField.getDocument().addDocumentListener(
				new DocumentListener()
				{

					public void insertUpdate(DocumentEvent e)
					{
						updateSeparateFields();
					}

					public void removeUpdate(DocumentEvent e)
					{
						updateSeparateFields();
					}

					public void changedUpdate(DocumentEvent e)
					{
						updateSeparateFields();
					}

				});

			// One listener is shared by the hour, minute and second fields, so an edit in any of
			// them rebuilds the free-text duration.
			DocumentListener updateDurationListener = new DocumentListener()
			{

				public void insertUpdate(DocumentEvent e)
				{
					updateDurationField();
				}

				public void removeUpdate(DocumentEvent e)
				{
					updateDurationField();
				}

				public void changedUpdate(DocumentEvent e)
				{
					updateDurationField();
				}

			};

			gbc.weightx = 0.0;
			JLabel eqlabel = new JLabel(" = ");
			gbl.setConstraints(eqlabel, gbc);
			add(eqlabel);

			gbc.insets = smallInsets;
			hField = new JTextField(2);
			hField.setHorizontalAlignment(JTextField.RIGHT);
			hField.getDocument().addDocumentListener(updateDurationListener);
			gbl.setConstraints(hField, gbc);
			add(hField);

			gbc.insets = bigInsets;
			JLabel hlabel = new JLabel(manager.message("hours.letter"));
			gbl.setConstraints(hlabel, gbc);
			add(hlabel);

			gbc.insets = smallInsets;
			mField = new JTextField(2);
			mField.setHorizontalAlignment(JTextField.RIGHT);
			mField.getDocument().addDocumentListener(updateDurationListener);
			gbl.setConstraints(mField, gbc);
			add(mField);

			gbc.insets = bigInsets;
			JLabel mlabel = new JLabel(manager.message("minutes.letter"));
			gbl.setConstraints(mlabel, gbc);
			add(mlabel);

			gbc.insets = smallInsets;
			sField = new JTextField(2);
			sField.setHorizontalAlignment(JTextField.RIGHT);
			sField.getDocument().addDocumentListener(updateDurationListener);
			gbl.setConstraints(sField, gbc);
			add(sField);

			JLabel slabel = new JLabel(manager.message("seconds.letter"));
			gbl.setConstraints(slabel, gbc);
			add(slabel);
		}

		/**
		 * Only the free-text field is read, so the separate fields matter only through what they
		 * wrote into it. Whatever Duration.parseMillis throws passes to the caller; the dialogs'
		 * OK buttons catch NumberFormatException to reject bad input.
		 */
		public long getTime()
		{
			return Duration.parseMillis(durationField.getText());
		}

		/**
		 * For example, 3725000 ms gives time=3725, h=1, m=2 and s=5, written as "1h02m05s".
		 * Setting the text already fires the listener that fills the separate fields. The explicit
		 * call afterwards repeats that fill.
		 */
		public void setTime(long millis)
		{
			long time = millis / MILLIS_IN_SEC;
			long h = time / 3600;
			long m = (time % 3600) / SEC_IN_MIN;
			long s = (time % SEC_IN_MIN);

			durationField.setText(timeToString(h, m, s));

			updateSeparateFields();
		}

		/**
		 * Parses the free-text duration and writes hours unpadded, with minutes and seconds padded
		 * to two digits. If parsing throws NumberFormatException, all three fields show "??"
		 * instead. The flag check and set are done under the object lock so that a nested call
		 * from the field listeners returns early.
		 */
		final void updateSeparateFields()
		{
			synchronized (this)
			{
				if (updating)
				{
					return;
				}
				else
				{
					updating = true;
				}
			}

			String htext = UNKNOWN_TIME_TEXT;
			String mtext = UNKNOWN_TIME_TEXT;
			String stext = UNKNOWN_TIME_TEXT;

			try
			{
				long time = Duration.parseMillis(durationField.getText());

				time /= MILLIS_IN_SEC;
				long h = time / 3600;
				long m = (time % 3600) / SEC_IN_MIN;
				long s = (time % SEC_IN_MIN);

				htext = Long.toString(h);
				mtext = zeroed(m);
				stext = zeroed(s);
			}
			catch (NumberFormatException e)
			{}

			// These writes fire the listener that calls updateDurationField. It returns at once
			// because updating is still true.
			hField.setText(htext);
			mField.setText(mtext);
			sField.setText(stext);

			synchronized (this)
			{
				updating = false;
			}
		}

		/**
		 * Rebuilds the free text from the three fields. If any of them is not an integer, the text
		 * becomes "?" instead. Values are not normalised, so 75 minutes are written as "0h75m00s"
		 * and left for Duration.parseMillis to read.
		 */
		final void updateDurationField()
		{
			synchronized (this)
			{
				if (updating)
				{
					return;
				}
				else
				{
					updating = true;
				}
			}

			int h = 0;
			int m = 0;
			int s = 0;
			String text = "?";

			try
			{
				h = Integer.parseInt(hField.getText());
				m = Integer.parseInt(mField.getText());
				s = Integer.parseInt(sField.getText());
				text = timeToString(h, m, s);
			}
			catch (NumberFormatException e)
			{}

			// This write fires the listener that calls updateSeparateFields, which returns early
			// while updating is set, so the hour, minute and second fields keep what the user
			// typed.
			durationField.setText(text);

			synchronized (this)
			{
				updating = false;
			}
		}

		/**
		 * Left-pads with zeros to at least two characters: 5 becomes "05", while 123 stays "123".
		 */
		private String zeroed(long l)
		{
			String result = Long.toString(l);

			while (result.length() < 2)
			{
				result = '0' + result;
			}

			return result;
		}

		private String timeToString(long h, long m, long s)
		{
			return new StringBuffer().append(h).append("h").append(zeroed(m))
				.append("m").append(zeroed(s)).append("s").toString();
		}

	}

	/**
	 * Background loop that reloads the clock list about once a second and then wakes the
	 * Repainter.
	 */
	private class Refresher implements Runnable
	{

		private static final int REPAINT_INTERVAL = 1000;

		public void run()
		{
			try
			{
				// interrupted() also clears the interrupt flag. An interrupt during sleep ends the
				// loop through the catch below instead.
				while (!Thread.currentThread().interrupted())
				{
					try
					{
						Thread.sleep(REPAINT_INTERVAL);
					}
					catch (InterruptedException e)
					{
						break;
					}
					// A SignalledException from here skips the rest of the loop, is logged, and
					// control passes to restart().
					checkSignalled();
					refreshClocks();
					// Waking the Repainter right after the rebuild lets the table show fresh data
					// without waiting for the Repainter's own timeout.
					synchronized (mainPanel)
					{
						mainPanel.notifyAll();
					}
				}
			}
			catch (SignalledException e)
			{
				log.error(e.getMessage(), e);
				restart();
			}
		}

	}

	/**
	 * Waits for the Refresher's signal, or at most INTERVAL ms, then asks the Swing event thread
	 * to update the table from the current list.
	 */
	private class Repainter implements Runnable
	{

		public static final int INTERVAL = 1000;

		public void run()
		{
			while (!Thread.currentThread().interrupted())
			{
				try
				{
					synchronized (mainPanel)
					{
						// The wait releases mainPanel's monitor, so the Refresher can enter its
						// notifyAll block. invokeLater only queues the work, so the lock is held
						// briefly.
						mainPanel.wait(INTERVAL);
						SwingUtilities.invokeLater(new Runnable()
						{

							public void run()
							{
								// Locked so that the list is not half rebuilt by the Refresher
								// while its size is compared.
								synchronized (clocks)
								{
									// When the size changed, the rows past the shorter length are
									// announced as deleted or inserted, so the JTable asks for the
									// new row count and keeps its selection on rows that still exist.
									if (ctmodel.last_rows > clocks.size())
									{
										ctmodel.fireTableRowsDeleted(clocks.size(),
											ctmodel.last_rows - 1);
									}
									else if (ctmodel.last_rows < clocks.size())
									{
										ctmodel.fireTableRowsInserted(ctmodel.last_rows, clocks
											.size() - 1);
									}

									// Every remaining row is marked changed, because clock times
									// move even when the list size stays the same.
									ctmodel.fireTableRowsUpdated(0, clocks.size() - 1);
								}
							}

						});
					}
				}
				catch (InterruptedException e)
				{
					break;
				}

			}
		}

	}

	// --- ATTRIBUTES ----------------------------------------------------------

	private JPanel mainContainer;

	/**
	 * Holds the table and buttons. Its monitor also serves as the signal from the Refresher to the
	 * Repainter.
	 */
	private JPanel mainPanel;

	/**
	 * The table of clocks.
	 */
	JTable clockTable;

	/**
	 * Kept so the Repainter can read last_rows and fire row events on the same model the table
	 * uses.
	 */
	private ClockTableModel ctmodel;

	JDialog createClockDialog;

	JTextField newClockIdField;

	TimeField newClockLengthField;

	/**
	 * Set to true only by the create dialog's OK button after the length parses. It is reset to
	 * false before each showing.
	 */
	boolean createClockDialogResult;

	JDialog rewindClockDialog;

	TimeField rewindClockTimeField;

	TimeField rewindClockLengthField;

	/**
	 * Set to true only by the rewind dialog's OK button after both fields parse. It is reset to
	 * false before each showing.
	 */
	boolean rewindClockDialogResult;

	private GUIService gui;

	private ClockService clockContainer;

	/**
	 * The clock manager to use.
	 */
	ClockManagementService clockManager;

	/**
	 * The refresher thread.
	 */
	private IThread refresher;

	/**
	 * Started after the Refresher in activate. passivate stops both threads, each by interrupting
	 * it and then calling joinForce.
	 */
	private IThread repainter;

	/**
	 * List of clocks (with their identifiers) that we know about.
	 */
	List clocks;

	// --- CONCRETE METHODS ---------------------------------------------------

	public void activate()
		throws RemoteException
	{
		// Order matters: the services must be set before initClocks queries them, and the list
		// must exist before initGUI builds a table model that reads it.
		clockContainer = (ClockService) lookupService(
			null,
			ClockService.class
		);
		clockManager = (ClockManagementService) lookupService(
			null,
			ClockManagementService.class
		);
		gui = (GUIService) lookupService(
			null,
			GUIService.class
		);
		initClocks();
		initGUI();
		refresher = startThread(new Refresher(), "Refresher");
		repainter = startThread(new Repainter(), "Repainter");
	}

	/**
	 * Each step is guarded because activate may have stopped part way, leaving later fields null.
	 */
	public void passivate()
	{
		if (gui != null)
		{
			gui.removeComponent(mainContainer);
		}
		if (refresher != null)
		{
			refresher.interrupt();
			refresher.joinForce();
		}
		if (repainter != null)
		{
			repainter.interrupt();
			repainter.joinForce();
		}
	}

	// --- OPERATIONS ---------------------------------------------------------

	private void initClocks()
	{
		// Created once and never replaced; every later read locks this same object.
		clocks = new ArrayList();
		refreshClocks();
	}

	/**
	 * The id list is fetched before taking the lock. The list is then cleared and refilled from
	 * it. An id whose clock lookup fails is logged and skipped, so the list can hold fewer entries
	 * than the ids returned.
	 */
	private void refreshClocks()
	{
		String[] clock_ids = clockManager.getClocks();
		synchronized (clocks)
		{
			clocks.clear();
			for (int i = 0; i < clock_ids.length; i++)
			{
				ClockInfo c = new ClockInfo();
				c.id = clock_ids[i];
				try
				{
					c.clock = clockContainer.getClock(c.id);
					clocks.add(c);
				}
				catch (RemoteException e)
				{
					log.error(e.getMessage(), e);
				}
				catch (NoSuchClockException e)
				{
					log.warning("clock.disapeared");
				}
			}
		}
	}

	/**
	 * Builds the main panel and the dialogs and adds the panel to the GUI
	 * service.
	 */
	public void initGUI()
		throws SignalledException
	{

		// The model reads this component's clocks list, which initClocks has already created.
		ctmodel = new ClockTableModel(this);
		clockTable = new JTable(ctmodel);

		mainPanel = new JPanel(new BorderLayout());

		JPanel buttonsPanelWrapper = new JPanel(new FlowLayout());
		JPanel buttonsPanel = new JPanel(new GridLayout());

		JButton createClockButton = new JButton(new AbstractAction(
			message("create.clock.button"))
		{

			// The dialog is modal, so show() blocks until OK or Cancel hides it, and the result
			// flag is read afterwards.
			public void actionPerformed(ActionEvent e)
			{
				createClockDialogResult = false;
				newClockIdField.requestFocus();
				centerDialog(createClockDialog);
				createClockDialog.show();
				if (createClockDialogResult == true)
				{
					String clock_to_add = newClockIdField.getText();
					long length = newClockLengthField.getTime();
					boolean add = true;
					boolean exists = false;
					// A duplicate id is looked for under the lock. If one is found, the user must
					// confirm before createClock is called with the same id.
					synchronized (clocks)
					{
						Iterator i = clocks.iterator();
						while (i.hasNext())
						{
							exists = exists
								|| ((ClockInfo) i.next()).id.equals(clock_to_add);
							if (exists == true)
							{
								break;
							}
						}
					}
					if (exists == true)
					{
						add = JOptionPane.showConfirmDialog(
							null,
							message("clock.already.exists"),
							message("confirmation"),
							JOptionPane.YES_NO_OPTION
						) == JOptionPane.YES_OPTION;
					}
					if (add == true)
					{
						clockManager.createClock(clock_to_add, length);
					}
				}
			}

		});
		buttonsPanel.add(createClockButton);

		JButton removeButton = new JButton(new AbstractAction(message(
			"remove.clock.button"))
		{

			public void actionPerformed(ActionEvent e)
			{
				if (JOptionPane.showConfirmDialog(
					null,
					message("remove.selected.clock"),
					message("confirmation"),
					JOptionPane.YES_NO_OPTION
				) == JOptionPane.YES_OPTION)
				{
					// Holding the lock keeps the list from being rebuilt while selected rows are
					// mapped to list entries. The table has no sorter, so row i is list index i.
					synchronized (clocks)
					{
						int[] to_remove = clockTable.getSelectedRows();
						for (int i = 0; i < to_remove.length; i++)
						{
							clockManager
								.removeClock(((ClockInfo) clocks.get(to_remove[i])).id);
						}
					}
				}
			}

		});
		buttonsPanel.add(removeButton);

		JButton startButton = new JButton(new AbstractAction(message(
			"start.clock.button"))
		{

			public void actionPerformed(ActionEvent e)
			{
				// Selected rows are read before locking here, unlike the other buttons. Only the
				// list lookups happen under the lock.
				int[] to_start = clockTable.getSelectedRows();
				synchronized (clocks)
				{
					for (int i = 0; i < to_start.length; i++)
					{
						clockManager
							.startClock(((ClockInfo) clocks.get(to_start[i])).id);
					}
				}
			}

		});
		buttonsPanel.add(startButton);

		JButton pauseButton = new JButton(new AbstractAction(message(
			"pause.clock.button"))
		{

			public void actionPerformed(ActionEvent e)
			{
				synchronized (clocks)
				{
					int[] to_pause = clockTable.getSelectedRows();
					for (int i = 0; i < to_pause.length; i++)
					{
						clockManager
							.pauseClock(((ClockInfo) clocks.get(to_pause[i])).id);
					}
				}
			}

		});
		buttonsPanel.add(pauseButton);

		JButton rewindButton = new JButton(new AbstractAction(message(
			"rewind.clock.button"))
		{

			public void actionPerformed(ActionEvent e)
			{
				// The lock is held across the modal dialog. A Refresher rebuild waits until the
				// dialog closes, so the selected indices still name the same entries when the
				// rewind is sent.
				synchronized (clocks)
				{
					int[] to_rewind = clockTable.getSelectedRows();
					if (to_rewind.length > 0)
					{
						rewindClockDialogResult = false;
						// Both fields are prefilled from the first selected clock only. The time
						// and length entered are then applied to every selected clock.
						rewindClockTimeField
							.setTime(((ClockInfo) clocks.get(to_rewind[0])).clock
								.getTime());
						rewindClockLengthField
							.setTime(((ClockInfo) clocks.get(to_rewind[0])).clock
								.getLength());
						centerDialog(rewindClockDialog);
						rewindClockDialog.show();
						if (rewindClockDialogResult == true)
						{
							long time = rewindClockTimeField.getTime();
							long length = rewindClockLengthField.getTime();
							for (int i = 0; i < to_rewind.length; i++)
							{
								clockManager
									.rewindClock(
										((ClockInfo) clocks.get(to_rewind[i])).id,
										time,
										length
									);
							}
						}
					}
				}
			}

		});
		buttonsPanel.add(rewindButton);

		// Resetting re-creates each selected clock under the same id with its current length,
		// through the same createClock call the Create button uses.
		JButton resetButton = new JButton(new AbstractAction(message("reset.clock.button"))
		{

			public void actionPerformed(ActionEvent e)
			{
				if (JOptionPane.showConfirmDialog(
					null,
					message("reset.selected.clocks"),
					message("confirmation"),
					JOptionPane.YES_NO_OPTION
				) == JOptionPane.YES_OPTION)
				{
					synchronized (clocks)
					{
						int[] to_reset = clockTable.getSelectedRows();
						for (int i = 0; i < to_reset.length; i++)
						{
							clockManager
								.createClock(
									((ClockInfo) clocks.get(to_reset[i])).id,
									((ClockInfo) clocks.get(to_reset[i])).clock
										.getLength()
								);
						}
					}
				}
			}

		});
		buttonsPanel.add(resetButton);

		buttonsPanelWrapper.add(buttonsPanel);

		mainPanel.add(buttonsPanelWrapper, BorderLayout.SOUTH);
		mainPanel.add(new JScrollPane(clockTable));

		createClockDialog = new JDialog(
			(Frame) null,
			message("create.clock.dialog.caption"),
			true
		);
		createClockDialog.getContentPane().setLayout(new BorderLayout());
		JButton okButton = new JButton(new AbstractAction(message("ok.button"))
		{

			// getTime is called only to check that the length parses. The id field is not checked
			// here.
			public void actionPerformed(ActionEvent e)
			{
				boolean ok = true;
				try
				{
					newClockLengthField.getTime();
				}
				catch (NumberFormatException e1)
				{
					ok = false;
				}
				if (ok)
				{
					createClockDialogResult = true;
					createClockDialog.hide();
				}
				else
				{
					JOptionPane.showMessageDialog(
						createClockDialog,
						message("invalid.clock.parameters"),
						message("error"),
						JOptionPane.ERROR_MESSAGE
					);
				}
			}

		});
		JButton cancelButton = new JButton(new AbstractAction(message("cancel.button"))
		{

			public void actionPerformed(ActionEvent e)
			{
				createClockDialog.hide();
			}

		});
		buttonsPanelWrapper = new JPanel(new FlowLayout());
		buttonsPanel = new JPanel(new GridLayout(1, 2));
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		buttonsPanelWrapper.add(buttonsPanel);
		createClockDialog.getContentPane().add(buttonsPanelWrapper, BorderLayout.SOUTH);
		// Enter in the dialog triggers OK.
		createClockDialog.getRootPane().setDefaultButton(okButton);
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 5, 0, 5);
		JPanel dialogPanel = new JPanel(gbl);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		JLabel l = new JLabel(message("create.clock.label"));
		gbl.setConstraints(l, gbc);
		dialogPanel.add(l);
		newClockIdField = new JTextField(15);
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(newClockIdField, gbc);
		dialogPanel.add(newClockIdField);
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		l = new JLabel(message("clock.length.label"));
		gbl.setConstraints(l, gbc);
		dialogPanel.add(l);
		newClockLengthField = new TimeField(this);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbl.setConstraints(newClockLengthField, gbc);
		dialogPanel.add(newClockLengthField);
		dialogPanel.setBorder(new EmptyBorder(10, 5, 10, 5));
		createClockDialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
		createClockDialog.pack();

		// The same constraints object is reused. Its insets are still the 0,5,0,5 set for the
		// create dialog.
		rewindClockDialog = new JDialog((Frame) null, message("rewind.clock.dialog.caption"), true);
		buttonsPanelWrapper = new JPanel(new FlowLayout());
		okButton = new JButton(new AbstractAction(message("ok.button"))
		{

			public void actionPerformed(ActionEvent e)
			{
				boolean ok = true;
				try
				{
					rewindClockTimeField.getTime();
					rewindClockLengthField.getTime();
				}
				catch (NumberFormatException e1)
				{
					ok = false;
				}
				if (ok)
				{
					rewindClockDialogResult = true;
					rewindClockDialog.hide();
				}
				else
				{
					JOptionPane.showMessageDialog(
						rewindClockDialog,
						message("invalid.rewind.clock.parameters"),
						message("error"),
						JOptionPane.ERROR_MESSAGE
					);
				}
			}

		});
		cancelButton = new JButton(new AbstractAction(message("cancel.button"))
		{

			public void actionPerformed(ActionEvent e)
			{
				rewindClockDialog.hide();
			}

		});
		buttonsPanel = new JPanel(new GridLayout(1, 2));
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		buttonsPanelWrapper.add(buttonsPanel);
		rewindClockDialog.getContentPane().add(buttonsPanelWrapper, BorderLayout.SOUTH);
		rewindClockDialog.getRootPane().setDefaultButton(okButton);
		gbl = new GridBagLayout();
		dialogPanel = new JPanel(gbl);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		l = new JLabel(message("clock.time.label"));
		gbl.setConstraints(l, gbc);
		dialogPanel.add(l);
		rewindClockTimeField = new TimeField(this);
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(rewindClockTimeField, gbc);
		dialogPanel.add(rewindClockTimeField);
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		l = new JLabel(message("clock.length.label"));
		gbl.setConstraints(l, gbc);
		dialogPanel.add(l);
		rewindClockLengthField = new TimeField(this);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbl.setConstraints(rewindClockLengthField, gbc);
		dialogPanel.add(rewindClockLengthField);
		dialogPanel.setBorder(new EmptyBorder(10, 5, 10, 5));
		rewindClockDialog.getContentPane().add(dialogPanel);
		rewindClockDialog.pack();

		// The main panel is anchored to the top of its container and fills vertically, so it
		// stretches in height but keeps its preferred width.
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.VERTICAL;

		mainContainer = new JPanel(new GridBagLayout());
		mainContainer.add(mainPanel, gbc);

		// Registering with the GUI service is the last step, so the panel is shown only once both
		// dialogs exist.
		gui.addComponent(message("clock.manager"), mainContainer);
	}

	/**
	 * Places the window's centre at the screen centre, using the window's current size, so it is
	 * called after pack. For example, on a 1920 by 1080 screen a 400 by 200 dialog goes to (760,
	 * 440).
	 */
	final void centerDialog(Window w)
	{
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		w.setLocation(
			screenSize.width / 2 - w.getWidth() / 2,
			screenSize.height / 2 - w.getHeight() / 2
		);
	}

}
