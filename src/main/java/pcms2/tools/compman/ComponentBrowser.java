package pcms2.tools.compman;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pcms2.framework.log.Log;
import pcms2.framework.util.Localizer;
import pcms2.services.shell.IComponentHandle;
import pcms2.services.shell.IShellStateListener;
import pcms2.services.shell.LogAdapterService;
import pcms2.services.shell.ShellEvent;
import pcms2.services.shell.ShellManagementService;

/**
 * Browser for selected component.
 * Whis class represents tabbed pane and manage all it's subtabs.
 */
public final class ComponentBrowser extends JTabbedPane implements IShellStateListener {
    /** color of values */
    private final Color VALUE_COLOR = Color.blue.darker();

    /** main tab */
    private final MainTab main;

    /** owner of the browser */
    private final ComponentManager owner;

    /** shell management service */
    private final ShellManagementService shell;

    /** logger adapter service of <code>ComponentManager</code> */
    private final LogAdapterService log_adapter;

    /** browing component */
    private IComponentHandle component;

    /**
     * Creates new browser. This instance associated with specified
     * <code>ComponentManager</code> and <code>ShellManagementService</code>.
     *
     * @param owner <code>ComponentManager</code> that owns this component.
     * @param shell <code>ShellManagementService</code> for monitoring of
     *              of all components loaded by this shell.
     * @param log_adapter logger adapter service of <code>ComponentManager</code>
     */
    public ComponentBrowser(final ComponentManager owner,
			    final ShellManagementService shell, 
			    final LogAdapterService log_adapter) {
	// These fields must be set before MainTab is built, because its constructor reads owner and
	// log_adapter from this browser.
	this.owner = owner;
	this.shell = shell;
	this.log_adapter = log_adapter;

	main = new MainTab(this);
	addTab(Localizer.getLocalizer(ComponentBrowser.class).message("MainTabCaption"), main);
	// Registered after main exists, because queued state events call into it; stop() removes the
	// listener.
	shell.addShellStateListener(this);
    }

    /**
     * Stop this component browser.
     * In this simple implementation it simple remove the <code>ShellStateListener</code>
     * for monitoring <code>ComponentState</code>.
     */
    public void stop() {
	shell.removeShellStateListener(this);
    }

