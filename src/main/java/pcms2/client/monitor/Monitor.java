/*
 * Polls a standings service on a background thread and shows the result in a Swing panel as a
 * colored contest standings table. In "direct" mode it asks StandingsGeneratorService for a
 * configured contest. In "client" mode it asks the client services with the current login, and can
 * also highlight the caller's own row. Each poll hands a Standings object to MonitorPanel, which
 * builds status strings and lets MonitorTableModel turn the standings into a cell matrix. The new
 * matrix, column names and row count are swapped in on the event dispatch thread before the
 * columns are resized. The renderers take their colors and fonts from the shared properties map,
 * and they lock on that map while reading it.
 */
package pcms2.client.monitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.collections.Matrix;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.ClientInformationService;
import pcms2.services.client.ClientStandingsGeneratorService;
import pcms2.services.client.LoginData;
import pcms2.services.client.LoginDataService;
import pcms2.services.client.LoginPassword;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.ProblemRef;
import pcms2.services.gui.GUIService;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.RunDescription;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.scoring.Standings;
import pcms2.services.scoring.StandingsGeneratorService;
import pcms2.services.site.Clock;

// Monitor component
// Shows standings table in swing window.

public class Monitor extends BaseComponent {

    /**
     * Service handles filled in by activate(). gui is always looked up. Only the group that
     * belongs to the configured mode is set, so the other mode's fields stay null.
     */
    private GUIService gui;
    private StandingsGeneratorService standingsGenerator;
    private ClientInformationService clientInfo;
    private ClientStandingsGeneratorService clientStandingsGenerator;
    private LoginDataService loginDataProvider;

    /**
     * Configuration keys. The ones from MY_ROW_BACKGROUND to TIME_FONT name both the attributes of
     * a "properties" child element and the keys of the properties map.
     */
    private static final String SHOW_TIME_ATTRIBUTE = "show-time";
    private static final String PROPERTIES_ELEMENT = "properties";
    private static final String MONITOR_CAPTION = "caption";
    private static final String MY_ROW_BACKGROUND = "my-row-background";
    private static final String MY_ROW_OK_FOREGROUND = "my-row-ok-foreground";
    private static final String MY_ROW_FAIL_FOREGROUND = "my-row-fail-foreground";
    private static final String MY_ROW_DEFAULT_FOREGROUND = "my-row-default-foreground";
    private static final String OTHER_ROW_OK_FOREGROUND = "other-row-ok-foreground";
    private static final String OTHER_ROW_FAIL_FOREGROUND = "other-row-fail-foreground";
    private static final String OTHER_ROW_DEFAULT_FOREGROUND = "other-row-default-foreground";
    private static final String OTHER_ROW_BACKGROUND_1 = "other-row-background-1";
    private static final String OTHER_ROW_BACKGROUND_2 = "other-row-background-2";
    private static final String OTHER_ROW_BACKGROUND_3 = "other-row-background-3";
    private static final String OTHER_ROW_BACKGROUND_4 = "other-row-background-4";
    private static final String HEADER_BACKGROUND = "header-background";
    private static final String HEADER_FOREGROUND = "header-foreground";
    private static final String OTHER_DEFAULT_FONT = "other-default-font";
    private static final String OTHER_OK_FONT = "other-ok-font";
    private static final String OTHER_FAIL_FONT = "other-fail-font";
    private static final String MY_DEFAULT_FONT = "my-default-font";
    private static final String MY_OK_FONT = "my-ok-font";
    private static final String MY_FAIL_FONT = "my-fail-font";
    private static final String TABLE_HEADER_FONT = "table-header-font";
    private static final String INFO_FONT = "info-font";
    private static final String TIME_FONT = "time-font";
    /**
     * Compared by equals() with Standings.getScoringModelURL() to decide whether the table uses
     * the ICPC or the IOI layout and cell symbols.
     */
    private static URL ICPC_SCORING_MODEL_URL;
    private static URL IOI_SCORING_MODEL_URL;
    /**
     * Used by formatTime to split a millisecond count into minutes and seconds.
     */
    private final static int SEC_IN_MIN = 60, MILLIS_IN_SEC = 1000;


