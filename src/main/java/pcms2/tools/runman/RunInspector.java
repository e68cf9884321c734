/*
 * Builds a Swing tab that lists judged runs as table rows, keeps those rows current from
 * job-manager notifications, and lets an operator edit one run or apply a named scenario to
 * selected runs. Activation reads configuration into a job request, column providers and flag
 * columns, then builds the GUI and registers as a job listener. Each added or changed snapshot is
 * moved to the event thread, wrapped in a RunX, and either appended or put in place of its old row
 * through the job-id index. The details dialog writes edits back through a job image, while
 * scenario requests go through a queue to a background thread.
 */
package pcms2.tools.runman;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import pcms2.framework.BaseComponent;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.Duration;
import pcms2.framework.util.collections.Queue;
import pcms2.local.run.LocalRunParameters;
import pcms2.local.run.RunImpl;
import pcms2.local.run.RunRelatedJobPropertiesAndAttributes;
import pcms2.services.Outcome;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.Party;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.gui.GUIService;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobManagementService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;
import pcms2.services.run.Run;
import pcms2.services.run.RunScenarioService;
import pcms2.services.tools.RegistryService;

/**
 * Component that owns the runs tab. It holds the configured property names, the service handles
 * found at activation, the row list with its job-id index, and the column and flag layouts that
 * the nested table model reads. Nested classes reach these fields directly, so the fields must be
 * set before the GUI is built.
 */
public class RunInspector extends BaseComponent implements JobManagementService.Listener {
    /**
     * Time constants used only by Util.formatTime to turn milliseconds into minutes and seconds.
     */
    private static final int SEC_IN_MIN = 60;
    private static final int MILLIS_IN_SEC = 1000;

    /**
     * Job flag name checked by RunX.getComment; while this flag is set on a job, its comment cell
     * shows the fail-comment property instead of the outcome comment.
     */
    private static final String FAIL_FLAG = "fail";

    /**
     * Configuration element whose children are read by createRequest: flag-filter children become
     * flag requests and filter children become run-parameter filters, while a child of any other
     * type is passed over.
     */
    private static final String INSPECT_JOB_FILTERS_ELEMENT = "inspect-jobs-filters";
    private static final String FLAG_FILTER_ELEMENT = "flag-filter";

    /**
     * Attributes of a flag-filter element; the value attribute is compared with the set and clear
     * strings, and any other value selects the third request mode.
     */
    private static final String FLAG_NAME_ATTRIBUTE = "name";
    private static final String FLAG_VALUE_ATTRIBUTE = "value";
    private static final String FLAG_SET_VALUE = "set";
    private static final String FLAG_CLEAR_VALUE = "clear";

    private static final String FILTER_ELEMENT = "filter";

    /**
     * Optional attributes of a filter element; each may end in an asterisk to match by prefix, as
     * RunParametersFilterParameters does.
     */
    private static final String SESSION_ID_ATTRIBUTE = "session-id";
    private static final String PROBLEM_ID_ATTRIBUTE = "problem-id";
    private static final String LANGUAGE_ID_ATTRIBUTE = "language-id";

    /**
     * Each flag child of show-flags adds one icon column after the configured columns, headed by
     * column-name and drawn with the icon chosen by flag-color.
     */
    private static final String SHOW_FLAGS_ELEMENT = "show-flags";
    private static final String FLAG_ELEMENT = "flag";

    private static final String FLAG_COLOR_ATTRIBUTE = "flag-color";
    private static final String COLUMN_NAME_ATTRIBUTE = "column-name";

    /**
     * Each column child pairs a header name with a content descriptor that getProvider turns into
     * a RunInfoProvider.
     */
    private static final String COLUMNS_ELEMENT = "columns";
    private static final String COLUMN_ELEMENT = "column";

    private static final String COLUMN_CONTENT_ATTRIBUTE = "content";

    /**
     * Each scenario child becomes one button; name is the scenario passed to RunScenarioService
     * and button-name is the button label.
     */
    private static final String SCENARIOS_ELEMENT = "scenarios";
    private static final String SCENARIO_ELEMENT = "scenario";

    private static final String SCENARIO_NAME_ATTRIBUTE = "name";
    private static final String BUTTON_NAME_ATTRIBUTE = "button-name";

    /**
     * Words of a column descriptor of the form start.item or start.item.modifier; start and item
     * pick the provider, and the short or last-suffix modifier switches to a variant.
     */
    private static final String RUN_COLUMN_DESC = "run";

    private static final String RUN_TIME_COLUMN_DESC = "time";
    private static final String RUN_ATTEMPT_COLUMNS_DESC = "attempt";
    private static final String RUN_COMMENT_COLUMN_DESC = "comment";
    private static final String LANGUAGE_ID_COLUMN_DESC = "language-id";
    private static final String OUTCOME_COLUMN_DESC = "outcome";
        private static final String SHORT_FORM_OUTCOME_COLUMN_DESC = "short";
    private static final String SCORE_COLUMN_DESC = "score";
    private static final String TEST_NO_COLUMN_DESC = "test-no";

    private static final String JOB_COLUMN_DESC = "job";

    private static final String ID_COLUMN_DESC = "id";
        private static final String LAST_SUFFIX_COLUMN_DESC = "last-suffix";

    private static final String PARTY_COLUMN_DESC = "party";

    private static final String NAME_COLUMN_DESC = "name";

    private static final String SESSION_COLUMN_DESC = "session";

    private static final String PROBLEM_COLUMN_DESC = "problem";

    private static final String ALIAS_COLUMN_DESC = "alias";

    /**
     * Attributes under this element name the job properties and judging attributes to read;
     * activate loads all nine before anything else uses them.
     */
    private static final String RUN_RELATED_JOB_PROPERTIES_AND_ATTRIBUTES_ELEMENT =
            "run-related-job-properties-and-attributes";
    private static final String OUTCOME_PROPERTY_ATTRIBUTE = "outcome-property";
    private static final String JOB_ATTRIBUTES_PROPERTY_ATTRIBUTE = "job-attributes-property";
    private static final String RUN_PARAMETERS_ATTRIBUTE = "run-parameters-property";
    private static final String TEST_NO_ATTRIBUTE_ATTRIBUTE = "test-no-attribute";
    private static final String SCORE_ATTRIBUTE_ATTRIBUTE = "score-attribute";
    private static final String FAIL_COMMENT_PROPERTY_ATTRIBUTE = "fail-comment-property";
    private static final String RESULTS_PROPERTY_ATTRIBUTE = "results-property";
    private static final String LANGUAGE_ID_PROPERTY_ATTRIBUTE = "language-id-property";
    private static final String PROBLEM_ID_PROPERTY_ATTRIBUTE = "problem-id-property";

    /**
     * Registry key under which saveColumnSizes stores a map from column header name to Integer
     * width, read back once in activate.
     */
    private static final String COLUMN_SIZES_REGISTRY_KEY = "runman.column.sizes";

    /**
     * Job property and attribute names loaded from configuration; createRequest asks for five of
     * these properties, RunX reads them from snapshots, and tryApplyChanges writes them into job
     * images.
     */
    private String outcomeProperty;
    private String jobAttributesProperty;
    private String runParametersProperty;
    private String testNoAttribute;
    private String scoreAttribute;
    private String failCommentProperty;
    private String resultsProperty;
    private String languageIdProperty;
    private String problemIdProperty;
    /**
     * Built once in activate from five of the names above and handed to every RunX, whose base
     * class uses it to read the run fields.
     */
    private RunRelatedJobPropertiesAndAttributes rrjpaa;

    private GUIService gui;
    private EtcService etc;
    private RegistryService registry;

    private JobManagementService jobManager;
    private JobControlService jobControl;

    private RunScenarioService runScenarioManager;

    /**
     * Panel added as the tab; it is also the parent for the scenario confirmation dialog.
     */
    JPanel inspectorPanel;
    /**
     * Single modal dialog reused for every run opened by double-click.
     */
    RunDetailsDialog runDetailsDialog;

    JTable runsTable;
    private RunsTableModel runsModel;
    private JScrollPane scrollPane;
    private JCheckBox keepBottom;

    /**
     * Maps job id to Integer row index in runs; rows are only appended or overwritten, so an index
     * stays valid once stored.
     */
    private Map jobIndex;
    /**
     * Row list of RunX values in arrival order, read by the table model and by the scenario
     * buttons while holding the list's own lock.
     */
    ArrayList runs;
    /**
     * Row currently shown in the details dialog, or -1 when none; processSnapshot uses it to
     * refresh the open dialog when that job changes.
     */
    int inspectingIndex;

    /**
     * Flag columns from show-flags and value columns from columns; the table shows all value
     * columns first, then one column per shown flag.
     */
    private ShowFlagInfo[] showFlags;
    private ColumnInfo[] columns;
        /**
         * Widths loaded from the registry at activation; null when nothing was stored, in which
         * case applyColumnSizes does nothing.
         */
        private Map columnSizes;

        /**
         * Maps each scenario button's Action to its scenario name, so the shared action code can
         * find its own scenario.
         */
        Map scenarios;
    /**
     * Hand-off of ScenarioRequest objects from the event thread to the scenario thread, which
     * blocks on pop until one arrives.
     */
    final Queue toProcess = new Queue();
        private IThread scenarioApplier;

