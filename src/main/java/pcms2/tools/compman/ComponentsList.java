/*
 * Shows each component the shell has loaded in a single-selection list sorted by name, colored by
 * state, and passes the selected one to the owning ComponentManager's browser. The Model takes a
 * snapshot of handles when it registers as a shell listener. It then applies insert, remove and
 * change events on the Swing event thread, locking the handles list for every read and write. One
 * CellRenderer label is reused for all cells, its background and LBorder recolored per handle.
 */
package pcms2.tools.compman;

import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import pcms2.services.shell.IComponentHandle;
import pcms2.services.shell.IShellStateListener;
import pcms2.services.shell.ShellEvent;
import pcms2.services.shell.ShellManagementService;

/**
 * Component list displays actual components loaded by shell sorted by name and
 * sets background color of each component according to its state.
 */
public final class ComponentsList extends JList {
    private static final Color UNKNOWN_COLOR = new Color(0xA0A0A0);
    private static final Color RUNNING_COLOR = new Color(0xA0FFA0);
    private static final Color STOPPED_COLOR = new Color(0xFFFFFF);
    private static final Color RESTART_BY_NOW_COLOR = new Color(0xFF4040);
    private static final Color RESTART_BY_EXCEPTION_COLOR = new Color(0xFFA0F0);
    private static final Color RESTART_BY_CONFIGURATION_COLOR = new Color(0xFFA0A0);
    private static final Color WAITING_FOR_SERVICE_COLOR = new Color(0xFFF0A0);
    private static final Color CAPTION_COLOR = new Color(0x000000);

    /** list model */
    private final Model model;

    /** list renderer */
    private final CellRenderer renderer = new CellRenderer();

    /**
     * The model listens to selection before the first row is selected, so when the shell already
     * has components the first name is shown in the browser at once.
     */
    public ComponentsList(final ComponentManager owner, final ShellManagementService shell) {
	model = new Model(this, owner, shell);
	setModel(model);
	addListSelectionListener(model);
	setCellRenderer(renderer);
	setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	setSelectedIndex(0);
    }

    /** stops this component list */
    public void stop() {
	model.stop();
    }

    /**
     * List model for component list.
     */
    static final class Model extends AbstractListModel implements IShellStateListener, ListSelectionListener {
	/** component `s handles list */
	final LinkedList handles;

	/** shell for monitoring of all loaded components */
	private final ShellManagementService shell;

	/** owner of the component list */
	private final ComponentManager owner;

	/** owner component list */
	private final ComponentsList componentsList;

	public Model(final ComponentsList componentsList, final ComponentManager owner, final ShellManagementService shell) {
	    this.componentsList = componentsList;
	    this.owner = owner;
	    this.shell = shell;

	    handles = new LinkedList();
	    synchronized(handles) {
		// Registration returns the components loaded at that moment, and they are inserted in name
		// order while the list is locked.
		final IComponentHandle[] components = shell.addShellStateListener(this);
		for(int i = 0; i < components.length; i++)
		    insertHandle(components[i]);
	    }
	}

	/**
	 * Inserts new component handle in list with keeping alphabetical ordering.
	 * 
	 * @param handle new inserting handle.
	 * @return index of inserted handle.
	 */
	final int insertHandle(final IComponentHandle handle) {
	    final String name = handle.getName();
	    // Scans for the first handle whose name sorts after the new one and steps back so the add
	    // lands before it. Equal names keep arrival order, and an empty list or no larger name
	    // appends at the end. Inserting b into a, c stops at c, gives a, b, c, and previousIndex
	    // returns 1.
	    ListIterator i = handles.listIterator();
	    while(i.hasNext()) {
		final IComponentHandle h = (IComponentHandle)i.next();
		if(name.compareTo(h.getName()) < 0) {
		    i.previous();
		    break;
		}
	    }
	    i.add(handle);

	    return i.previousIndex();
	}

	public void stop() {
	    shell.removeShellStateListener(this);
	}

	public void stateChanged(final ShellEvent event) {
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    synchronized(handles) {
			int index = handles.indexOf(event.component);
			// Type 1 inserts the new handle at its sorted place, 2 removes its row and 3 repaints
			// it; other types change nothing.
			switch(event.type) {
			case 1:
			    index = insertHandle(event.component);
			    fireIntervalAdded(this, index, index);
			    break;
			case 2:
			    handles.remove(index);
			    fireIntervalRemoved(this, index, index);
			    break;
			case 3:
			    fireContentsChanged(this, index, index);
			    break;
			}
		    }
		}
	    });
	}

	public int getSize() {
	    synchronized(handles) {
		return handles.size();
	    }
	}

	public Object getElementAt(int index) {
	    synchronized(handles) {
		return handles.get(index);
	    }
	}

	public void valueChanged(ListSelectionEvent event) {
	    final int index = componentsList.getSelectedIndex();
	    final IComponentHandle handle;
	    synchronized(handles) {
		// An index of -1 when nothing is selected, or one past the end, yields no handle, so the
		// browser is not updated.
		handle = (index >= 0) && (index < handles.size()) ? (IComponentHandle)handles.get(index) : null;
	    }
	    if(handle != null)
		owner.setBrowserComponent(handle);
	}
    }

    /**
     * Cell renderer for automatic coloring componetns.
     */
    private static final class CellRenderer extends JLabel implements ListCellRenderer {
	/** color border for selected components */
	private final LBorder border = new LBorder();

	/**
	 * The recolorable line sits outside a 3-pixel left and right inset; setOpaque is needed for
	 * the background color to be painted.
	 */
	public CellRenderer() {
	    setBorder(new CompoundBorder(border, new EmptyBorder(0, 3, 0, 3)));
	    setOpaque(true);
	}

	/**
	 * The same label is returned for every row, so each property is reset on every call. States 1
	 * to 6 pick the matching named color and any other state gets UNKNOWN_COLOR.
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	    final IComponentHandle handle = (IComponentHandle)value;

	    final Color color;
	    switch(handle.getState()) {
	    case 1:
		color = RUNNING_COLOR;
		break;
	    case 2:
		color = STOPPED_COLOR;
		break;
	    case 3:
		color = RESTART_BY_CONFIGURATION_COLOR;
		break;
	    case 4:
		color = RESTART_BY_EXCEPTION_COLOR;
		break;
	    case 5:
		color = RESTART_BY_NOW_COLOR;
		break;
	    case 6:
		color = WAITING_FOR_SERVICE_COLOR;
		break;
	    default:
		color = UNKNOWN_COLOR;
	    }

	    setText(handle.getName());
	    setBackground(color);
	    // A selected row gets a black outline; otherwise the line matches the background and does
	    // not show.
	    border.setColor(isSelected ? Color.black : color);
	    setForeground(CAPTION_COLOR);

	    return this;
	}
    }

    /**
     * Writes the protected lineColor field directly so one border instance can be recolored for
     * each cell.
     */
    private static final class LBorder extends LineBorder {
	public LBorder() {
	    super(Color.black, 1);
	}

	public void setColor(final Color color) {
	    lineColor = color;
	}
    }
}