    static {
        try {
            ICPC_SCORING_MODEL_URL = new URL("http://neerc.ifmo.ru/develop/judging/scoring-models.html#icpc");
            IOI_SCORING_MODEL_URL = new URL("http://neerc.ifmo.ru/develop/judging/scoring-models.html#ioi");
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Contest id passed to the standings generator; it is only read in direct mode.
     */
    private String contest;
    /**
     * Created in activate() before the worker starts, so the worker thread never sees it as null.
     */
    private MonitorPanel monitorPanel;
    private String caption;
    /**
     * Handle of the polling thread, kept so that passivate() can interrupt it and wait for it.
     */
    private IThread worker;

    /**
     * Initial show-time setting from configuration. It picks the starting properties group and the
     * renderer for the problem cells.
     */
    private boolean showTime;

    /**
     * When true in client mode, the worker marks the row whose session alias ends the login's
     * session id.
     */
    private boolean tryToGuessMySession;

    private static final String REFRESH_PERIOD = "refresh-period";
    /**
     * Fallback sleep between polls, used as milliseconds by Thread.sleep. It applies whenever
     * serverRecommendedRefreshPeriod is 0.
     */
    private long refreshPeriod;
    /**
     * Set from the server's retryTime on each client-mode poll and never assigned in direct mode.
     * It keeps its default of 0 there, so direct mode always sleeps for refreshPeriod.
     */
    private long serverRecommendedRefreshPeriod;

    /**
     * Colors and fonts keyed by the constants above, shared between initProperties and all the
     * renderers. Every access synchronizes on the map itself, so a renderer never reads a set that
     * is only half replaced.
     */
    Map properties;

    private static final String MODE_ATTRIBUTE = "mode";
    private static final String DIRECT_MODE = "direct";
    private static final String CLIENT_MODE = "client";
    private static final String CONTEST_ATTRIBUTE = "contest";
    private static final String TRY_TO_GUESS_MY_SESSION_ATTRIBUTE = "try-to-guess-my-session";
    /**
     * Either DIRECT_MODE or CLIENT_MODE after a successful activate(). The worker branches on it
     * for each poll.
     */
    private String mode;

    /**
     * Order matters here. The properties must be loaded before MonitorPanel is built, because its
     * constructor and renderers read fonts from the map. The worker starts last, so it only ever
     * publishes into a panel that already exists and is registered with the GUI.
     */
    protected void activate() throws IOException, ConfigurationException {
        showTime = config.getBoolean(SHOW_TIME_ATTRIBUTE);
        refreshPeriod = config.getDuration(REFRESH_PERIOD);
        gui = (GUIService) lookupService(null, GUIService.class);

        // Any mode other than the two known ones is logged and rejected with a
        // ConfigurationException, before any panel or thread is created.
        mode = config.getString(MODE_ATTRIBUTE);
        if (DIRECT_MODE.equals(mode)) {
            contest = config.get(CONTEST_ATTRIBUTE);
            standingsGenerator = (StandingsGeneratorService) lookupService(null, StandingsGeneratorService.class);
        } else if (CLIENT_MODE.equals(mode)) {
            clientInfo = (ClientInformationService) lookupService(null, ClientInformationService.class);
            clientStandingsGenerator = (ClientStandingsGeneratorService) lookupService(null, ClientStandingsGeneratorService.class);
            loginDataProvider = (LoginDataService) lookupService(null, LoginDataService.class);
        } else {
            log.error(message("unknown.monitor.mode", mode));
            throw new ConfigurationException(message("unknown.monitor.mode", mode));
        }

        // The map starts empty. If no properties element matches showTime, it stays empty and the
        // renderers get null colors and fonts.
        properties = new HashMap();
        initProperties(showTime);

        monitorPanel = new MonitorPanel(this, showTime);
        monitorPanel.setShowTime(showTime);
        // Without a caption attribute the tab uses the plain "monitor.tab.name1" message. With
        // one, the caption is inserted into "monitor.tab.name2".
        caption = config.getString(MONITOR_CAPTION, null);
        if (caption == null)
            caption = message("monitor.tab.name1");
        else
            caption = message("monitor.tab.name2", caption);
        tryToGuessMySession = config.getBoolean(TRY_TO_GUESS_MY_SESSION_ATTRIBUTE, false);
        gui.addComponent(caption, monitorPanel);

        // Starts polling at once. The first standings show up after the first service call
        // returns, not after a refresh period.
        worker = startThread(new Worker(), "Worker");
    }

    /**
     * The null checks cover an activate() that threw before the GUI lookup or before the worker
     * started. joinForce follows interrupt so that the worker has stopped before the component is
     * considered passive.
     */
    protected void passivate() {
        if (gui != null)
            gui.removeComponent(monitorPanel);
        if (worker != null) {
            worker.interrupt();
            worker.joinForce();
        }
    }

    /**
     * Loads the color and font entries from the first "properties" child whose show-time attribute
     * equals the argument. Later matches are ignored because of the break. It is called from
     * activate() and again from the checkbox through MonitorPanel.setShowTime.
     */
    private void initProperties(boolean showTime) {
        Configuration[] pnodes = config.getChildrenByType(PROPERTIES_ELEMENT);
        Configuration pnode = null;
        try {
            for (int i = 0; i < pnodes.length; i++) {
                pnode = pnodes[i];
                if (pnode.getBoolean(SHOW_TIME_ATTRIBUTE) == showTime) {
                    // Held for the whole batch of puts, so a renderer running on the event thread
                    // sees either all the old values or all the new ones.
                    synchronized (properties) {
                        properties.put(MY_ROW_BACKGROUND, readColor(pnode.get(MY_ROW_BACKGROUND)));
                        properties.put(MY_ROW_OK_FOREGROUND, readColor(pnode.get(MY_ROW_OK_FOREGROUND)));
                        properties.put(MY_ROW_FAIL_FOREGROUND, readColor(pnode.get(MY_ROW_FAIL_FOREGROUND)));
                        properties.put(MY_ROW_DEFAULT_FOREGROUND, readColor(pnode.get(MY_ROW_DEFAULT_FOREGROUND)));
                        properties.put(OTHER_ROW_BACKGROUND_1, readColor(pnode.get(OTHER_ROW_BACKGROUND_1)));
                        properties.put(OTHER_ROW_BACKGROUND_2, readColor(pnode.get(OTHER_ROW_BACKGROUND_2)));
                        properties.put(OTHER_ROW_BACKGROUND_3, readColor(pnode.get(OTHER_ROW_BACKGROUND_3)));
                        properties.put(OTHER_ROW_BACKGROUND_4, readColor(pnode.get(OTHER_ROW_BACKGROUND_4)));
                        properties.put(OTHER_ROW_OK_FOREGROUND, readColor(pnode.get(OTHER_ROW_OK_FOREGROUND)));
                        properties.put(OTHER_ROW_FAIL_FOREGROUND, readColor(pnode.get(OTHER_ROW_FAIL_FOREGROUND)));
                        properties.put(OTHER_ROW_DEFAULT_FOREGROUND, readColor(pnode.get(OTHER_ROW_DEFAULT_FOREGROUND)));
                        properties.put(HEADER_BACKGROUND, readColor(pnode.get(HEADER_BACKGROUND)));
                        properties.put(HEADER_FOREGROUND, readColor(pnode.get(HEADER_FOREGROUND)));
                        properties.put(OTHER_DEFAULT_FONT, readFont(pnode.get(OTHER_DEFAULT_FONT)));
                        properties.put(OTHER_OK_FONT, readFont(pnode.get(OTHER_OK_FONT)));
                        properties.put(OTHER_FAIL_FONT, readFont(pnode.get(OTHER_FAIL_FONT)));
                        properties.put(MY_DEFAULT_FONT, readFont(pnode.get(MY_DEFAULT_FONT)));
                        properties.put(MY_OK_FONT, readFont(pnode.get(MY_OK_FONT)));
                        properties.put(MY_FAIL_FONT, readFont(pnode.get(MY_FAIL_FONT)));
                        properties.put(TABLE_HEADER_FONT, readFont(pnode.get(TABLE_HEADER_FONT)));
                        properties.put(INFO_FONT, readFont(pnode.get(INFO_FONT)));
                        properties.put(TIME_FONT, readFont(pnode.get(TIME_FONT)));
                    }
                    break;
                }
            }
        } catch (ConfigurationException e) {
            // A bad color value stops loading and asks the context to restart from configuration.
            // The map keeps whatever entries were put before the failure.
            log.error(message("cannot.init.properties", new Boolean(showTime), e.getMessage()));
            context.restartByConfiguration();
            return;
        }
    }

    /**
     * Accepts only "0x" followed by hex digits, read as a packed RGB integer. For example
     * "0xFF0000" gives Color(0xFF0000), which is red. Any other prefix raises a
     * ConfigurationException with the offending text.
     */
    private Color readColor(String s) throws ConfigurationException {
        if (s.startsWith("0x")) {
            return new Color(Integer.parseInt(s.substring(2), 16));
        } else
            throw new ConfigurationException(message("hex.number.expected", s));
    }

    /**
     * Expects "name,attrs,size", for example "Dialog,BI,12", which becomes a bold italic 12-point
     * Dialog font. The attrs token is searched for the letters B and I, so any token without them,
     * such as "-", gives a plain font.
     */
    private Font readFont(String s) {
        StringTokenizer st = new StringTokenizer(s, ",", false);
        String fname;
        String attr;
        int fstyle = 0;
        int fsize;
        fname = st.nextToken();
        attr = st.nextToken();
        // Both letters may appear in the token. The flags are OR-ed, so "BI" sets both BOLD and
        // ITALIC.
        if (attr.indexOf('B') != -1)
            fstyle |= Font.BOLD;
        if (attr.indexOf('I') != -1)
            fstyle |= Font.ITALIC;
        fsize = Integer.parseInt(st.nextToken());
        return new Font(fname, fstyle, fsize);
    }

    /**
     * Formats a millisecond count as minutes:seconds, with the seconds always two digits. The
     * minutes are not reduced modulo 60.
     */
    public String formatTime(long t) {
        // The tens and the units of the seconds are computed separately to get the padding. For
        // t=125000: 125000/60000=2 minutes, the remainder 5000 gives 5000/10000=0 and
        // 5000/1000%10=5, so the result is "2:05".
        return Long.toString(t / (SEC_IN_MIN * MILLIS_IN_SEC)) + ":" + Long.toString((t % (SEC_IN_MIN * MILLIS_IN_SEC)) / (10 * MILLIS_IN_SEC)) + Long.toString((t % (SEC_IN_MIN * MILLIS_IN_SEC)) / (MILLIS_IN_SEC) % 10);
    }

    /**
     * Value stored in every problem cell. line is the short verdict or score symbol, and time is
     * the formatted acceptance time, or "" when the problem is not accepted.
     */
    private static final class CellInfo {
        public String line;
        public String time;
    }

    /**
     * The tab's content: a header with the contest name, status and last accepted run, a show-time
     * checkbox, and the standings table. Standings arrive from the worker thread, and the visible
     * state is changed through SwingUtilities.invokeLater.
     */
    static class MonitorPanel extends JPanel {

        /**
         * Values stored in scoringModel. They select the column layout in the table model and the
         * accepted or rejected tests in the renderers.
         */
        public static final int ICPC_SCORING_MODEL = 0;
        public static final int IOI_SCORING_MODEL = 1;

        private final Monitor monitor;
        private JTable table;
        JTextField contestNameField;
        JTextField statusField;
        JTextField lastSuccessField;
        JCheckBox showTimeCheckBox;
        /**
         * Index of the highlighted own row, or -1 for none. The worker resets it to -1 before each
         * guess.
         */
        private int myRow;
        private boolean showTime;
        /**
         * Number of summary columns after the problem columns: 3 for ICPC (solved, time, rank) and
         * 2 for IOI (score, rank). Problem columns therefore run from index 2 to columnCount -
         * termColumns - 1.
         */
        private int termColumns;
        /**
         * Set by MonitorTableModel.setStandings from the standings' scoring model URL before the
         * rows are built.
         */
        private int scoringModel;

        private MonitorTableModel dataModel;
        Standings standings;
        String lastSuccessString;
        String statusString;
        /**
         * Per row, the number of solved-count groups between that row and the bottom of the table.
         * The renderers use its parity to switch between two background pairs. Replaced on the
         * event thread together with the model data.
         */
        int[] fromBottom;
        /**
         * Extra text for the status line. The worker writes it in client mode, and it stays null
         * in direct mode.
         */
        private String standingsComment;

        /**
         * Builds a three-row GridBag form of read-only fields next to the checkbox, above a
         * scrolled table. It reads INFO_FONT from monitor.properties, so the properties must
         * already be loaded.
         */
        private MonitorPanel(final Monitor monitor, boolean showTime) {
            this.monitor = monitor;
            this.showTime = showTime;
            standingsComment = null;
            myRow = -1;
            setLayout(new BorderLayout());

            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();

            JPanel panel = new JPanel(gbl);
            JPanel wrapper = new JPanel(new BorderLayout());
            JLabel label;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridheight = 1;
            gbc.insets = new Insets(2, 5, 2, 5);

            gbc.weightx = 0;
            gbc.gridwidth = 1;
            label = new JLabel(monitor.message("contest.label"));
            panel.add(label, gbc);
            gbc.weightx = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            contestNameField = new JTextField();
            contestNameField.setForeground(Color.black);
            contestNameField.setEditable(false);
            contestNameField.setFont((Font) monitor.properties.get(INFO_FONT));
            panel.add(contestNameField, gbc);

            gbc.weightx = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            label = new JLabel(monitor.message("status.label"));
            panel.add(label, gbc);
            gbc.weightx = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            statusField = new JTextField();
            statusField.setForeground(Color.black);
            statusField.setEditable(false);
            statusField.setFont((Font) monitor.properties.get(INFO_FONT));
            panel.add(statusField, gbc);

            gbc.weightx = 0;
            gbc.gridwidth = 1;
            label = new JLabel(monitor.message("last.success.label"));
            panel.add(label, gbc);
            gbc.weightx = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            lastSuccessField = new JTextField();
            lastSuccessField.setEditable(false);
            lastSuccessField.setFont((Font) monitor.properties.get(INFO_FONT));
            panel.add(lastSuccessField, gbc);

            wrapper.add(panel, BorderLayout.CENTER);
            // Three grid cells that hold the checkbox and two empty panels, so the checkbox lines
            // up with the first form row instead of stretching over all three.
            panel = new JPanel(new GridLayout(3, 1));
            // Runs on the event thread when the box is clicked. It reloads the properties group
            // for the new setting and swaps the problem-cell renderer.
            showTimeCheckBox = new JCheckBox(new AbstractAction(monitor.message("show.time.checkbox")) {
                public void actionPerformed(ActionEvent e) {
                    setShowTime(showTimeCheckBox.isSelected());
                }
            });
            showTimeCheckBox.setSelected(showTime);
            panel.add(showTimeCheckBox);
            panel.add(new JPanel());
            panel.add(new JPanel());
            wrapper.add(panel, BorderLayout.EAST);
            wrapper.setBorder(new EmptyBorder(5, 5, 5, 5));

            add(wrapper, BorderLayout.NORTH);

            // The model starts with zero rows and columns, so the table reads no matrix or column
            // names until the first standings are swapped in.
            dataModel = new MonitorTableModel(this);
            table = new JTable(dataModel);

            // String columns and problem columns without time share MainCellRenderer. It can take
            // either a String or a CellInfo, which matters because the problem cells hold CellInfo
            // even when the column class is reported as String.
            table.setDefaultRenderer(String.class, new MainCellRenderer(this));
            if (showTime)
                table.setDefaultRenderer(CellInfo.class, new MainCellRendererWithTime(this));
            else
                table.setDefaultRenderer(CellInfo.class, new MainCellRenderer(this));
            // Grid lines and spacing are turned off, so rows are told apart only by the
            // alternating backgrounds the renderers paint.
            table.setShowHorizontalLines(false);
            table.setShowVerticalLines(false);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            table.setIntercellSpacing(new Dimension(0, 0));
            JTableHeader header = table.getTableHeader();
            header.setReorderingAllowed(false);
            header.setResizingAllowed(false);
            // Reordering and resizing are disabled because resizeColumnsAndRows works out the
            // widths by column index.
            header.setDefaultRenderer(new HeaderCellRenderer(this));

            JScrollPane scroller = new JScrollPane(table);
            add(scroller, BorderLayout.CENTER);

            // Recomputes column limits and row height whenever the panel's size changes.
            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    resizeColumnsAndRows();
                }
            });
        }