    /**
     * Looks up the six services, reads the run-related property names, then builds the job
     * request, columns and GUI before registering for job events and starting the scenario thread.
     * A lookup or configuration failure propagates and leaves the later steps undone.
     */
    protected void activate() throws ConfigurationException, RemoteException {
                etc = (EtcService) lookupService(null, EtcService.class);

                registry = (RegistryService) lookupService(null, RegistryService.class);

        gui = (GUIService) lookupService(null, GUIService.class);

        jobManager = (JobManagementService) lookupService(null, JobManagementService.class);

                                jobControl = (JobControlService) lookupService(null, JobControlService.class);

                                runScenarioManager = (RunScenarioService) lookupService(null, RunScenarioService.class);

        jobIndex = new HashMap();
        runs = new ArrayList();

        // All nine names are read before any use, since createRequest, RunX and tryApplyChanges
        // all depend on them.
        Configuration rrjpacfg = config.typify(RUN_RELATED_JOB_PROPERTIES_AND_ATTRIBUTES_ELEMENT);
        outcomeProperty = rrjpacfg.getString(OUTCOME_PROPERTY_ATTRIBUTE);
        jobAttributesProperty = rrjpacfg.getString(JOB_ATTRIBUTES_PROPERTY_ATTRIBUTE);
        runParametersProperty = rrjpacfg.getString(RUN_PARAMETERS_ATTRIBUTE);
        testNoAttribute = rrjpacfg.getString(TEST_NO_ATTRIBUTE_ATTRIBUTE);
        scoreAttribute = rrjpacfg.getString(SCORE_ATTRIBUTE_ATTRIBUTE);
        failCommentProperty = rrjpacfg.getString(FAIL_COMMENT_PROPERTY_ATTRIBUTE);
        resultsProperty = rrjpacfg.getString(RESULTS_PROPERTY_ATTRIBUTE);
        languageIdProperty = rrjpacfg.getString(LANGUAGE_ID_PROPERTY_ATTRIBUTE);
        problemIdProperty = rrjpacfg.getString(PROBLEM_ID_PROPERTY_ATTRIBUTE);
        rrjpaa = new RunRelatedJobPropertiesAndAttributes(runParametersProperty,
                outcomeProperty, jobAttributesProperty, testNoAttribute, scoreAttribute);

        // Order matters: createRequest fills showFlags and initColumns fills columns, and
        // RunsTableModel reads both arrays when initGUI constructs it.
        JobRequest request = createRequest();
        initColumns();
                // Must be loaded before initGUI, which ends by applying these widths to the new
                // table.
                columnSizes = (Map) registry.getKey(COLUMN_SIZES_REGISTRY_KEY);
        inspectorPanel = initGUI();
        runDetailsDialog = new RunDetailsDialog(this);
        gui.addComponent(message("inspector.tab.name"), inspectorPanel);
        // Registered only after the panel, model and dialog exist, because every notification ends
        // in processSnapshot, which touches all of them.
        jobManager.addJobListener(this, request);
        // Background thread that drains toProcess, so scenario service calls run off the event
        // thread.
        scenarioApplier = startThread(
                new ScenarioApplier(),
                "Scenario Applier"
        );
    }

    /**
     * Interrupts the scenario thread, which ends its blocking pop, and waits for it before
     * removing the tab; the null checks cover an activation that failed part way.
     */
    protected void passivate() {
                if (scenarioApplier != null) {
                        scenarioApplier.interrupt();
                        scenarioApplier.joinForce();
                }
        if (gui != null) {
            gui.removeComponent(inspectorPanel);
        }
    }

