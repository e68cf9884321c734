package pcms2.client.about;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.client.ClientStatisticsService;
import pcms2.services.gui.GUIService;

/**
 * The component registers itself as the statistics listener, so change notifications from the
 * statistics service arrive in statisticsChanged.
 */
public class PCMS2ClientAbout extends BaseComponent implements ClientStatisticsService.StatisticsListener {
	private GUIService gui;

	private ClientStatisticsService clientStatistics;

	AboutPanel aboutPanel;

	/**
	 * Must be assigned before AboutPanel is built, because the panel's table reads
	 * owner.statistics in its constructor.
	 */
	StatisticsModel statistics;

    /**
     * Shown in the heading label through the aboutString message.
     */
    public static final String VERSION = "1.21";

    protected void activate() throws IOException, ConfigurationException {
		gui = (GUIService) lookupService(null, GUIService.class);
		clientStatistics = (ClientStatisticsService) lookupService(null, ClientStatisticsService.class);
		statistics = new StatisticsModel(this);
		aboutPanel = new AboutPanel(this);
		gui.addComponent(message("aboutCaption"), aboutPanel);
		clientStatistics.addListener(this);
		// Fills the panel once straight away instead of waiting for the first change notification.
		statisticsChanged();
	}

	/** Refreshes the connection status and the per-method table on the event thread. */
	public void statisticsChanged() {
		// Queued so that text field and table model updates run on the Swing event thread,
		// whichever thread delivered the notification.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String serverText = clientStatistics.getServer();

				if (clientStatistics.isConnected()) {
					aboutPanel.serverURL.setText(message("connectedStatus", serverText));
					// 0x8000 is the RGB value with red 0, green 128 and blue 0, a dark green for
					// the connected state.
					aboutPanel.serverURL.setForeground(new Color(0x8000));
				} else {
					aboutPanel.serverURL.setText(message("disconnectedStatus", serverText));
					aboutPanel.serverURL.setForeground(Color.RED);
				}

				aboutPanel.receivedBytes.setText(Long.toString(clientStatistics.getReceived()));
				aboutPanel.sentBytes.setText(Long.toString(clientStatistics.getSent()));

				String methods[] = clientStatistics.getMethods();
				// Sorting gives a stable row order and lets the old and new method lists be
				// compared position by position.
				Arrays.sort(methods);

				boolean methodsChanged = false;

				// For example, an old list [a, b] and a new list [a, b, c] differ in length, so
				// the table structure is rebuilt; with equal lengths, any position whose names
				// differ counts as a change.
				if (methods.length != statistics.methods.length) {
					methodsChanged = true;
				} else {
					for (int i = 0; i < methods.length; i++) {
						if (!statistics.methods[i].equals(methods[i]))
							methodsChanged = true;
					}
				}

				// The new counter arrays start full of nulls and are filled by the loop below
				// before the table is notified.
				if (methodsChanged) {
					statistics.methods = methods;
					statistics.received = new Long[methods.length];
					statistics.sent = new Long[methods.length];
					statistics.calls = new Integer[methods.length];
				}

				for (int i = 0; i < statistics.methods.length; i++) {
					String method = statistics.methods[i];
					statistics.received[i] = new Long(clientStatistics.getReceived(method));
					statistics.sent[i] = new Long(clientStatistics.getSent(method));
					statistics.calls[i] = new Integer(clientStatistics.getCallCount(method));
				}

				// A changed method set needs a structure change so the table rereads its row
				// count; otherwise only the values in existing rows are repainted.
				if (methodsChanged)
					statistics.fireTableStructureChanged();
				else
					statistics.fireTableRowsUpdated(0, methods.length - 1);
			}
		});
	}

	/**
	 * Holds parallel arrays indexed by row, which are replaced and filled only by
	 * statisticsChanged. The six read-only columns are method name, call count, bytes sent, bytes
	 * received and the per-call averages of sent and received bytes.
	 */
	private static final class StatisticsModel extends AbstractTableModel {
		private String methods[];

		private Long sent[], received[];

		private Integer calls[];

		private final PCMS2ClientAbout owner;

		public StatisticsModel(PCMS2ClientAbout owner) {
			this.owner = owner;
			// Empty arrays give an empty table and let the first refresh compare lengths without
			// null checks.
			methods = new String[0];
			sent = new Long[0];
			received = new Long[0];
			calls = new Integer[0];
		}

		public int getColumnCount() {
			return 6;
		}

		public int getRowCount() {
			return methods.length;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public Class getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return String.class;
			case 1:
				return Integer.class;
			case 2:
			case 3:
			case 4:
			case 5:
				return Long.class;
			}
			return null;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return methods[rowIndex];
			case 1:
				return calls[rowIndex];
			case 2:
				return sent[rowIndex];
			case 3:
				return received[rowIndex];
			case 4:
				// Integer division, with zero calls treated as one, so a row with no calls shows
				// its total. For example, 1000 bytes over 3 calls shows 333.
				return new Long(sent[rowIndex].longValue() / (calls[rowIndex].intValue() == 0 ? 1 : calls[rowIndex].intValue()));
			case 5:
				return new Long(received[rowIndex].longValue() / (calls[rowIndex].intValue() == 0 ? 1 : calls[rowIndex].intValue()));
			}
			return null;
		}

		/**
		 * Column headers come from the owning component's messages.
		 */
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return owner.message("columnMethod");
			case 1:
				return owner.message("calls");
			case 2:
				return owner.message("sent");
			case 3:
				return owner.message("received");
			case 4:
				return owner.message("avsent");
			case 5:
				return owner.message("avrecv");
			}
			return null;
		}
	}

	private static final class AboutPanel extends JPanel {
		JTextField serverURL, sentBytes, receivedBytes;

		JTable statisticsTable;

		private final PCMS2ClientAbout owner;

		public AboutPanel(PCMS2ClientAbout owner) {
			this.owner = owner;
			setLayout(new BorderLayout());

			JPanel infoPanel = new JPanel();
			GridBagLayout gbl = new GridBagLayout();
			infoPanel.setLayout(gbl);
			infoPanel.setBorder(new TitledBorder(owner.message("aboutZone")));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weighty = 0;
			gbc.gridheight = 1;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.insets = new Insets(10, 10, 0, 10);
			JLabel about = new JLabel(owner.message("aboutString", VERSION), JLabel.CENTER);
			about.setFont(new Font("sansserif", Font.BOLD, 16));
			infoPanel.add(about, gbc);
			gbc.insets = new Insets(5, 10, 15, 10);
			JLabel copyright = new JLabel(owner.message("copyrightString"), JLabel.CENTER);
			copyright.setFont(new Font("sansserif", Font.PLAIN, 12));
			infoPanel.add(copyright, gbc);
			add(infoPanel, BorderLayout.NORTH);

			JPanel statPanel = new JPanel();
			gbl = new GridBagLayout();
			statPanel.setLayout(gbl);
			statPanel.setBorder(new TitledBorder(owner.message("statisticsZone")));

			// Each statistics row is a right-aligned label, a read-only field and an empty label
			// with REMAINDER that ends the row and takes up spare width.
			gbc.insets = new Insets(10, 10, 0, 0);
			gbc.gridwidth = 1;
			gbc.weightx = 0;
			JLabel serverLabel = new JLabel(owner.message("serverString"), JLabel.RIGHT);
			statPanel.add(serverLabel, gbc);

			gbc.insets = new Insets(10, 15, 0, 0);
			gbc.weightx = 0.5;
			// The server field spans two grid columns and shares spare width evenly with its
			// filler label.
			gbc.gridwidth = 2;

			serverURL = new JTextField();
			serverURL.setEditable(false);
			serverURL.setForeground(Color.BLACK);
			serverURL.setBackground(Color.WHITE);
			statPanel.add(serverURL, gbc);

			gbc.insets = new Insets(10, 5, 0, 10);
			gbc.weightx = .5;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			statPanel.add(new JLabel(), gbc);

			gbc.insets = new Insets(5, 10, 0, 0);
			gbc.gridwidth = 1;
			gbc.weightx = 0;
			JLabel sentLabel = new JLabel(owner.message("sentString"), JLabel.RIGHT);
			statPanel.add(sentLabel, gbc);

			gbc.insets = new Insets(5, 15, 0, 0);
			gbc.gridwidth = 1;
			gbc.weightx = 0;

			// The byte counters keep a fixed 15-column width with zero weight, so their filler
			// label (weight 1) takes all the extra horizontal space.
			sentBytes = new JTextField(15);
			sentBytes.setEditable(false);
			sentBytes.setForeground(Color.BLACK);
			sentBytes.setBackground(Color.WHITE);
			statPanel.add(sentBytes, gbc);

			gbc.insets = new Insets(5, 5, 0, 10);
			gbc.weightx = 1;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			statPanel.add(new JLabel(), gbc);

			gbc.insets = new Insets(5, 10, 0, 0);
			gbc.gridwidth = 1;
			gbc.weightx = 0;
			JLabel receivedLabel = new JLabel(owner.message("receivedString"), JLabel.RIGHT);
			statPanel.add(receivedLabel, gbc);

			gbc.insets = new Insets(5, 15, 0, 0);
			gbc.weightx = 0;
			gbc.gridwidth = 1;

			receivedBytes = new JTextField(15);
			receivedBytes.setEditable(false);
			receivedBytes.setForeground(Color.BLACK);
			receivedBytes.setBackground(Color.WHITE);
			statPanel.add(receivedBytes, gbc);

			gbc.insets = new Insets(5, 5, 0, 10);
			gbc.weightx = 1;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			statPanel.add(new JLabel(), gbc);

			// The table comes last, with weighty 1 and fill BOTH, so it takes all remaining
			// vertical space in the statistics section.
			gbc.insets = new Insets(10, 10, 10, 10);
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.gridwidth = GridBagConstraints.REMAINDER;

			statisticsTable = new JTable(owner.statistics);
			JScrollPane scroller = new JScrollPane(statisticsTable);
			gbc.fill = GridBagConstraints.BOTH;
			statPanel.add(scroller, gbc);
			add(statPanel, BorderLayout.CENTER);
		}
	}
}