        /**
         * Runs on the worker thread. The status strings are built here, and the matrix is built
         * inside dataModel.setStandings. Only the field updates are posted to the event thread.
         */
        public void setStandings(final Standings s) {
            standings = s;
            // Must run after standings is assigned, because the helper looks up the party and
            // problem in this.standings.
            initLastSuccessString(standings.getLastAcceptedRun());
            initStatusString();

            dataModel.setStandings(standings);
            // Posted after the model's own invokeLater in dataModel.setStandings. Because the
            // event queue is FIFO, the new matrix and column count are already in place when
            // resizeColumnsAndRows measures them.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    contestNameField.setText(standings.getContestName());
                    lastSuccessField.setText(lastSuccessString);
                    statusField.setText(statusString);
                    resizeColumnsAndRows();
                }
            });
        }

        /**
         * Called on the event thread from the checkbox. It reloads the properties group that
         * belongs to the new setting, then installs a matching renderer for CellInfo.
         */
        public void setShowTime(boolean showTime) {
            this.showTime = showTime;
            monitor.initProperties(showTime);
            if (showTime)
                table.setDefaultRenderer(CellInfo.class, new MainCellRendererWithTime(this));
            else
                table.setDefaultRenderer(CellInfo.class, new MainCellRenderer(this));
            // Needed because getColumnClass depends on showTime. Without a structure change the
            // problem columns would keep their old class and renderer.
            dataModel.fireTableStructureChanged();
            resizeColumnsAndRows();
        }

        /**
         * Builds the "last success" text by finding the row and problem that match the run's
         * aliases. When several match, the last one wins. When none matches, index 0 is used, and
         * a non-null run with empty standings or an empty problem list would index past the
         * arrays.
         */
        private void initLastSuccessString(RunDescription lastSuccessRunDesc) {
            if (lastSuccessRunDesc == null) {
                lastSuccessString = monitor.message("monitor.no.last.success");
            } else {
                SessionStandings[] ss = standings.getStandings();
                ProblemRef[] ps = standings.getProblems();
                int bests = 0;
                for (int i = 0; i < ss.length; i++) {
                    SessionStandings s = ss[i];
                    if (s.getSessionAlias().equals(lastSuccessRunDesc.getSessionAlias()))
                        bests = i;
                }
                int bestp = 0;
                for (int i = 0; i < ps.length; i++) {
                    ProblemRef p = ps[i];
                    if (p.getAlias().equals(lastSuccessRunDesc.getProblemAlias()))
                        bestp = i;
                }
                // Arguments in order: party name, problem alias, problem name, and the run time
                // formatted as minutes:seconds.
                lastSuccessString = monitor.message("monitor.last.success", ss[bests].getPartyName(), ps[bestp].getAlias(), ps[bestp].getName(), monitor.formatTime(lastSuccessRunDesc.getTime()));
            }
        }

        /**
         * Maps the clock status code 1 to 4 (before, running, paused, over) to a message. Any
         * other code shows as unknown. Elapsed time and contest length are formatted with
         * formatTime.
         */
        private void initStatusString() {
            Clock c = standings.getClock();
            String statusNameString;
            switch (c.getStatus()) {
                case 1:
                    statusNameString = monitor.message("monitor.status.before");
                    break;
                case 2:
                    statusNameString = monitor.message("monitor.status.running");
                    break;
                case 3:
                    statusNameString = monitor.message("monitor.status.paused");
                    break;
                case 4:
                    statusNameString = monitor.message("monitor.status.over");
                    break;
                default:
                    statusNameString = monitor.message("monitor.status.unknown");
            }
            // The commented message variant adds the server comment that the worker stored, which
            // is only set in client mode.
            if (standingsComment == null) {
                statusString = monitor.message("monitor.status", monitor.formatTime(c.getTime()), monitor.formatTime(c.getLength()), statusNameString);
            } else {
                statusString = monitor.message("monitor.status.commented", monitor.formatTime(c.getTime()), monitor.formatTime(c.getLength()), statusNameString, standingsComment);
            }
        }

        public int getMyRow() {
            return myRow;
        }

        public void setMyRow(int myRow) {
            this.myRow = myRow;
        }

        /**
         * Sizes the columns from the preferred sizes of the rendered cells. Every cell is rendered
         * once, so the cost grows with rows times columns, and the elapsed time is logged. Header
         * cells are not measured.
         */
        final void resizeColumnsAndRows() {
            long startTime = System.currentTimeMillis();
            int ccount = table.getColumnCount();
            int rcount = table.getRowCount();
            int[] w = new int[ccount];
            int h = 0;
            for (int i = 0; i < ccount; i++) {
                TableColumn c = table.getColumn(table.getColumnName(i));
                TableCellRenderer tcr = c.getCellRenderer();
                // A column-specific renderer takes priority. Otherwise the table's default for the
                // column class is used, which is the renderer that paints the cell.
                if (tcr == null)
                    tcr = table.getDefaultRenderer(table.getColumnClass(i));
                w[i] = 0;
                for (int j = 0; j < rcount; j++) {
                    // The row height is taken as the tallest cell in the whole table, so with the
                    // time renderer every row gets room for the time label.
                    Component comp = tcr.getTableCellRendererComponent(table, dataModel.getValueAt(j, i), false, false, j, i);
                    int cw = (int) comp.getPreferredSize().getWidth();
                    if (cw > w[i])
                        w[i] = cw;
                    int rh = (int) comp.getPreferredSize().getHeight();
                    if (rh > h)
                        h = rh;
                }
            }
            // All problem columns get the width of the widest one. For example, widths 18, 25 and
            // 22 become 25 each.
            int mw = 0;
            for (int i = 2; i < ccount - termColumns; i++)
                if (w[i] > mw)
                    mw = w[i];
            for (int i = 2; i < ccount - termColumns; i++)
                w[i] = mw;
            // Minimum width is the measured width + 1. Maximum width depends on the column role:
            // id gets +20, party has no limit, problem columns get double (at least 60), and the
            // summary columns get the factors below.
            for (int i = 0; i < ccount; i++) {
                TableColumn c = table.getColumn(table.getColumnName(i));
                c.setMinWidth(w[i] + 1);
                if (i == 0)
                    c.setMaxWidth(w[i] + 20);
                else if (i == 1)
                    ;
                else if (i < ccount - termColumns) {
                    int maxw = w[i] * 2;
                    if (maxw < 60)
                        maxw = 60;
                    c.setMaxWidth(maxw);
                } else if (i == ccount - termColumns) {
                    // The first summary column: solved in ICPC, score in IOI. In IOI this is also
                    // column ccount-2, and this branch wins over the 1.5x one.
                    int maxw = w[i] * 3;
                    if (maxw < 30)
                        maxw = 30;
                    c.setMaxWidth(maxw);
                } else if (i == ccount - 2) {
                    // The ICPC penalty time column, limited to 1.5 times its measured width with a
                    // floor of 30.
                    int maxw = (int) (w[i] * 1.5);
                    if (maxw < 30)
                        maxw = 30;
                    c.setMaxWidth(maxw);
                } else if (i == ccount - 1) {
                    // The rank column, always the last one.
                    int maxw = w[i] * 3;
                    if (maxw < 50)
                        maxw = 50;
                    c.setMaxWidth(maxw);
                }
            }
            // Keeps a usable row height, at least 10, when there are no rows or the measured cells
            // are tiny.
            if (h < 10)
                h = 10;
            if (h != table.getRowHeight()) {
                table.setRowHeight(h);
            }
            monitor.log.debug("Resizing columns and rows took " + Long.toString(System.currentTimeMillis() - startTime) + "ms");
        }

        /**
         * Renders plain text and problem cells. Only CellInfo cells get the accepted or rejected
         * coloring. Own-row cells use the MY_* properties, and other rows use the OTHER_*
         * properties with a four-color background scheme.
         */
        private static class MainCellRenderer extends DefaultTableCellRenderer {

            private final MonitorPanel panel;

            private MainCellRenderer(MonitorPanel panel) {
                this.panel = panel;
            }

            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column
            ) {
                String s = null;
                boolean paint = false;
                // paint marks problem cells. Id, party and summary strings always get the default
                // foreground and font of their row type.
                if (value instanceof CellInfo) {
                    s = ((CellInfo) value).line;
                    paint = true;
                } else {
                    s = (String) value;
                }

                // Locks out initProperties while this cell's colors and fonts are read.
                synchronized (panel.monitor.properties) {
                    if (row == panel.getMyRow()) {
                        if (paint && panel.isAccepted(s, panel.scoringModel)) {
                            super.setForeground((Color) panel.monitor.properties.get(MY_ROW_OK_FOREGROUND));
                            setFont((Font) panel.monitor.properties.get(MY_OK_FONT));
                        } else if (paint && panel.isRejected(s, panel.scoringModel)) {
                            super.setForeground((Color) panel.monitor.properties.get(MY_ROW_FAIL_FOREGROUND));
                            setFont((Font) panel.monitor.properties.get(MY_FAIL_FONT));
                        } else {
                            super.setForeground((Color) panel.monitor.properties.get(MY_ROW_DEFAULT_FOREGROUND));
                            setFont((Font) panel.monitor.properties.get(MY_DEFAULT_FONT));
                        }
                        super.setBackground((Color) panel.monitor.properties.get(MY_ROW_BACKGROUND));
                    } else {
                        if (paint && panel.isAccepted(s, panel.scoringModel)) {
                            super.setForeground((Color) panel.monitor.properties.get(OTHER_ROW_OK_FOREGROUND));
                            setFont((Font) panel.monitor.properties.get(OTHER_OK_FONT));
                        } else if (paint && panel.isRejected(s, panel.scoringModel)) {
                            super.setForeground((Color) panel.monitor.properties.get(OTHER_ROW_FAIL_FOREGROUND));
                            setFont((Font) panel.monitor.properties.get(OTHER_FAIL_FONT));
                        } else {
                            super.setForeground((Color) panel.monitor.properties.get(OTHER_ROW_DEFAULT_FOREGROUND));
                            setFont((Font) panel.monitor.properties.get(OTHER_DEFAULT_FONT));
                        }
                        // The outer parity alternates between background pairs 1/2 and 3/4 for
                        // each change in solved count. The inner parity stripes single rows. In
                        // IOI mode fromBottom stays all zero, so only backgrounds 1 and 2 appear.
                        if (panel.fromBottom[row] % 2 == 0) {
                            if (row % 2 == 0)
                                super.setBackground((Color) panel.monitor.properties.get(OTHER_ROW_BACKGROUND_1));
                            else
                                super.setBackground((Color) panel.monitor.properties.get(OTHER_ROW_BACKGROUND_2));
                        } else {
                            if (row % 2 == 0)
                                super.setBackground((Color) panel.monitor.properties.get(OTHER_ROW_BACKGROUND_3));
                            else
                                super.setBackground((Color) panel.monitor.properties.get(OTHER_ROW_BACKGROUND_4));
                        }
                    }
                }
                // Party names are left aligned. In ICPC the penalty time column (ccount-2) is
                // right aligned, and every other column is centered.
                if (column == 1)
                    setHorizontalAlignment(LEFT);
                else if (panel.scoringModel == ICPC_SCORING_MODEL && column == table.getColumnCount() - 2)
                    setHorizontalAlignment(RIGHT);
                else
                    setHorizontalAlignment(CENTER);
                setVerticalAlignment(CENTER);

                // The renderer instance is reused for every cell, which is why foreground, font,
                // background and alignment are set again on each call.
                setValue(s);

                // only opaque when the background differs from the table's
                Color back = getBackground();
                boolean colorMatch = (back != null) && back.equals(table.getBackground()) && table.isOpaque();
                setOpaque(!colorMatch);

                return this;
            }
        }

        /**
         * Two-line problem cell used when show-time is on. The verdict or score sits in the center
         * and the acceptance time sits below it. It only receives CellInfo values, because the
         * table installs it for the CellInfo column class.
         */
        private static class MainCellRendererWithTime extends JPanel implements TableCellRenderer {

            JLabel mainLabel;
            JLabel timeLabel;
            private final MonitorPanel panel;

            /**
             * TIME_FONT is read once here, so a font change only takes effect when setShowTime
             * builds a new instance.
             */
            public MainCellRendererWithTime(MonitorPanel panel) {
                this.panel = panel;
                mainLabel = new JLabel();
                timeLabel = new JLabel();
                timeLabel.setFont((Font) panel.monitor.properties.get(TIME_FONT));
                timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
                setLayout(new BorderLayout());
                add(mainLabel, BorderLayout.CENTER);
                add(timeLabel, BorderLayout.SOUTH);
            }

            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column
            ) {
                // A direct cast with no instanceof check, relying on this renderer being
                // registered only for the CellInfo class.
                CellInfo ci = (CellInfo) value;
                synchronized (panel.monitor.properties) {
                    if (row == panel.getMyRow()) {
                        // Accepted cells color both labels. Rejected and default cells only
                        // recolor the main label, because their time text is "" anyway.
                        if (panel.isAccepted(ci.line, panel.scoringModel)) {
                            mainLabel.setForeground((Color) panel.monitor.properties.get(MY_ROW_OK_FOREGROUND));
                            timeLabel.setForeground((Color) panel.monitor.properties.get(MY_ROW_OK_FOREGROUND));
                            mainLabel.setFont((Font) panel.monitor.properties.get(MY_OK_FONT));
                        } else if (panel.isRejected(ci.line, panel.scoringModel)) {
                            mainLabel.setForeground((Color) panel.monitor.properties.get(MY_ROW_FAIL_FOREGROUND));
                            mainLabel.setFont((Font) panel.monitor.properties.get(MY_FAIL_FONT));
                        } else {
                            mainLabel.setForeground((Color) panel.monitor.properties.get(MY_ROW_DEFAULT_FOREGROUND));
                            mainLabel.setFont((Font) panel.monitor.properties.get(MY_DEFAULT_FONT));
                        }
                        setBackground((Color) panel.monitor.properties.get(MY_ROW_BACKGROUND));
                    } else {
                        if (panel.isAccepted(ci.line, panel.scoringModel)) {
                            mainLabel.setForeground((Color) panel.monitor.properties.get(OTHER_ROW_OK_FOREGROUND));
                            timeLabel.setForeground((Color) panel.monitor.properties.get(OTHER_ROW_OK_FOREGROUND));
                            mainLabel.setFont((Font) panel.monitor.properties.get(OTHER_OK_FONT));
                        } else if (panel.isRejected(ci.line, panel.scoringModel)) {
                            mainLabel.setForeground((Color) panel.monitor.properties.get(OTHER_ROW_FAIL_FOREGROUND));
                            mainLabel.setFont((Font) panel.monitor.properties.get(OTHER_FAIL_FONT));
                        } else {
                            mainLabel.setForeground((Color) panel.monitor.properties.get(OTHER_ROW_DEFAULT_FOREGROUND));
                            mainLabel.setFont((Font) panel.monitor.properties.get(OTHER_DEFAULT_FONT));
                        }
                        if (panel.fromBottom[row] % 2 == 0) {
                            if (row % 2 == 0)
                                setBackground((Color) panel.monitor.properties.get(OTHER_ROW_BACKGROUND_1));
                            else
                                setBackground((Color) panel.monitor.properties.get(OTHER_ROW_BACKGROUND_2));
                        } else {
                            if (row % 2 == 0)
                                setBackground((Color) panel.monitor.properties.get(OTHER_ROW_BACKGROUND_3));
                            else
                                setBackground((Color) panel.monitor.properties.get(OTHER_ROW_BACKGROUND_4));
                        }
                    }
                }
                // Column ccount-2 is right aligned here whatever the scoring model, but that index
                // only reaches this renderer if it is a problem column.
                if (column == 1)
                    mainLabel.setHorizontalAlignment(SwingConstants.LEFT);
                else if (column == table.getColumnCount() - 2)
                    mainLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                else
                    mainLabel.setHorizontalAlignment(SwingConstants.CENTER);
                mainLabel.setVerticalAlignment(SwingConstants.CENTER);

                mainLabel.setText(ci.line);
                timeLabel.setText(ci.time);

                // only opaque when the background differs from the table's
                Color back = getBackground();
                boolean colorMatch = (back != null) && back.equals(table.getBackground()) && table.isOpaque();
                setOpaque(!colorMatch);

                return this;
            }
        }

        /**
         * Reads the first character of a problem cell's symbol. ICPC treats "+" and "+2" as
         * accepted. IOI treats any symbol except "." and a leading "0" as accepted, so "?" and
         * "70" count.
         */
        private boolean isAccepted(String s, int scoringModel) {
            switch (scoringModel) {
                case ICPC_SCORING_MODEL: return s.charAt(0) == '+';
                case IOI_SCORING_MODEL: return s.charAt(0) != '.' && s.charAt(0) != '0';
                default: return false;
            }
        }

        /**
         * ICPC rejects cells starting with "-", for example "-3", which means three failed
         * attempts. IOI rejects cells starting with "0". "." is neither accepted nor rejected and
         * gets the default style.
         */
        private boolean isRejected(String s, int scoringModel) {
            switch (scoringModel) {
                case ICPC_SCORING_MODEL: return s.charAt(0) == '-';
                case IOI_SCORING_MODEL: return s.charAt(0) == '0';
                default: return false;
            }
        }

        /**
         * Paints the column headers with the HEADER_* colors and TABLE_HEADER_FONT, using the same
         * alignment rules as MainCellRenderer.
         */
        private static class HeaderCellRenderer extends DefaultTableCellRenderer {

            private final MonitorPanel panel;

            private HeaderCellRenderer(MonitorPanel panel) {
                this.panel = panel;
            }

            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column
            ) {
                // The same lock as in the cell renderers, so the header never mixes old and new
                // property values.
                synchronized (panel.monitor.properties) {
                    super.setBackground((Color) panel.monitor.properties.get(HEADER_BACKGROUND));
                    super.setForeground((Color) panel.monitor.properties.get(HEADER_FOREGROUND));
                    setFont((Font) panel.monitor.properties.get(TABLE_HEADER_FONT));
                }

                if (column == 1)
                    setHorizontalAlignment(LEFT);
                else if (panel.scoringModel == ICPC_SCORING_MODEL && column == table.getColumnCount() - 2)
                    setHorizontalAlignment(RIGHT);
                else
                    setHorizontalAlignment(CENTER);
                setVerticalAlignment(CENTER);

                setBorder(noFocusBorder);
                setValue(value);

                // only opaque when the background differs from the table's
                Color back = getBackground();
                boolean colorMatch = (back != null) && back.equals(table.getBackground()) && table.isOpaque();
                setOpaque(!colorMatch);

                return this;
            }
        }

        /**
         * Holds a snapshot of the standings as a Matrix of cells. setStandings builds the next
         * snapshot on the caller's thread and then swaps all the fields on the event thread. The
         * JTable therefore reads only complete snapshots.
         */
        static class MonitorTableModel extends AbstractTableModel {

            /**
             * These four fields are written only inside the invokeLater runnable in setStandings,
             * so the event thread reads a consistent set.
             */
            int rowCount;
            int columnCount;
            Matrix matrix;
            String[] columnNames;

            /**
             * Category names passed to CalculationResult.getCategoryScore. "score" and "penalty"
             * are each used for both session and problem results.
             */
            public static final String SESSION_SOLVED_CATEGORY = "solved";
            public static final String SESSION_PENALTY_CATEGORY = "penalty";
            public static final String PROBLEM_ACCEPTED_CATEGORY = "accepted";
            public static final String PROBLEM_SCORE_CATEGORY = "score";
            public static final String SESSION_SCORE_CATEGORY = "score";
            public static final String PROBLEM_PENALTY_CATEGORY = "penalty";
            public static final String PROBLEM_ATTEMPTS_CATEGORY = "attempts";
            public static final String PROBLEM_TIME_CATEGORY = "time";

            final MonitorPanel panel;

            private MonitorTableModel(MonitorPanel panel) {
                this.panel = panel;
                rowCount = 0;
                columnCount = 0;
            }

            public String getColumnName(int column) {
                return columnNames[column];
            }

            /**
             * Problem columns report CellInfo only while show-time is on, which routes them to
             * MainCellRendererWithTime. All other columns, and the problem columns when show-time
             * is off, report String.
             */
            public Class getColumnClass(int columnIndex) {
                if (panel.showTime && columnIndex >= 2 && columnIndex < columnCount - panel.termColumns)
                    return CellInfo.class;
                else
                    return String.class;
            }

            public int getRowCount() {
                return rowCount;
            }

            public int getColumnCount() {
                return columnCount;
            }

            /**
             * Returns a String for id, party and summary columns, and a CellInfo for problem
             * columns.
             */
            public Object getValueAt(int rowIndex, int columnIndex) {
                return matrix.get(rowIndex, columnIndex);
            }

            /**
             * Converts the standings into a matrix with this layout: column 0 session alias,
             * column 1 party name, then one column per problem, then the summary columns. For ICPC
             * with 5 problems there are 2+5+3=10 columns, with solved at 7, time at 8 and rank at
             * 9.
             */
            public void setStandings(final Standings standings) {
                long startTime = System.currentTimeMillis();
                panel.monitor.log.debug(panel.monitor.message("starting.to.apply.standings"));

                //create matrix
                final ProblemRef[] problems = standings.getProblems();
                // The URL that matches fixes scoringModel and termColumns before newColumnCount is
                // computed. A URL that matches neither leaves both at their previous values.
                if (standings.getScoringModelURL().equals(ICPC_SCORING_MODEL_URL)) {
                    panel.scoringModel = ICPC_SCORING_MODEL;
                    panel.termColumns = 3;
                } else if (standings.getScoringModelURL().equals(IOI_SCORING_MODEL_URL)) {
                    panel.scoringModel = IOI_SCORING_MODEL;
                    panel.termColumns = 2;
                }
                // The count and names are compared with the current ones below to choose how big a
                // table event to fire.
                final int newColumnCount = 2 + problems.length + panel.termColumns;
                final String[] newColumnNames = new String[2 + problems.length + panel.termColumns];
                newColumnNames[0] = panel.monitor.message("table.column.name.id");
                newColumnNames[1] = panel.monitor.message("table.column.name.party");
                for (int i = 0; i < problems.length; i++)
                    newColumnNames[i + 2] = problems[i].getAlias();
                // Summary headers fill the last termColumns slots: solved, time and rank for ICPC,
                // or score and rank for IOI.
                switch (panel.scoringModel) {
                    case ICPC_SCORING_MODEL:
                        newColumnNames[newColumnCount - 3] = panel.monitor.message("table.column.name.solved");
                        newColumnNames[newColumnCount - 2] = panel.monitor.message("table.column.name.time");
                        newColumnNames[newColumnCount - 1] = panel.monitor.message("table.column.name.rank");
                        break;
                    case IOI_SCORING_MODEL:
                        newColumnNames[newColumnCount - 2] = panel.monitor.message("table.column.name.score");
                        newColumnNames[newColumnCount - 1] = panel.monitor.message("table.column.name.rank");
                        break;
                }
                // The structure counts as changed when the column count differs or any column name
                // differs, for example when a problem is added or the scoring model switches.
                boolean tableStructureChanged;
                if (newColumnCount != columnCount)
                    tableStructureChanged = true;
                else {
                    tableStructureChanged = false;
                    for (int i = 0; i < columnCount; i++)
                        if (!newColumnNames[i].equals(columnNames[i]))
                            tableStructureChanged = true;
                }
                // Copied into a final local so the anonymous Runnable below can read it.
                final boolean tableStructureChanged2 = tableStructureChanged;
                SessionStandings[] ss = standings.getStandings();
                final int newRowCount = ss.length;
                // Compared with the old rowCount, which is only safe to read here because it is
                // changed on the event thread and this runs before the swap is posted.
                final boolean rowCountChanged = rowCount != newRowCount;
                final Matrix newMatrix = new Matrix();

                // First filled with a group index counted from the top, where a new group starts
                // each time the solved count changes. It is reversed further down.
                final int[] newFromBottom = new int[newRowCount];
                int rank = 0;
                int solved = -1;
                int score = -1;
                int penalty = -1;
                boolean accepted = false;
                // Rank, solved, score and penalty carry over from the previous row, so equal
                // adjacent rows share a rank. ICPC rows (5,300), (5,300), (4,200) get ranks 1, 1,
                // 3.
                for (int i = 0; i < newRowCount; i++) {
                    newMatrix.put(i, 0, ss[i].getSessionAlias());
                    newMatrix.put(i, 1, ss[i].getPartyName());
                    for (int j = 0; j < problems.length; j++) {
                        // Looked up by the problem alias, the same key used for the column header.
                        CalculationResult cr = ss[i].getCalculationResultProblem(problems[j].getAlias());
                        String s = "";
                        switch (panel.scoringModel) {
                            case ICPC_SCORING_MODEL:
                                // ICPC symbols: accepted with 3 attempts gives "+2" (the failed
                                // tries before the success), accepted on the first try gives "+",
                                // 2 failed attempts without acceptance gives "-2", and no attempts
                                // gives ".".
                                accepted = cr.getCategoryScore(PROBLEM_ACCEPTED_CATEGORY) == 1;
                                int attempts = cr.getCategoryScore(PROBLEM_ATTEMPTS_CATEGORY);
                                s =
                                        accepted ?
                                                "+" + (attempts > 1 ? Integer.toString(attempts - 1) : "") :
                                                attempts > 0 ? ("-" + Integer.toString(attempts)) : ".";
                                break;
                            case IOI_SCORING_MODEL:
                                // IOI symbols: an accepted problem shows its score, for example
                                // "70", a negative score shows "?", and a problem that is not
                                // accepted shows ".".
                                accepted = cr.getCategoryScore(PROBLEM_ACCEPTED_CATEGORY) == 1;
                                int problemScore = cr.getCategoryScore(PROBLEM_SCORE_CATEGORY);
                                s = accepted ? (problemScore < 0 ? "?" : Integer.toString(problemScore)) : ".";
                                break;
                        }
                        CellInfo ci = new CellInfo();
                        ci.line = s;
                        // accepted is set in both scoring branches above, so the acceptance time
                        // is filled in only for the current problem when it is accepted.
                        ci.time = accepted ? panel.monitor.formatTime(cr.getCategoryScore(PROBLEM_TIME_CATEGORY)) : "";
                        newMatrix.put(i, j + 2, ci);
                    }
                    // The summary columns are filled after the problem cells of the row. The rank
                    // goes into the last column for both models.
                    switch (panel.scoringModel) {
                        case ICPC_SCORING_MODEL:
                            int old_solved = solved;
                            solved = ss[i].getCalculationResult().getCategoryScore(SESSION_SOLVED_CATEGORY);
                            int old_penalty = penalty;
                            penalty = ss[i].getCalculationResult().getCategoryScore(SESSION_PENALTY_CATEGORY);
                            newMatrix.put(i, newColumnCount - 3, Integer.toString(solved));
                            newMatrix.put(i, newColumnCount - 2, Integer.toString(penalty));
                            // The ICPC rank changes only when the solved count or the penalty
                            // differs from the row above. The first row always gets rank 1,
                            // because solved starts at -1.
                            if (solved != old_solved || penalty != old_penalty)
                                rank = i + 1;
                            // A group ends when the solved count changes. In IOI mode these
                            // entries are never assigned and stay 0.
                            if (solved != old_solved) {
                                if (i == 0)
                                    newFromBottom[i] = 0;
                                else
                                    newFromBottom[i] = newFromBottom[i - 1] + 1;
                            } else
                                newFromBottom[i] = newFromBottom[i - 1];
                            break;
                        case IOI_SCORING_MODEL:
                            int old_score = score;
                            // Negative session scores are shown and compared as 0.
                            score = ss[i].getCalculationResult().getCategoryScore(SESSION_SCORE_CATEGORY);
                            if (score < 0)
                                score = 0;
                            newMatrix.put(i, newColumnCount - 2, Integer.toString(score));
                            if (score != old_score)
                                rank = i + 1;
                            break;
                    }
                    newMatrix.put(i, newColumnCount - 1, Integer.toString(rank));
                }
                // Reverses the group index so the bottom group becomes 0. Solved counts 5, 5, 4,
                // 3, 3 give groups 0, 0, 1, 2, 2, and the result is 2, 2, 1, 0, 0.
                for (int i = 0; i < newRowCount; i++)
                    newFromBottom[i] = newFromBottom[newRowCount - 1] - newFromBottom[i];
                // All model fields, and panel.fromBottom, change together on the event thread,
                // followed by one notification. The table never sees a matrix that disagrees with
                // the row or column count.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        matrix = newMatrix;
                        columnNames = newColumnNames;
                        rowCount = newRowCount;
                        columnCount = newColumnCount;
                        panel.fromBottom = newFromBottom;
                        // A structure change makes the table rebuild its columns and renderers. A
                        // row-count change refreshes all data. Otherwise only the existing rows
                        // are repainted.
                        if (tableStructureChanged2)
                            fireTableStructureChanged();
                        else if (rowCountChanged)
                            fireTableDataChanged();
                        else
                            fireTableRowsUpdated(0, rowCount - 1);
                    }
                });
                panel.monitor.log.debug(panel.monitor.message("finished.to.apply.standings"));
                panel.monitor.log.debug("Resizing columns and rows took " + Long.toString(System.currentTimeMillis() - startTime) + "ms");

            }
        }
    }

    /**
     * Polling loop. Each pass fetches standings, publishes them to the panel, logs the checked
     * service exceptions, and then sleeps. It exits when the thread is interrupted.
     */
    private class Worker implements Runnable {

        /**
         * The most recently fetched standings; it is only read inside run().
         */
        private Standings s;

        public void run() {
            // Thread.interrupted() clears the flag. The catch at the bottom sets it again, so an
            // interrupt during sleep ends the loop on the next check.
            while (!Thread.interrupted()) {
                try {
                    log.debug("Retrieving standings");
                    if (DIRECT_MODE.equals(mode))
                        s = standingsGenerator.getStandings(contest);
                    else {
                        LoginPassword loginPassword = clientInfo.getLoginPassword();
                        // Client mode fetches the standings with the current login and also
                        // receives a comment and a recommended retry time.
                        ClientStandingsGeneratorService.StandingsEx stex = clientStandingsGenerator.getStandings(loginPassword);
                        s = stex.standings;
                        // Written from the worker thread and read later in initStatusString, which
                        // setStandings calls on this same thread.
                        monitorPanel.standingsComment = stex.comment;
                        serverRecommendedRefreshPeriod = stex.retryTime;
                        LoginData loginData = loginDataProvider.getLoginData(loginPassword);
                        String sessionId = loginData.getSessionId();
                        // Cleared on each poll, so a row highlighted in an earlier poll does not
                        // stay marked when no alias matches now.
                        monitorPanel.setMyRow(-1);
                        if (sessionId != null && tryToGuessMySession) {
                            SessionStandings[] sss = s.getStandings();
                            for (int i = 0; i < sss.length; i++) {
                                String alias = sss[i].getSessionAlias();
                                // Every matching row overwrites the previous one, so the last
                                // session whose alias ends the session id is the one highlighted.
                                if (sessionId.endsWith(alias)) {
                                    monitorPanel.setMyRow(i);
                                }
                            }
                        }
                    }
                    log.debug("Publishing standings");
                    // The same call serves both modes. In direct mode myRow is never set by this
                    // loop and stays at its initial -1.
                    monitorPanel.setStandings(s);
                } catch (RemoteException e) {
                    log.warning(message("standings.generation.failed", e));
                } catch (NoSuchEtcObjectException e) {
                    log.warning(message("standings.generation.failed", e));
                } catch (AuthorizationFailedException e) {
                    log.warning(message("standings.generation.failed", e));
                }
                log.debug("Done");
                try {
                    // A server-recommended period of 0, the value it always has in direct mode,
                    // falls back to the configured refresh period.
                    Thread.sleep(serverRecommendedRefreshPeriod == 0 ? refreshPeriod : serverRecommendedRefreshPeriod);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again so that the while condition sees it and the
                    // worker exits.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