    /**
     * Listener callback; the snapshot is processed later on the Swing event thread, since
     * processSnapshot changes the row list and fires table events.
     */
    public void jobAdded(
            final JobSnapshot snapshot
    ) throws RemoteException {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                processSnapshot(snapshot);
            }
        });
    }

    /**
     * Same event-thread hand-off as jobAdded; processSnapshot itself decides between overwriting a
     * known row and appending a new one.
     */
    public void jobChanged(
            final JobSnapshot snapshot
    ) throws RemoteException {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                processSnapshot(snapshot);
            }
        });
    }

    public void jobRemoved(
            JobSnapshot snapshot
    ) throws RemoteException {
    }

    /**
     * Turns configuration into the job request: flag filters become flag requests, filter elements
     * become local run-parameter filters, every shown flag is requested too, and five job
     * properties are asked for. As a side effect it fills showFlags, which the table model needs
     * later, so it must run before initGUI.
     */
    private JobRequest createRequest() throws ConfigurationException {
        Configuration allfilters = config.typify(INSPECT_JOB_FILTERS_ELEMENT);
        Configuration[] filters = allfilters.getChildren();
        Set flagRequests = new HashSet();
        Set flagNames = new HashSet();
        Set paramFilters = new HashSet();
        JobRequest.FlagRequest fr;
        for (int i = 0; i < filters.length; i++) {
            Configuration filter = filters[i];
            if (filter.getType().equals(FLAG_FILTER_ELEMENT)) {
                String name = filter.getString(FLAG_NAME_ATTRIBUTE);
                // flag request modes: 1 = set, 2 = clear, 3 = any
                fr = new JobRequest.FlagRequest(name, filter.getString(FLAG_VALUE_ATTRIBUTE).equals(FLAG_SET_VALUE) ?
                        1 :
                        filter.getString(FLAG_VALUE_ATTRIBUTE).equals(FLAG_CLEAR_VALUE) ?
                                2 :
                                3
                );
                // flagNames remembers which names a filter already covers, so the show-flags loop
                // below does not add a second request for them.
                flagRequests.add(fr);
                flagNames.add(name);
            } else if (filter.getType().equals(FILTER_ELEMENT)) {
                // Each filter element becomes one run-parameter filter; InspectorJobRequest
                // requires a job to pass all of them.
                paramFilters.add(new RunParametersFilterParameters(filter));
            }
        }
        // Flag columns are built in configuration order, which fixes their position after the
        // value columns.
        Configuration reqFlags = config.typify(SHOW_FLAGS_ELEMENT);
        Configuration[] fcfgs = reqFlags.getChildrenByType(FLAG_ELEMENT);
        showFlags = new ShowFlagInfo[fcfgs.length];
        for (int i = 0; i < fcfgs.length; i++) {
            Configuration fcfg = fcfgs[i];
            String name = fcfg.getString(FLAG_NAME_ATTRIBUTE);
            String columnName = fcfg.getString(COLUMN_NAME_ATTRIBUTE);
            String flagColor = fcfg.getString(FLAG_COLOR_ATTRIBUTE);
            showFlags[i] = new ShowFlagInfo(name, columnName, flagColor);
            // A shown flag that no filter names is added in mode 3, so each flag name is requested
            // once; filtering on fail and also showing fail adds nothing new.
            if (!flagNames.contains(name)) {
                flagNames.add(name);
                flagRequests.add(new JobRequest.FlagRequest(name, 3));
            }
        }
        // Properties fetched with each snapshot: run parameters, judging attributes, outcome,
        // per-test results and fail comment, which RunX and the details dialog read.
        String[] jobProperties = new String[5];
        jobProperties[0] = runParametersProperty;
        jobProperties[1] = jobAttributesProperty;
        jobProperties[2] = outcomeProperty;
        jobProperties[3] = resultsProperty;
        jobProperties[4] = failCommentProperty;
        JobRequest.FlagRequest[] flags = (JobRequest.FlagRequest[])flagRequests.toArray(
                new JobRequest.FlagRequest[flagRequests.size()]
        );
        RunParametersFilterParameters[] localFilters = (RunParametersFilterParameters[])paramFilters.toArray(
                new RunParametersFilterParameters[paramFilters.size()]
        );
        // The run-parameters property name goes with the request so accept can pull
        // LocalRunParameters out of each snapshot.
        return new InspectorJobRequest(
                flags,
                jobProperties,
                localFilters,
                runParametersProperty
        );
    }

    /**
     * Builds the table and its listeners, one button per configured scenario and the
     * keep-at-bottom check box, and returns a panel with the table in the center and the controls
     * along the bottom.
     */
    private JPanel initGUI() throws ConfigurationException {
        runsModel = new RunsTableModel(this);
        runsTable = new JTable(runsModel);
        runsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
                // Only margin changes matter here: resizing a column fires columnMarginChanged,
                // and every such event writes all widths to the registry again.
                runsTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                        public void columnAdded(TableColumnModelEvent e) {
                        }

                        public void columnRemoved(TableColumnModelEvent e) {
                        }

                        public void columnMoved(TableColumnModelEvent e) {
                        }

                        public void columnMarginChanged(ChangeEvent e) {
                                saveColumnSizes();
                        }

                        public void columnSelectionChanged(ListSelectionEvent e) {
                        }
        });
        // Double-click opens the clicked row's run in the modal details dialog; show returns only
        // after that dialog is hidden.
        runsTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int r = runsTable.rowAtPoint(e.getPoint());
                    RunX run = null;
                    if (r < runs.size()) {
                        run = (RunX)runs.get(r);
                    }
                    if (run != null) {
                        // inspectingIndex marks the open row for as long as the modal dialog is
                        // up, so a change to that job refreshes the dialog, and it returns to -1
                        // once the dialog closes.
                        inspectingIndex = r;
                        runDetailsDialog.show(run);
                        inspectingIndex = -1;
                    }
                }
            }
        });
        // After any model change, insert or update, the view scrolls to the last row while the
        // check box is ticked.
        runsModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (keepBottom.isSelected()) {
                    moveToBottom();
                }
            }
        });
        JPanel panel1 = new JPanel(new FlowLayout());
        JPanel panel2 = new JPanel(new GridLayout());
        // Scenario buttons sit in a grid panel in configuration order; each click asks for
        // confirmation and then queues the selected jobs.
        Configuration scscfg = config.typify(SCENARIOS_ELEMENT);
        Configuration[] scfgs = scscfg.getChildrenByType(SCENARIO_ELEMENT);
        scenarios = new HashMap();
        for (int i = 0; i < scfgs.length; i++) {
            Configuration scfg = scfgs[i];
            final String name = scfg.getString(SCENARIO_NAME_ATTRIBUTE);
            String buttonName = scfg.getString(BUTTON_NAME_ATTRIBUTE);
            // One anonymous action per scenario; its label is the button name, while the scenario
            // name is found through the scenarios map once the button exists.
            JButton button = new JButton(new AbstractAction(buttonName) {
                public void actionPerformed(ActionEvent ev) {
                    // this is the action itself, the key stored in scenarios below, so each button
                    // resolves its own scenario name.
                    String scenarioName = (String)scenarios.get(this);
                    if (JOptionPane.showConfirmDialog(
                            inspectorPanel,
                            message("are.you.sure.to.run.scenario", scenarioName),
                            message("confirmation"),
                            JOptionPane.YES_NO_OPTION
                    ) == JOptionPane.YES_OPTION) {
                                                // Selected row indices are turned into job ids while
                                                // holding the runs lock, so the queued request
                                                // carries ids rather than rows; with no selection an
                                                // empty id array is queued.
                                                synchronized (runs) {
                                                        int[] selectedRows = runsTable.getSelectedRows();
                                                        String[] jobIds = new String[selectedRows.length];
                                                        for (int i = 0; i < selectedRows.length; i++) {
                                                                RunX run = (RunX)runs.get(selectedRows[i]);
                                    jobIds[i] = run.getJob().getId();
                                                        }
                                                        // Pushing only queues the work; ScenarioApplier
                                                        // makes the service call on its own thread.
                                                        toProcess.push(new ScenarioRequest(scenarioName, jobIds));
                                                }
                    }
                }
            });
            // Keyed by the button's action, the same object that runs actionPerformed and looks
            // itself up above.
            scenarios.put(button.getAction(), name);
            panel2.add(button);
        }
        JPanel panel3 = new JPanel();
        // Ticked by default so new rows scroll into view; ticking it again jumps straight to the
        // bottom.
        keepBottom = new JCheckBox(message("keep.at.bottom"), true);
        keepBottom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (keepBottom.isSelected()) {
                    moveToBottom();
                }
            }
        });
        panel3.add(keepBottom);
        panel1.add(panel2);
        panel1.add(panel3);
        JPanel result = new JPanel(new BorderLayout());
        result.add(panel1, BorderLayout.SOUTH);
        // Vertical bar always shown and no horizontal bar, because the table fills the width with
        // its last column taking up the slack.
        scrollPane = new JScrollPane(runsTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        result.add(scrollPane);
        // Starts the view at the bottom, then restores stored column widths now that the table has
        // its columns.
        moveToBottom();
                applyColumnSizes();
        return result;
    }

    /**
     * Builds one ColumnInfo per column element in configuration order; an unknown content
     * descriptor stops activation with a ConfigurationException.
     */
    private void initColumns() throws ConfigurationException {
        Configuration columnsCfg = config.typify(COLUMNS_ELEMENT);
        Configuration[] ccfgs = columnsCfg.getChildrenByType(COLUMN_ELEMENT);
        columns = new ColumnInfo[ccfgs.length];
        for (int i = 0; i < ccfgs.length; i++) {
            Configuration ccfg = ccfgs[i];
            columns[i] = new ColumnInfo(
                    ccfg.getString(COLUMN_NAME_ATTRIBUTE),
                    getProvider(ccfg.getString(COLUMN_CONTENT_ATTRIBUTE))
            );
        }
    }

    /**
     * Splits a descriptor at its first two dots into start, item and the rest, then picks a
     * provider. For run.outcome.short the parts are run, outcome and short, giving
     * OutcomeProvider(true); for job.id the rest is empty, giving JobIdProvider(false). An unknown
     * start or item throws, with the whole descriptor in the message.
     */
    private RunInfoProvider getProvider(String desc) throws ConfigurationException {
        String content = desc;
        String start = null;
        String item = null;
        // With no dot the whole string is start and item is empty, so a bare descriptor such as
        // run ends in the unknown-descriptor exception.
        if (desc.indexOf('.') == -1) {
            start = desc;
            item = "";
            desc = "";
        } else {
            start = desc.substring(0, desc.indexOf('.'));
            desc = desc.substring(desc.indexOf('.') + 1);
            if (desc.indexOf('.') == -1) {
                item = desc;
                desc = "";
            } else {
                // With four or more parts only the third onward is kept, so a.b.c.d leaves c.d,
                // which never equals a modifier word and so selects the plain variant.
                item = desc.substring(0, desc.indexOf('.'));
                desc = desc.substring(desc.indexOf('.') + 1);
            }
        }
        if (start.equals(RUN_COLUMN_DESC)) {
            if (item.equals(RUN_TIME_COLUMN_DESC)) {
                return new TimeProvider();
            } else if (item.equals(RUN_ATTEMPT_COLUMNS_DESC)) {
                return new AttemptProvider();
            } else if (item.equals(RUN_COMMENT_COLUMN_DESC)) {
                return new CommentProvider();
            } else if (item.equals(LANGUAGE_ID_COLUMN_DESC)) {
                return new LanguageIdProvider();
            } else if (item.equals(OUTCOME_COLUMN_DESC)) {
                // Any third part other than short, including none, gives the full outcome name.
                if (desc.equals(SHORT_FORM_OUTCOME_COLUMN_DESC)) {
                    return new OutcomeProvider(true);
                } else {
                    return new OutcomeProvider(false);
                }
            } else if (item.equals(SCORE_COLUMN_DESC)) {
                return new ScoreProvider();
            } else if (item.equals(TEST_NO_COLUMN_DESC)) {
                return new TestNoProvider();
            } else {
                throw new ConfigurationException(message("unknown.column.desc", content));
            }
        } else if (start.equals(JOB_COLUMN_DESC)) {
            if (item.equals(ID_COLUMN_DESC)) {
                // Only the exact last-suffix modifier trims the id to the text after its last dot;
                // any other third part gives the whole id.
                if (desc.equals(LAST_SUFFIX_COLUMN_DESC)) {
                    return new JobIdProvider(true);
                } else {
                    return new JobIdProvider(false);
                }
            } else {
                throw new ConfigurationException(message("unknown.column.desc", content));
            }
        } else if (start.equals(PARTY_COLUMN_DESC)) {
          if (item.equals(ID_COLUMN_DESC)) {
                if (desc.equals(LAST_SUFFIX_COLUMN_DESC)) {
                  return new PartyIdProvider(true);
                } else {
                  return new PartyIdProvider(false);
                }
            } else if (item.equals(NAME_COLUMN_DESC)) {
                return new PartyNameProvider();
            } else {
                throw new ConfigurationException(message("unknown.column.desc", content));
            }
        } else if (start.equals(SESSION_COLUMN_DESC)) {
            if (item.equals(ID_COLUMN_DESC)) {
                if (desc.equals(LAST_SUFFIX_COLUMN_DESC)) {
                    return new SessionIdProvider(true);
                } else {
                    return new SessionIdProvider(false);
                }
            } else {
                throw new ConfigurationException(message("unknown.column.desc", content));
            }
        } else if (start.equals(PROBLEM_COLUMN_DESC)) {
            if (item.equals(ID_COLUMN_DESC)) {
                if (desc.equals(LAST_SUFFIX_COLUMN_DESC)) {
                    return new ProblemIdProvider(true);
                } else {
                    return new ProblemIdProvider(false);
                }
            } else if (item.equals(ALIAS_COLUMN_DESC)) {
                return new ProblemAliasProvider();
            } else if (item.equals(NAME_COLUMN_DESC)) {
                return new ProblemNameProvider();
            } else {
                throw new ConfigurationException(message("unknown.column.desc", content));
            }
        } else {
            throw new ConfigurationException(message("unknown.column.desc", content));
        }
    }

    /**
     * Asks for the rectangle of the row one past the last, which lies just below the final row, so
     * scrolling to it shows the end of the table.
     */
    private void moveToBottom() {
        runsTable.scrollRectToVisible(runsTable.getCellRect(runsTable.getRowCount(), 0, false));
    }

        /**
         * Records each column's current width under its header name and stores the whole map in
         * the registry, replacing what was there.
         */
        private void saveColumnSizes() {
                Map sizes = new HashMap();
                for (int i = 0; i < runsTable.getColumnCount(); i++) {
                        String name = runsTable.getColumnName(i);
                        TableColumn tc = runsTable.getColumn(name);
                        sizes.put(name, new Integer(tc.getWidth()));
                }
                registry.setKey(COLUMN_SIZES_REGISTRY_KEY, sizes);
        }

        /**
         * Sets both preferred and current width for each column whose header has a stored entry;
         * headers missing from the map keep their default width.
         */
        private void applyColumnSizes() {
                if (columnSizes != null) {
                        for (int i = 0; i < runsTable.getColumnCount(); i++) {
                                String name = runsTable.getColumnName(i);
                                if (columnSizes.containsKey(name)) {
                                        int width = ((Integer)columnSizes.get(name)).intValue();
                                        TableColumn tc = runsTable.getColumn(name);
                                        tc.setPreferredWidth(width);
                                        tc.setWidth(width);
                                }
                        }
                }
        }

    /**
     * Wraps the snapshot in a new RunX, which looks up session, party and challenge, then either
     * overwrites the row of a known job id or appends a row. The first snapshot of a job takes row
     * runs.size(), and a later change to that job overwrites the same row and fires an update for
     * that row alone.
     */
    private void processSnapshot(
            JobSnapshot snapshot
    ) {
        RunX rx = new RunX(snapshot, rrjpaa);
        if (jobIndex.containsKey(snapshot.getId())) {
            int index = ((Integer)jobIndex.get(snapshot.getId())).intValue();
            runs.set(index, rx);
            runsModel.fireTableRowsUpdated(index, index);
            // The open dialog is refreshed only when it shows this very row, and setRun then
            // discards any edits not yet applied.
            if (runDetailsDialog.isVisible() && index == inspectingIndex) {
                runDetailsDialog.setRun(rx);
            }
        } else {
            // New job: the index is the current size, stored before the add, so the index and the
            // list agree once the add is done.
            int index = runs.size();
            jobIndex.put(snapshot.getId(), new Integer(index));
            runs.add(rx);
            runsModel.fireTableRowsInserted(index, index);
            // Only appended rows scroll here; the model listener also scrolls on every change
            // while the box is ticked.
            if (keepBottom.isSelected()) {
                moveToBottom();
            }
        }
    }

    /**
     * Modal dialog for one run: the upper panel holds run parameters, some editable, the lower
     * panel holds outcome, test number, score, comment and per-test results, and the buttons
     * apply, reload or close. Edits stay in the fields until tryApplyChanges writes them into the
     * job.
     */
    static class RunDetailsDialog extends JDialog {

        /**
         * Fields made with setEditable(false) are for display only; in the upper panel session id,
         * problem id, language id, time, attempt and priority stay editable and feed
         * tryApplyChanges.
         */
        private final JTextField jobIdField;

        private final JTextField runIdField;

        private final JTextField sessionIdField;

        private final JTextField partyNameField;

        private final JTextField problemIdField;

        private final JTextField problemAliasField;

        private final JTextField problemNameField;

        private final JTextField languageIdField;

        private final JTextField timeField;

        private final JTextField timeAltField;

        private final JTextField attemptField;

                private final JTextField priorityField;

        private final JTextField sourceSiteField;

        /**
         * Outcome names offered in the combo, in display order; tryApplyChanges turns the selected
         * name back into an Outcome with Outcome.parse.
         */
        private final String[] outcomeList;

        private final JComboBox outcomesCombo;

        private final JComboBox testNoCombo;

        private final JTextField scoreField;

        private final JTextArea commentArea;

        private final PerTestResultsModel resultsModel;

        private final JScrollPane scrollPane;

        private final JTable perTestResults;

                /**
                 * Second modal dialog that lists the changes about to be applied; its confirmed
                 * field tells tryApplyChanges whether to go on.
                 */
                final ApplyChangesConfirmDialog applyChangesConfirmDialog;

                /**
                 * Run the fields were last loaded from; tryApplyChanges compares the fields
                 * against it and the undo button reloads it.
                 */
                RunX currentRun;

        final RunInspector inspector;

        /**
         * Lays out each field row as a label with width 1 and no weight, followed by a field that
         * ends the row with GridBagConstraints.REMAINDER and takes the spare width.
         */
        public RunDetailsDialog(RunInspector inspector) {
            super(inspector.gui.getFrame(null));
            this.inspector = inspector;
            setModal(true);
            getContentPane().setLayout(new GridBagLayout());
            setTitle(inspector.message("run.details.dialog.caption"));
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 2, 2, 2);
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            gbc.fill = GridBagConstraints.BOTH;
            JLabel label = new JLabel(inspector.message("details.dialog.job.id.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            jobIdField = new JTextField();
            jobIdField.setEditable(false);
            panel.add(jobIdField, gbc);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.run.id.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            runIdField = new JTextField();
            runIdField.setEditable(false);
            panel.add(runIdField, gbc);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.session.id.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            sessionIdField = new JTextField();
            panel.add(sessionIdField, gbc);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.source.site.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            sourceSiteField = new JTextField();
            sourceSiteField.setEditable(false);
            panel.add(sourceSiteField, gbc);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.party.name.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            partyNameField = new JTextField();
            partyNameField.setEditable(false);
            panel.add(partyNameField, gbc);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.problem.id.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            problemIdField = new JTextField();
            panel.add(problemIdField, gbc);

            // The problem row holds two read-only fields, alias then name, and only the name ends
            // the row.
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.problem.label"));
            panel.add(label, gbc);
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            problemAliasField = new JTextField();
            problemAliasField.setEditable(false);
            panel.add(problemAliasField, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            problemNameField = new JTextField();
            problemNameField.setEditable(false);
            panel.add(problemNameField, gbc);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.language.id.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            languageIdField = new JTextField();
            panel.add(languageIdField, gbc);

            // The time row shows an editable duration field and beside it a read-only
            // minutes:seconds form of the same value.
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.time.label"));
            panel.add(label, gbc);
            gbc.gridwidth = 1;
            gbc.weightx = 0.3;
            timeField = new JTextField(10);
            panel.add(timeField, gbc);
            timeAltField = new JTextField(8);
            timeAltField.setEditable(false);
            panel.add(timeAltField, gbc);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.attempt.label"));
            panel.add(label, gbc);
            gbc.gridwidth = 1;
            gbc.weightx = 0.2;
            attemptField = new JTextField(3);
            panel.add(attemptField, gbc);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.priority.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0.2;
            priorityField = new JTextField(3);
            panel.add(priorityField, gbc);

            panel.setBorder(new TitledBorder(inspector.message("details.dialog.runparameters.border")));

            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            getContentPane().add(panel, gbc);

            panel = new JPanel(new GridBagLayout());

            outcomeList = new String[]{
                pcms2.services.Outcome.ACCEPTED.getName(),
                pcms2.services.Outcome.UNDEFINED.getName(),
                pcms2.services.Outcome.WRONG_ANSWER.getName(),
                pcms2.services.Outcome.PRESENTATION_ERROR.getName(),
                pcms2.services.Outcome.RUNTIME_ERROR.getName(),
                pcms2.services.Outcome.CRASH.getName(),
                pcms2.services.Outcome.TIME_LIMIT_EXCEEDED.getName(),
                pcms2.services.Outcome.MEMORY_LIMIT_EXCEEDED.getName(),
                pcms2.services.Outcome.OUTPUT_LIMIT_EXCEEDED.getName(),
                pcms2.services.Outcome.IDLENESS_LIMIT_EXCEEDED.getName(),
                pcms2.services.Outcome.SECURITY_VIOLATION.getName(),
                pcms2.services.Outcome.FAIL.getName(),
                    pcms2.services.Outcome.UNKNOWN.getName(),
            };
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.outcome.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            outcomesCombo = new JComboBox(outcomeList);
            panel.add(outcomesCombo, gbc);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.test.no.label"));
            panel.add(label, gbc);
            gbc.gridwidth = 1;
            gbc.weightx = 0.5;
            testNoCombo = new JComboBox();
            panel.add(testNoCombo);

            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            label = new JLabel(inspector.message("details.dialog.score.label"));
            panel.add(label, gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0.5;
            scoreField = new JTextField();
            panel.add(scoreField, gbc);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            label = new JLabel(inspector.message("details.dialog.comment.label"));
            panel.add(label, gbc);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            commentArea = new JTextArea();
            commentArea.setLineWrap(true);
            commentArea.setBorder(new LineBorder(Color.black));
            panel.add(commentArea, gbc);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            label = new JLabel(inspector.message("details.dialog.test.results.label"));
            panel.add(label, gbc);
            
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
                        resultsModel = new PerTestResultsModel(this);
            perTestResults = new JTable(resultsModel);
                        perTestResults.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                        scrollPane = new JScrollPane(
                                perTestResults,
                                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                        );
                        // Fixes the visible height of the per-test table at eleven rows; the width
                        // given is the pane's width at construction, before any layout.
                        scrollPane.setPreferredSize(new Dimension(
                                scrollPane.getWidth(),
                                perTestResults.getRowHeight()*11
                        ));
            panel.add(scrollPane, gbc);

            panel.setBorder(new TitledBorder(inspector.message("details.dialog.judging.result.border")));

            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            getContentPane().add(panel, gbc);

            panel = new JPanel(new GridLayout(1, 3, 10, 0));

                        // Apply validates the fields, shows the summary of changes and only then
                        // writes to the job.
                        JButton button = new JButton(new AbstractAction(inspector.message("details.dialog.apply.button")) {
                            public void actionPerformed(ActionEvent e) {
                                tryApplyChanges();
                            }
                        });
                        panel.add(button);

                        // Undo reloads every field from currentRun, dropping edits that were not
                        // applied.
                        button = new JButton(new AbstractAction(inspector.message("details.dialog.undo.button")) {
                            public void actionPerformed(ActionEvent e) {
                                setRun(currentRun);
                            }
                        });
                        panel.add(button);

            // Close hides this dialog, which lets the blocked show call in the table's mouse
            // handler return; it is also the dialog's default button.
            button = new JButton(new AbstractAction(inspector.message("details.dialog.close.button")) {
                public void actionPerformed(ActionEvent e) {
                    inspector.runDetailsDialog.hide();
                }
            });
            getRootPane().setDefaultButton(button);

            panel.add(button);

            JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
            wrapper.add(panel);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            getContentPane().add(wrapper, gbc);

                        // Built last because its constructor reads messages through this dialog's
                        // inspector field, set at the start.
                        applyChangesConfirmDialog = new ApplyChangesConfirmDialog(this);
        }

        /**
         * Loads every field from the run and remembers it as currentRun, holding the run's lock
         * while reading it; time appears twice, as a duration string for editing and as
         * minutes:seconds.
         */
        public void setRun(RunX run) {
                        currentRun = run;
            synchronized (currentRun) {
                jobIdField.setText(run.getJob().getId());
                runIdField.setText(run.getId());
                sessionIdField.setText(run.getSessionId());
                partyNameField.setText(run.getPartyName());
                problemIdField.setText(run.getProblemId());
                problemAliasField.setText(run.getProblemAlias());
                problemNameField.setText(run.getProblemName());
                languageIdField.setText(run.getLanguageId());
                timeField.setText(Duration.toString(run.getTime()));
                timeAltField.setText(Util.formatTime(run.getTime()));
                attemptField.setText(Integer.toString(run.getAttempt()));
                        priorityField.setText(Integer.toString(run.getPriority()));
                sourceSiteField.setText(run.getSourceSite());
                // Falls back to the last entry, UNKNOWN, when the run's outcome name is not in
                // outcomeList. A run without an outcome shows as UNDEFINED, as in the table.
                int index = outcomeList.length - 1;
                pcms2.services.Outcome outcome = run.getOutcome();
                if (outcome == null) {
                    outcome = pcms2.services.Outcome.UNDEFINED;
                }
                for (int i = 0; i < outcomeList.length; i++) {
                    if (outcome.getName().equals(outcomeList[i])) {
                        index = i;
                        break;
                    }
                }
                outcomesCombo.setSelectedIndex(index);
                testNoCombo.removeAllItems();
                // The test-number combo lists 1 up to the stored attribute plus one and selects
                // the last item; with no judging attributes or no stored number it holds a single
                // no-test item.
                Map judgingAttributes = (Map)run.getJob().getProperty(inspector.jobAttributesProperty);
                if (judgingAttributes != null) {
                    synchronized (judgingAttributes) {
                        Integer testNoI = (Integer)judgingAttributes.get(inspector.testNoAttribute);
                        if (testNoI != null) {
                   // For a stored value of 2 this adds 1, 2 and 3 and selects index 2, showing 3;
                   // tryApplyChanges adds one to the index and later stores that minus one, which
                   // gives 2 back.
                   for (int i = 0; i <= testNoI.intValue(); i++) {
                                          testNoCombo.addItem(java.lang.Integer.toString(i+1));
                                      }
                            testNoCombo.setSelectedIndex(testNoI.intValue());
                        } else {
                            testNoCombo.addItem(inspector.message("no.test.no.item"));
                            testNoCombo.setSelectedIndex(0);
                        }
                    }
                } else {
                    testNoCombo.addItem(inspector.message("no.test.no.item"));
                    testNoCombo.setSelectedIndex(0);
                }
                scoreField.setText(java.lang.Integer.toString(run.getScore()));
                commentArea.setText(run.getComment());
                                // The results model reads the run's list directly; a structure
                                // change rebuilds its columns, so widths are computed again right
                                // after.
                                resultsModel.results = run.getResults();
                                resultsModel.fireTableStructureChanged();
                                initPerTestResultsColumnWidths();
                                // Scrolls the per-test list to its end so the last test is in
                                // view.
                                scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
            }
        }

        /**
         * Loads the run, sizes the dialog to its contents and centers it on the screen, then shows
         * it modally, blocking until it is hidden.
         */
        public void show(RunX run) {
            setRun(run);
                        pack();
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        setLocation(screenSize.width/2 - getWidth()/2, screenSize.height/2 - getHeight()/2);
            super.show();
        }

                /**
                 * Reads every editable field, stopping with an error message at the first value
                 * that does not parse, and collects a warning line for each change. With no change
                 * it says so; otherwise it asks for confirmation, fetches a job image, sets only
                 * the changed properties and applies the image. Nothing reaches the job before the
                 * operator confirms.
                 */
                final void tryApplyChanges() {
                        synchronized (currentRun) {
                                boolean changed = false;

                                // Each id check compares field text with the run's current value,
                                // so typing the same id again counts as unchanged.
                                String newSessionId = sessionIdField.getText();
                                boolean sessionIdChanged = !currentRun.getSessionId().equals(newSessionId);
                                String newProblemId = problemIdField.getText();
                                boolean problemIdChanged = !currentRun.getProblemId().equals(newProblemId);
                                String newLanguageId = languageIdField.getText();
                                boolean languageIdChanged = !currentRun.getLanguageId().equals(newLanguageId);
                                long newTime = 0;
                                try {
                                        // Time is edited as a duration string and parsed to
                                        // milliseconds; a bad value stops here, before any
                                        // question about changes.
                                        newTime = Duration.parseMillis(timeField.getText());
                                } catch (NumberFormatException e) {
                                        JOptionPane.showMessageDialog(
                                                this,
                                                inspector.message("cannot.parse.new.run.time"),
                                                inspector.message("error"),
                                                JOptionPane.ERROR_MESSAGE
                                        );
                                        return;
                                }
                                int newAttempt = 0;
                                try {
                                        newAttempt = java.lang.Integer.parseInt(attemptField.getText());
                                } catch (NumberFormatException e) {
                                        JOptionPane.showMessageDialog(
                                                this,
                                                inspector.message("cannot.parse.new.attempt.time"),
                                                inspector.message("error"),
                                                JOptionPane.ERROR_MESSAGE
                                        );
                                        return;
                                }
                                int newPriority = 0;
                                try {
                                        newPriority = java.lang.Integer.parseInt(priorityField.getText());
                                } catch (NumberFormatException e) {
                                        JOptionPane.showMessageDialog(
                                                this,
                                                inspector.message("cannot.parse.new.run.priority"),
                                                inspector.message("error"),
                                                JOptionPane.ERROR_MESSAGE
                                        );
                                        return;
                                }
                                // Built from the edited values plus the run's own id, scoring
                                // model and source site, but written to the job only when
                                // localRunParametersChanged holds.
                                LocalRunParameters newLocalRunParameters = new LocalRunParameters(
                                        currentRun.getId(),
                                        newLanguageId,
                                        newProblemId,
                                        newSessionId,
                                        currentRun.getScoringModel(),
                                        newPriority,
                                        newTime,
                                        newAttempt,
                                        currentRun.getSourceSite()
                                );
                                // Any id, time, attempt or priority difference means the
                                // run-parameters property must be rewritten, since all those
                                // values live inside it.
                                boolean localRunParametersChanged =
                                    sessionIdChanged
                                    || problemIdChanged
                                    || languageIdChanged
                                    || newTime != currentRun.getTime()
                                    || newAttempt != currentRun.getAttempt()
                                    || newPriority != currentRun.getPriority();

                                // Collects one localized warning per kind of change, in a fixed
                                // order, for the confirmation dialog.
                                StringBuffer warningMessageBuffer = new StringBuffer();
                                if (sessionIdChanged) {
                                        changed = true;
                                        warningMessageBuffer.append(inspector.message("warning.session.id.changed"));
                                }
                                if (problemIdChanged) {
                                        changed = true;
                                        warningMessageBuffer.append(inspector.message("warning.problem.id.changed"));
                                }
                                if (languageIdChanged) {
                                        changed = true;
                                        warningMessageBuffer.append(inspector.message("warning.language.id.changed"));
                                }
                                if (localRunParametersChanged) {
                                        changed = true;
                                        warningMessageBuffer.append(inspector.message("warning.run.parameters.changed"));
                                }

                                boolean outcomeChanged = false;
                                // The combo holds outcome names, parsed back into an Outcome for
                                // comparison with the run's current one.
                                pcms2.services.Outcome newOutcome = pcms2.services.Outcome.parse((String)outcomesCombo.getSelectedItem());
                                // A run without an outcome compares as UNDEFINED with no comment.
                                pcms2.services.Outcome oldOutcome = currentRun.getOutcome() == null ? pcms2.services.Outcome.UNDEFINED : currentRun.getOutcome();
                                outcomeChanged = !oldOutcome.is(newOutcome);
                                if (outcomeChanged) {
                                        changed = true;
                                        warningMessageBuffer.append(inspector.message("warning.outcome.changed"));
                                }

                                String newComment = commentArea.getText();
                                // A changed comment also forces the outcome property to be
                                // rewritten, because the comment is carried by the outcome itself.
                                boolean commentChanged = !newComment.equals(oldOutcome.getComment());
                                if (commentChanged) {
                                        changed = true;
                                        outcomeChanged = true;
                                        warningMessageBuffer.append(inspector.message("warning.outcome.comment.changed"));
                                }
                                // From here newOutcome carries the edited comment, whether or not
                                // the outcome name changed.
                                newOutcome = newOutcome.derive(newComment);

                  int newScore = 0;
                  try {
                    newScore = java.lang.Integer.parseInt(scoreField.getText());
                  } catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(
                      this,
                      inspector.message("cannot.parse.new.run.score"),
                      inspector.message("error"),
                      JOptionPane.ERROR_MESSAGE
                    );
                    return;
                  }
                  // Score lives in the judging attributes map, so a change is written there rather
                  // than into the run parameters.
                  if (newScore != currentRun.getScore()) {
                    changed = true;
                    warningMessageBuffer.append(inspector.message("warning.score.changed"));
                  }

                                // The combo index counts from zero, so the first item gives test
                                // number 1.
                                int newTestNo = testNoCombo.getSelectedIndex() + 1;
                                int oldTestNo = currentRun.getTestNo();
                                // A test number of 0 on the run never counts as a change, whatever
                                // is selected; otherwise a change asks whether to cut the results
                                // list to match.
                                boolean testNoChanged = newTestNo != oldTestNo && oldTestNo != 0;
                                boolean changeResults = false;
                                if (testNoChanged) {
                                        changed = true;
                                        switch (JOptionPane.showConfirmDialog(
                                                this,
                                                inspector.message("test.no.changed.should.results.list.be.modified"),
                                                inspector.message("warning"),
                                                JOptionPane.YES_NO_CANCEL_OPTION,
                                                JOptionPane.WARNING_MESSAGE
                                        )) {
                                                case JOptionPane.YES_OPTION:
                                                        // Yes trims the per-test results later on; No keeps
                                                        // them and only the attribute changes.
                                                        changeResults = true;
                                                        warningMessageBuffer.append(inspector.message("warning.testno.changed.results.changed"));
                                                        break;

                                                case JOptionPane.NO_OPTION:
                                                        warningMessageBuffer.append(inspector.message("warning.testno.changed.results.kept"));
                                                        break;

                                                case JOptionPane.CANCEL_OPTION:
                                                        return;

                                                // Closing the question window without an answer goes
                                                // on with the results kept and no warning line
                                                // added.
                                                default:
                                                        break;
                                        }
                                }

                                // changed is set by every kind of difference above, so this is
                                // reached only when all fields match the run.
                                if (!changed) {
                                        JOptionPane.showMessageDialog(
                                                this,
                                                inspector.message("nothing.to.apply"),
                                                inspector.message("information"),
                                                JOptionPane.INFORMATION_MESSAGE
                                        );
                                        return;
                                }

                                // remove \n's at the end of message
                                while (warningMessageBuffer.length() > 0 && warningMessageBuffer.charAt(warningMessageBuffer.length() - 1) == '\n') warningMessageBuffer.setLength(warningMessageBuffer.length() - 1);
                                // The confirmation dialog is modal, so confirmed is read only
                                // after the operator answers.
                                applyChangesConfirmDialog.show(warningMessageBuffer.toString());
                                if (applyChangesConfirmDialog.confirmed) {
                                        String id = currentRun.getJob().getId();
                                        JobImage jobImage = null;
                                        try {
                                                // Requests no flags and the six properties that may
                                                // be changed, so the edits go onto an image fetched
                                                // at this point rather than onto the snapshot on
                                                // screen.
                                                jobImage = inspector.jobControl.getImage(
                                                        id,
                                                        new String[0],
                                                        new String[] {
                                                                inspector.problemIdProperty,
                                                                inspector.languageIdProperty,
                                                                inspector.runParametersProperty,
                                                                inspector.outcomeProperty,
                                                                inspector.resultsProperty,
                                                                inspector.jobAttributesProperty
                                                        }
                                                );
                                        } catch (RemoteException e) {
                                                inspector.log.error(inspector.message("cannot.retrieve.job.image.remote", id), e);
                                                JOptionPane.showMessageDialog(
                                                        this,
                                                        inspector.message("cannot.retrieve.job.image.remote", id),
                                                        inspector.message("error"),
                                                        JOptionPane.ERROR_MESSAGE
                                                );
                                                return;
                                        }
                                        // Only properties whose values differ are set; the rest of
                                        // the image is left as fetched.
                                        if (problemIdChanged) {
                                                jobImage.setProperty(inspector.problemIdProperty, newProblemId);
                                        }
                                        if (languageIdChanged) {
                                                jobImage.setProperty(inspector.languageIdProperty, newLanguageId);
                                        }
                                        if (localRunParametersChanged) {
                                                jobImage.setProperty(inspector.runParametersProperty, newLocalRunParameters);
                                        }
                                        if (outcomeChanged) {
                                                jobImage.setProperty(inspector.outcomeProperty, newOutcome);
                                        }
                                        if (newScore != currentRun.getScore()) {
                                                // The image's attributes map is updated, or a new
                                                // map made when the job has none, and set back on
                                                // the image.
                                                Map attributes = (Map)jobImage.getProperty(inspector.jobAttributesProperty);
                                                if (attributes == null) {
                                                        attributes = new HashMap();
                                                }
                                                attributes.put(inspector.scoreAttribute, Integer.valueOf(newScore));
                                                jobImage.setProperty(inspector.jobAttributesProperty, attributes);
                                        }
                                        if (testNoChanged) {
                                                Map attributes = (Map)jobImage.getProperty(inspector.jobAttributesProperty);
                                                if (attributes == null) {
                                                        attributes = new HashMap();
                                                }
                                                // The attribute stores the number minus one, the
                                                // same value setRun selects as the combo index.
                                                attributes.put(inspector.testNoAttribute, new Integer(newTestNo - 1));
                                                jobImage.setProperty(inspector.jobAttributesProperty, attributes);
                                                if (changeResults) {
                                                        List results = (List)jobImage.getProperty(inspector.resultsProperty);
                                                        if (results != null) {
                                                                // Trims results so the entry for the new test is
                                                                // replaced by the edited outcome. With newTestNo 3
                                                                // and five results, the loop leaves three, the next
                                                                // step removes the third, and the derived outcome
                                                                // becomes the new third; with only one result
                                                                // nothing is removed and the outcome becomes the
                                                                // second.
                                                                while (results.size() > newTestNo) {
                                                                        results.remove(results.size() - 1);
                                                                }
                                                                if (results.size() == newTestNo) {
                                                                        results.remove(results.size() - 1);
                                                                }
                                                                results.add(newOutcome.derive(inspector.message("explicitly.set.by.run.inspector")));
                                                                jobImage.setProperty(inspector.resultsProperty, results);
                                                        }
                                                }
                                        }
                                        try {
                                                // A remote failure here is logged and reported, and
                                                // no success message follows.
                                                inspector.jobControl.applyImage(jobImage);
                                        } catch (RemoteException e) {
                                                inspector.log.error(inspector.message("cannot.apply.job.image.remote", id), e);
                                                JOptionPane.showMessageDialog(
                                                        this,
                                                        inspector.message("cannot.apply.job.image.remote", id),
                                                        inspector.message("error"),
                                                        JOptionPane.ERROR_MESSAGE
                                                );
                                                return;
                                        }
                                        JOptionPane.showMessageDialog(
                                                this,
                                                inspector.message("your.changes.were.applied"),
                                                inspector.message("information"),
                                                JOptionPane.INFORMATION_MESSAGE
                                        );
                                }
                        }
                }

                /**
                 * Sizes the three per-test columns from their rendered contents: the first two get
                 * their widest cell plus five pixels as a fixed width, and the last fills what the
                 * viewport leaves. Contents 20 and 40 pixels wide fix the first columns at 25 and
                 * 45, and the comment column prefers the viewport width minus 71; with no rows
                 * each measured width is just 5.
                 */
                private void initPerTestResultsColumnWidths() {
                        int rcount = perTestResults.getRowCount();
                        int sum = 0;
                        for (int i = 0; i < 3; i++) {
                                int max = 0;
                                TableColumn c = perTestResults.getColumn(perTestResults.getColumnName(i));
                                TableCellRenderer tcr = c.getCellRenderer();
                                // When the column has no renderer of its own, the table's default
                                // renderer for the column class is used, as the table itself would
                                // do when painting.
                                if (tcr == null) {
                                        tcr = perTestResults.getDefaultRenderer(
                                                perTestResults.getColumnClass(i)
                                        );
                                }
                                for (int j = 0; j < rcount; j++) {
                                        Component comp = tcr.getTableCellRendererComponent(
                                                perTestResults,
                                                resultsModel.getValueAt(j, i),
                                                false,
                                                false,
                                                j,
                                                i
                                        );
                                        int cw = (int)comp.getPreferredSize().getWidth();
                                        if (cw > max) {
                                                max = cw;
                                        }
                                }
                                max += 5;
                                if (i < 2) {
                                        c.setWidth(max);
                                        c.setPreferredWidth(max);
                                        c.setMaxWidth(max);
                                } else {
                                        // The comment column may grow; its preferred width is what
                                        // the viewport leaves after the first two, less one pixel,
                                        // and its minimum is still its own widest cell plus five.
                                        c.setPreferredWidth(scrollPane.getViewport().getSize().width - sum - 1);
                                }
                                c.setMinWidth(max);
                                sum += max;
                        }
                }

                /**
                 * Three-column model over the run's per-test outcome list: test number counted
                 * from 1, short outcome name and comment. setRun assigns results directly; while
                 * it is null the table is empty.
                 */
                private static class PerTestResultsModel extends AbstractTableModel {

                        private List results;

                        private final RunDetailsDialog dialog;

                        private PerTestResultsModel(RunDetailsDialog dialog) {
                                this.dialog = dialog;
                        }

                        public int getRowCount() {
                                if (results == null) {
                                        return 0;
                                } else {
                                        int size;
                                        // The size is read under the list's own lock, the same
                                        // lock getValueAt takes for each element.
                                        synchronized (results) {
                                                size = results.size();
                                        }
                                        return size;
                                }
                        }

                        public int getColumnCount() {
                                return 3;
                        }

                        public String getColumnName(int column) {
                                if (column == 0) {
                                        return dialog.inspector.message("details.dialog.pertest.testno.column");
                                } else if (column == 1) {
                                        return dialog.inspector.message("details.dialog.pertest.outcome.column");
                                } else {
                                        return dialog.inspector.message("details.dialog.pertest.comment.column");
                                }
                        }

                        /**
                         * Each row's outcome is read under the list's lock; a null results list
                         * gives null cells.
                         */
                        public Object getValueAt(int rowIndex, int columnIndex) {
                                if (results == null) {
                                        return null;
                                } else if (columnIndex == 0) {
                                        return java.lang.Integer.toString(rowIndex + 1);
                                } else if (columnIndex == 1) {
                                        String shortName;
                                        synchronized (results) {
                                                shortName = ((pcms2.services.Outcome)results.get(rowIndex)).getShortName();
                                        }
                                        return shortName;
                                } else {
                                        String comment;
                                        synchronized (results) {
                                                comment = ((pcms2.services.Outcome)results.get(rowIndex)).getComment();
                                        }
                                        return comment;
                                }
                        }
                }

                /**
                 * Modal confirmation that lists the warnings; Yes sets confirmed and hides the
                 * dialog, No only hides it, and No is the default button.
                 */
                static class ApplyChangesConfirmDialog extends JDialog {

                        /**
                         * Cleared on each show and set only by the Yes button.
                         */
                        public boolean confirmed;

                        private final JTextArea warningArea;

                        final JButton cancelButton;

                        private final RunDetailsDialog dialog;

                        public ApplyChangesConfirmDialog(RunDetailsDialog dialog) {
                                super(dialog);
                                this.dialog = dialog;
                                setModal(true);
                                setResizable(false);
                                setTitle(dialog.inspector.message("warning"));
                                getContentPane().setLayout(new GridBagLayout());
                                GridBagConstraints gbc = new GridBagConstraints();
                                gbc.fill = GridBagConstraints.BOTH;
                                gbc.insets = new Insets(5, 5, 5, 5);
                                gbc.gridwidth = GridBagConstraints.REMAINDER;
                                gbc.weightx = 1.0;
                                JLabel label = new JLabel(dialog.inspector.message("warning.to.apply"));
                                getContentPane().add(label, gbc);
                                warningArea = new JTextArea();
                                warningArea.setLineWrap(true);
                                warningArea.setEditable(false);
                                warningArea.setBorder(new CompoundBorder(new LineBorder(Color.black), new EmptyBorder(5, 5, 5, 5)));
                                getContentPane().add(warningArea, gbc);
                                label = new JLabel(dialog.inspector.message("you.will.not.be.able.to.undo"));
                                getContentPane().add(label, gbc);

                                JPanel panel = new JPanel(new GridLayout(1, 2, 10, 5));

                                JButton button = new JButton(new AbstractAction(dialog.inspector.message("yes.do.apply.button.name")) {
                                        public void actionPerformed(ActionEvent e) {
                                                confirmed = true;
                                                hide();
                                        }
                                });
                                panel.add(button);

                                cancelButton = new JButton(new AbstractAction(dialog.inspector.message("no.do.not.apply.button.name")) {
                                        public void actionPerformed(ActionEvent e) {
                                                hide();
                                        }
                                });
                                getRootPane().setDefaultButton(cancelButton);
                                panel.add(cancelButton);

                                JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
                                wrapper.add(panel);
                                getContentPane().add(wrapper);
                        }

                        /**
                         * Fills in the warning text, resizes and centers the dialog, then blocks
                         * in the modal show until a button hides it.
                         */
                        public void show(String warningMessage) {
                                warningArea.setText(warningMessage);
                                pack();
                                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                                setLocation(screenSize.width/2 - getWidth()/2, screenSize.height/2 - getHeight()/2);

                                // Queued before the modal show and run by the event loop the modal
                                // dialog keeps pumping, so the focus request reaches the No button
                                // once the dialog is up.
                                SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                                cancelButton.requestFocus();
                                        }
                                });
                                // Cleared before showing, so a dialog closed from its window frame
                                // leaves confirmed false.
                                confirmed = false;
                                super.show();
                        }
                }
    }

    /**
     * Read-only table model over the inspector's runs list: configured columns come first as
     * strings from their providers, then one icon column per shown flag. Row count and cell reads
     * take the runs lock.
     */
    private static class RunsTableModel extends AbstractTableModel {

            private final Icon uncheckedFlagIcon;
            private final Icon[] checkedFlagIcons;
            private final RunInspector inspector;

            public RunsTableModel(RunInspector inspector) {
                this.inspector = inspector;
                    // Icons are loaded from the class path; checked icons are loaded once per
                    // distinct color and shared by every flag with that color.
                    uncheckedFlagIcon = new ImageIcon(getClass().getClassLoader().getResource("resources/unchecked.gif"));
                Set loadIcons = new HashSet();
                    for (int i = 0; i < inspector.showFlags.length; i++) {
                    loadIcons.add(inspector.showFlags[i].flagColor);
                }
                Map icons = new HashMap();
                Iterator it = loadIcons.iterator();
                    while (it.hasNext()) {
                  String s = (String)it.next();
                    Icon icon = new ImageIcon(getClass().getClassLoader().getResource(""+
                    "resources/checked-"+
                    s+
                    ".gif"));
                    icons.put(s, icon);
                }
                    // checkedFlagIcons runs parallel to showFlags, so flag column i uses the icon
                    // for flag i's color.
                    checkedFlagIcons = new Icon[inspector.showFlags.length];
                    for (int i = 0; i < inspector.showFlags.length; i++) {
                    checkedFlagIcons[i] = (Icon)icons.get(inspector.showFlags[i].flagColor);
                }
            }

            public int getColumnCount() {
                // One column per configured column plus one per shown flag; both arrays are fixed
                // after activation.
                return inspector.columns.length + inspector.showFlags.length;
            }

            public int getRowCount() {
                synchronized (inspector.runs) {
                    return inspector.runs.size();
                }
            }

            public String getColumnName(int col) {
                if (col < inspector.columns.length) {
                    return inspector.columns[col].columnName;
                } else {
                    return inspector.showFlags[col - inspector.columns.length].columnName;
                }
            }

            /**
             * No cell can be edited in place; changes go through the details dialog.
             */
            public boolean isCellEditable(int row, int col) {
                return false;
            }

            /**
             * Flag columns report Icon, so JTable's default Icon renderer draws them; configured
             * columns are plain strings.
             */
            public Class getColumnClass(int col) {
                if (col < inspector.columns.length) {
                    return String.class;
                } else {
                    return Icon.class;
                }
            }

            /**
             * Column indices at or above columns.length are flag columns, and subtracting that
             * length gives the index into showFlags and checkedFlagIcons; with 5 value columns,
             * column index 6 reads flag index 1.
             */
            public Object getValueAt(int row, int col) {
                    synchronized (inspector.runs) {
                    RunX run = (RunX)inspector.runs.get(row);
                    if (col < inspector.columns.length) {
                        return inspector.columns[col].runInfoProvider.getData(run);
                    } else {
                        boolean flag = run.getJob().getFlag(inspector.showFlags[col - inspector.columns.length].name);
                        if (flag) {
                            return checkedFlagIcons[col - inspector.columns.length];
                        } else {
                            return uncheckedFlagIcon;
                        }
                    }
                }
            }
        }

        /**
         * Loop run by the scenario thread: it blocks on the queue, passes each request's scenario
         * name and job ids to the service, and logs an unknown scenario instead of stopping. An
         * interrupt while waiting, or one seen between requests, ends the loop.
         */
        private final class ScenarioApplier implements Runnable {

                public void run() {
                        while (!Thread.currentThread().isInterrupted()) {
                                ScenarioRequest request;
                                try {
                                        request = (ScenarioRequest)toProcess.pop();
                                } catch (InterruptedException e) {
                                        return;
                                }
                                try {
                                        runScenarioManager.applyScenario(request.getScenarioName(), request.getJobIds());
                    } catch (RunScenarioService.NoSuchScenarioException e) {
                                        log.error(message("cannot.apply.scenario", request.getScenarioName()));
                                }
                        }
                }
        }

        /**
         * Value passed through toProcess: the scenario name and the job ids captured when the
         * button was pressed.
         */
        static final class ScenarioRequest {

                private final String scenarioName;

                private final String[] jobIds;

                public ScenarioRequest(String scenarioName, String[] jobIds) {
                        this.scenarioName = scenarioName;
                        this.jobIds = jobIds;
                }

                public String getScenarioName() {
                        return scenarioName;
                }

                public String[] getJobIds() {
                        return jobIds;
                }
        }

    /**
     * The providers below each turn one RunX into the text of a table cell; the lastSuffix
     * variants keep only the text after the last dot.
     */
    private static final class CommentProvider implements RunInfoProvider {
        public String getData(RunX run) {
            return run.getComment();
        }
    }

    private static final class AttemptProvider implements RunInfoProvider {
        public String getData(RunX run) {
            return java.lang.Integer.toString(run.getAttempt());
        }
    }

    private static final class ScoreProvider implements RunInfoProvider {
      public String getData(RunX run) {
          return java.lang.Integer.toString(run.getScore());
      }
    }

    private static final class TestNoProvider implements RunInfoProvider {
        public String getData(RunX run) {
            return java.lang.Integer.toString(run.getTestNo());
        }
    }

    /**
     * A run without an outcome shows as UNDEFINED; the short flag picks the short name over the
     * full one.
     */
    private static final class OutcomeProvider implements RunInfoProvider {

        private final boolean returnShort;

        public OutcomeProvider(boolean returnShort) {
            this.returnShort = returnShort;
        }

        public String getData(RunX run) {
            pcms2.services.Outcome outcome = run.getOutcome();
            if (outcome == null) {
                outcome = pcms2.services.Outcome.UNDEFINED;
            }
            if (returnShort) {
                return outcome.getShortName();
            } else {
                return outcome.getName();
            }
        }
    }

    /**
     * With lastSuffix, an id such as a.b.42 shows as 42; an id with no dot is shown whole, because
     * lastIndexOf gives -1 and substring starts at 0.
     */
    private static final class ProblemIdProvider implements RunInfoProvider {

        private final boolean lastSuffix;

        public ProblemIdProvider(boolean lastSuffix) {
            this.lastSuffix = lastSuffix;
        }

        public String getData(RunX run) {
            String id = run.getProblemId();
            if (lastSuffix) {
                return id.substring(id.lastIndexOf('.') + 1);
            } else {
                return id;
            }
        }
    }

    private static final class ProblemNameProvider implements RunInfoProvider {

        public String getData(RunX run) {
            return run.getProblemName();
        }
    }

    private static final class ProblemAliasProvider implements RunInfoProvider {
        public String getData(RunX run) {
            return run.getProblemAlias();
        }
    }

    private static final class LanguageIdProvider implements RunInfoProvider {

        public String getData(RunX run) {
            return run.getLanguageId();
        }
    }

    private static final class SessionIdProvider implements RunInfoProvider {

        private final boolean lastSuffix;

        public SessionIdProvider(boolean lastSuffix) {
            this.lastSuffix = lastSuffix;
        }

        public String getData(RunX run) {
            String id = run.getSessionId();
            if (lastSuffix) {
                return id.substring(id.lastIndexOf('.') + 1);
            } else {
                return id;
            }
        }
    }

    private static final class PartyNameProvider implements RunInfoProvider {

        public String getData(RunX run) {
            return run.getPartyName();
        }
    }

    private static final class PartyIdProvider implements RunInfoProvider {

      private final boolean lastSuffix;

      public PartyIdProvider(boolean lastSuffix) {
          this.lastSuffix = lastSuffix;
      }

      public String getData(RunX run) {
          String id = run.getPartyId();
          if (lastSuffix) {
              return id.substring(id.lastIndexOf('.') + 1);
          } else {
              return id;
          }
      }
    }

    /**
     * Shows the run time as minutes:seconds through Util.formatTime.
     */
    private static final class TimeProvider implements RunInfoProvider {
        public String getData(RunX run) {
            return Util.formatTime(run.getTime());
        }
    }

    private static final class JobIdProvider implements RunInfoProvider {
        private final boolean lastSuffix;

        public JobIdProvider(boolean lastSuffix) {
            this.lastSuffix = lastSuffix;
        }

        public String getData(RunX run) {
            String id = run.getJob().getId();
            if (lastSuffix) {
                return id.substring(id.lastIndexOf('.') + 1);
            } else {
                return id;
            }
        }
    }

    /**
     * Strategy chosen per column by getProvider and called for every cell the table reads.
     */
    private static interface RunInfoProvider {
        String getData(RunX run);
    }

    /**
     * Run built from a job snapshot and filled in through the etc service: party id and name come
     * from the session's party, problem alias and name from the challenge's problem entry. It is
     * an inner class, so it reads the inspector's property names and service handle, while
     * sessionId, problemId, outcome and job are inherited fields.
     */
    class RunX extends RunImpl implements Run {

        private static final String UNKNOWN = "??";
        private static final String EMPTY_STRING = "";

        protected String partyId;
        protected String partyName;
        protected String problemAlias;
        protected String problemName;
        protected String failComment;
        protected List results;
        protected URL scoringModel;
        protected int priority;

        public RunX(JobSnapshot job, RunRelatedJobPropertiesAndAttributes rrjpaa) {
            super(job, rrjpaa);
            // The fail comment is read before any lookup, so it is set even when the lookups below
            // fail.
            failComment = (String)job.getProperty(failCommentProperty);
            Party party = null;
            Challenge challenge = null;
            try {
                // Session first, then its party and challenge; each call may throw
                // RemoteException.
                Session session = (Session)etc.getObject(
                        Session.class,
                        sessionId
                );
                party = (Party)etc.getObject(
                        Party.class,
                        session.getPartyId()
                );
                challenge = (Challenge)etc.getObject(
                        Challenge.class,
                        session.getChallengeId()
                );
            } catch (NoSuchEtcObjectException e) {
                // If any lookup fails, names become ?? and the constructor returns here, before
                // results, scoring model and priority are read.
                problemName = UNKNOWN;
                problemAlias = UNKNOWN;
                partyId = UNKNOWN;
                partyName = UNKNOWN;
                return;
            } catch (RemoteException e) {
                problemName = UNKNOWN;
                problemAlias = UNKNOWN;
                partyId = UNKNOWN;
                partyName = UNKNOWN;
                return;
            }
            // A problem id missing from the challenge keeps the party data but shows ?? for alias
            // and name.
            ProblemRef pref = challenge.getProblemById(problemId);
            partyName = party.getName();
            partyId = party.getId();
            if (pref != null) {
                problemAlias = pref.getAlias();
                problemName = pref.getName();
            } else {
                problemName = UNKNOWN;
                problemAlias = UNKNOWN;
            }
                // Results, scoring model and priority come from the snapshot's own properties; the
                // cast expects LocalRunParameters, the same type InspectorJobRequest.accept
                // requires.
                results = (List)job.getProperty(resultsProperty);
                scoringModel = ((LocalRunParameters)job.getProperty(runParametersProperty)).scoringModel;
            priority = ((LocalRunParameters)job.getProperty(runParametersProperty)).priority;
        }

        public String getPartyName() {
            return partyName;
        }

        public String getPartyId() {
          return partyId;
        }

        public String getProblemAlias() {
            return problemAlias;
        }

        public String getProblemName() {
            return problemName;
        }

        /**
         * The fail flag wins: a failed job shows its fail comment; otherwise the outcome comment,
         * or an empty string when there is no outcome or no comment.
         */
        public String getComment() {
            if (job.getFlag(FAIL_FLAG)) {
                return failComment;
            }
            if (outcome != null) {
            String comment = outcome.getComment();
                            if (comment != null) {
                return comment;
                            }
            }
            return EMPTY_STRING;
        }

                public List getResults() {
                        return results;
                }

                public URL getScoringModel() {
                        return scoringModel;
                }

                public int getPriority() {
                       return priority;
                }
    }

    /**
     * Job request that adds a local check to the flag and property requests: a snapshot passes
     * only if its run parameters are LocalRunParameters and every configured filter accepts them.
     */
    private static final class InspectorJobRequest extends JobRequest {

        private final RunParametersFilterParameters[] localFilters;
        private final String runParametersProperty;

        public InspectorJobRequest(
                FlagRequest[] flags,
                String[] properties,
                RunParametersFilterParameters[] localFilters,
                String runParametersProperty
        ) {
            super(flags, properties);
            this.localFilters = localFilters;
            this.runParametersProperty = runParametersProperty;
        }

        public boolean accept(JobSnapshot snapshot) {
            // instanceof is false for a missing property too, so jobs without run parameters are
            // dropped; with no filters configured every remaining job passes.
            if (!(snapshot.getProperty(runParametersProperty) instanceof LocalRunParameters)) {
                return false;
            }
            LocalRunParameters rp = (LocalRunParameters)snapshot.getProperty(runParametersProperty);
            for (int i = 0; i < localFilters.length; i++) {
                if (!localFilters[i].accept(rp)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * One filter element: each of session, problem and language id is either absent and ignored,
     * an exact value, or a prefix ending in an asterisk.
     */
    private static final class RunParametersFilterParameters {

        private final String sessionId;
        private final String problemId;
        private final String languageId;
        private final String sessionIdCut;
        private final String problemIdCut;
        private final String languageIdCut;

        public RunParametersFilterParameters(Configuration config) {
            this(
                config.get(SESSION_ID_ATTRIBUTE),
                config.get(PROBLEM_ID_ATTRIBUTE),
                config.get(LANGUAGE_ID_ATTRIBUTE)
            );
        }

        /**
         * A trailing asterisk is cut off to form the prefix, so s1.* gives s1. and a lone * gives
         * an empty prefix that any non-null id starts with; a null or asterisk-free part leaves
         * its cut null, so exact matching applies.
         */
        public RunParametersFilterParameters(String sessionId, String problemId, String languageId) {
            this.sessionId = sessionId;
            this.problemId = problemId;
            this.languageId = languageId;
            if (sessionId != null && sessionId.endsWith("*")) {
                sessionIdCut = sessionId.substring(0, sessionId.length() - 1);
            } else {
                sessionIdCut = null;
            }
            if (problemId != null && problemId.endsWith("*")) {
                problemIdCut = problemId.substring(0, problemId.length() - 1);
            } else {
                problemIdCut = null;
            }
            if (languageId != null && languageId.endsWith("*")) {
                languageIdCut = languageId.substring(0, languageId.length() - 1);
            } else {
                languageIdCut = null;
            }
        }

        /**
         * Every present part must match; a filter with no parts present accepts every run.
         */
        public boolean accept(LocalRunParameters run) {
            if (sessionId != null && !match(sessionId, sessionIdCut, run.sessionId)) {
                return false;
            }
            if (problemId != null && !match(problemId, problemIdCut, run.problemId)) {
                return false;
            }
            if (languageId != null && !match(languageId, languageIdCut, run.languageId)) {
                return false;
            }
            return true;
        }

        /**
         * A prefix mask needs a non-null probe that starts with it; an exact mask uses equals, so
         * a null probe never matches it.
         */
        private boolean match(String mask, String maskCut, String probe) {
            if (maskCut != null) {
                return probe != null && probe.startsWith(maskCut);
            } else {
                return mask.equals(probe);
            }
        }
    }

    /**
     * Header name and provider for one configured column.
     */
    private static class ColumnInfo {

        public final String columnName;
        public final RunInfoProvider runInfoProvider;

        public ColumnInfo(String columnName, RunInfoProvider runInfoProvider) {
            this.columnName = columnName;
            this.runInfoProvider = runInfoProvider;
        }
    }

    /**
     * One shown flag: job flag name, column header and icon color key.
     */
    private static class ShowFlagInfo {

        public final String name;
        public final String columnName;
        public final String flagColor;

        public ShowFlagInfo(String name, String columnName, String flagColor) {
            this.name = name;
            this.columnName = columnName;
            this.flagColor = flagColor;
        }
    }

    /**
     * Formatting helpers shared by the time column and the details dialog.
     */
    private static class Util {

        /**
         * Drops the milliseconds, then pads minutes to three digits and seconds to two; 125500 ms
         * is 125 seconds, giving 002:05, and minutes above 999 simply keep all their digits.
         */
        public static String formatTime(long time) {
            time /= MILLIS_IN_SEC;
            return zeroed(Long.toString(time / SEC_IN_MIN), 3) + ":" + zeroed(Long.toString(time % SEC_IN_MIN), 2);
        }

        /**
         * Left-pads with zeros up to z characters; longer strings come back unchanged.
         */
        private static String zeroed(String t, int z) {
            while (t.length() < z) {
                t = "0" + t;
            }
            return t;
        }

                /**
                 * Returns the text after the last dot, or the whole string when it has none.
                 */
                public static String getLastSuffix(String s) {
                        int p = s.lastIndexOf('.');
                        return s.substring(p + 1);
                }
    }
}