    public void setComponent(final IComponentHandle handle) {
	// handle must not be null. A repeated selection of the shown handle is skipped; component
	// itself is only written on the event thread.
	if(!handle.equals(component))
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    // Assigned before updateComponent so every pane reads the new handle.
		    component = handle;
		    main.updateComponent();
		}
	    });
    }

    public void stateChanged(final ShellEvent event) {
	// Events for other components are ignored. Before the first selection component is null, so
	// equals returns false and nothing is queued.
	if(event.component.equals(component))
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    main.componentStateChanged();
		}
	    });
    }

    /**
     * Component statistics panel.
     * This panel displayed current state, used threads count and
     * the name of the configuration of browsing <code>Component</code>.
     */
    private static final class StatisticsPane extends JPanel {
	/** component name that belongs to and state label */
	private final JLabel name, state;
	
	/** used threads count label */
	private final JLabel threads;

	/** component full configuration name */
	private final JLabel config;
	

	/** owner of this panel */
	private final ComponentBrowser browser;

	public StatisticsPane(final ComponentBrowser browser) {
	    super(new GridBagLayout());
	    
	    // Must be set before the value labels are created, since createValueLabel reads the colour
	    // through it.
	    this.browser = browser;
	    // set 3 pixels space on the left and right of the panel content
	    setBorder(new EmptyBorder(0, 3, 0, 3));

	    final GridBagConstraints lconst = new GridBagConstraints();
	    final GridBagConstraints rconst = new GridBagConstraints();

	    // Caption column keeps its preferred width; the value column takes all extra width.
	    lconst.weightx = 0;
	    rconst.weightx = 1;

	    lconst.fill = GridBagConstraints.BOTH;
	    rconst.fill = GridBagConstraints.BOTH;

	    lconst.ipadx = 3;
	    rconst.ipadx = 3;

	    // Each value label ends its row, giving one caption and value pair per row.
	    rconst.gridwidth = GridBagConstraints.REMAINDER;

	    add(createPropertyLabel("ComponentNameCaption"), lconst);
	    add(name = createValueLabel(), rconst);
	    add(createPropertyLabel("ComponentStateCaption"), lconst);
	    add(state = createValueLabel(), rconst);
	    add(createPropertyLabel("ComponentThreadsCaption"), lconst);
	    add(threads = createValueLabel(), rconst);
	    add(createPropertyLabel("ComponentConfigCaption"), lconst);
	    add(config = createValueLabel(), rconst);
	}

	/**
	 * Create label for displaying value of property in panel.
	 *
	 * @return value label (without text).
	 */
	private JLabel createValueLabel() {
	    final JLabel label = new JLabel();

	    label.setForeground(browser.VALUE_COLOR);
	    label.setAlignmentX(0);

	    return label;
	}

	/**
	 * Create static label with property caption.
	 *
	 * @return property label that initialized with text from
	 *         resourcebundle message.
	 */
	private JLabel createPropertyLabel(final String name) {
	    JLabel label = new JLabel(Localizer.getLocalizer(ComponentBrowser.class).message(name));
	    label.setAlignmentX(0);
	    
	    return label;
	}

	public void updateComponent() {
	    componentStateChanged();
	}

	/**
	 * Reached only once a component is selected, so browser.component is not null here.
	 */
	public void componentStateChanged() {
	    // For example, name x with incarnation 3 shows "x (3)".
	    name.setText(browser.component.getName() + " (" + browser.component.getIncarnation() + ")");
	    state.setText(getComponentState());
	    threads.setText(browser.component.getThreads().length + "");
	    config.setText(browser.component.getFullName());
	}

	/**
	 * Returns localized <code>String</code> that describes current
	 * state of the component.
	 */
	private String getComponentState() {
	    // State codes 1 to 6 match the colours in ComponentsList; any other code shows as unknown.
	    switch(browser.component.getState()) {
	    case 1:
		return Localizer.getLocalizer(ComponentBrowser.class).message("RunningComponentState");
	    case 2:
		return Localizer.getLocalizer(ComponentBrowser.class).message("StoppedComponentState");
	    case 3:
		return Localizer.getLocalizer(ComponentBrowser.class).message("RestartConfigComponentState");
	    case 4:
		return Localizer.getLocalizer(ComponentBrowser.class).message("RestartExceptComponentState");
	    case 5:
		return Localizer.getLocalizer(ComponentBrowser.class).message("RestartNowComponentState");
	    case 6:
		return Localizer.getLocalizer(ComponentBrowser.class).message("RestartWaitingForService");	
	    default:
		return Localizer.getLocalizer(ComponentBrowser.class).message("UnknownComponentState");
	    }
	}
    }

    /**
     * Pane that displays current components logs.
     */
    private static final class LogPane extends JPanel implements ChangeListener {
	/** log list */
	private final LogList list;
	
	/** JPanel with lower-level logging controls */
	private final JPanel controls;

	/** slider that controls minimm visible <code>LogMessage</code> priority */
	private JSlider slider;

	/** string that contains log level menaing string */
	private final JLabel priority_label;

	/** value of filtered priority */
	private int priority;

	/** owner browser component */
	private final ComponentBrowser browser;

	public LogPane(final ComponentBrowser browser, final ComponentManager owner, final LogAdapterService log_adapter) {
	    super(new BorderLayout());

	    this.browser = browser;

	    list = new LogList(owner, log_adapter);
	    add(new JScrollPane(list), BorderLayout.CENTER);
	    controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    // Slider steps 0 to 6, starting at 1 (INFO); snapping keeps the value on whole steps.
	    slider = new JSlider(0, 6, 1);
	    slider.setPaintTicks(true);
	    slider.setSnapToTicks(true);
	    slider.addChangeListener(this);
	    slider.setMajorTickSpacing(1);
	    priority_label = new JLabel();
	    controls.add(new JLabel(Localizer.getLocalizer(ComponentBrowser.class).message("LogPriority") + " "));
	    controls.add(slider);
	    controls.add(priority_label);
	    // The priority field starts at 0, so passing 1 differs and fills the label and list
	    // filter; passing 0 here would leave the label empty.
	    setPriority(1);
	    add(controls, BorderLayout.NORTH);
	}
	
	public void updateComponent() {
	    // The log list filters by component name, so it must be reset on each new selection.
	    list.setComponent(browser.component.getName());
	}

	/**
	 * Log contents do not depend on component state.
	 */
	public void componentStateChanged() {
	}

	/**
	 * Clamps to the slider range 0..6 and does nothing when the value is unchanged, so repeated
	 * slider events while dragging cause no extra work.
	 */
	private void setPriority(int priority) {
	    if(priority > 6)
		priority = 6;
	    if(priority < 0)
		priority = 0;

	    if(this.priority != priority) {
		this.priority = priority;
		list.setPriority(getPriorityValue());
		priority_label.setText(getPriorityMessage());
	    }
	}

	private String getPriorityMessage() {
	    switch(priority) {
	    case 0:
		return "DEBUG";
	    case 1:
		return "INFO";
	    case 2:
		return "GLOB";
	    case 3:
		return "WARN";
	    case 4:
		return "ERROR";
	    case 5:
		return "FATAL";
	    case 6:
		return "FAIL";
	    default:
		return "UNKNOWN";
	    }
	}

	/**
	 * Maps a slider step to the priority threshold passed to the log list; step 3 (WARN) gives
	 * Log.WARNING.
	 */
	private int getPriorityValue() {
	    switch(priority) {
	    case 0:
		return Log.DEBUG;
	    case 1:
		return Log.INFO;
	    case 2:
		return Log.GLOBAL;
	    case 3:
		return Log.WARNING;
	    case 4:
		return Log.ERROR;
	    case 5:
		return Log.FATAL;
	    case 6:
		return Log.FAIL;
	    default:
		return Log.DEBUG;
	    }
	}

	public void stateChanged(ChangeEvent e) {
	    setPriority(slider.getValue());
	}
    }

    /**
     * Main tab displays component statics and log information.
     */
    private static final class MainTab extends JPanel {
	/** properties pane */
	private final StatisticsPane statistics;

	/** log pane */
	private final LogPane log;

	/** owner browser component */
	private final ComponentBrowser browser;

	/**
	 * Statistics sit on top at their preferred height; the log fills the rest.
	 */
	public MainTab(final ComponentBrowser browser) {
	    super(new BorderLayout());
	    this.browser = browser;

	    statistics = new StatisticsPane(browser);
	    log = new LogPane(browser, browser.owner, browser.log_adapter);

	    add(statistics, BorderLayout.NORTH);
	    add(log, BorderLayout.CENTER);
	}

	public void updateComponent() {
	    statistics.updateComponent();
	    log.updateComponent();
	}

	public void componentStateChanged() {
	    statistics.componentStateChanged();
	    log.componentStateChanged();
	}
    }
}
