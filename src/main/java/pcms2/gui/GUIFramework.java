/*
 * Builds and shows one main window holding a tabbed pane, and offers it to other components as the
 * GUIService. Activation reads a configured list of tab names. addComponent and removeComponent
 * then run on the Swing event thread, where providedTabs marks which named slots hold a tab and
 * positions maps each placed component to its slot. Listed tabs therefore appear in the configured
 * order whatever order they arrive in.
 */
package pcms2.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.gui.GUIService;

public class GUIFramework extends BaseComponent implements GUIService
{
    private JFrame frame;

    private JTabbedPane pane;

    // constatns
    private static final String FRAME_WIDTH_ATTRIBUTE = "frame-width";
    private static final String FRAME_HEIGHT_ATTRIBUTE = "frame-height";

    // instance variables
    //  requested name tab order
    private String[] requestedTabOrder;
    //  store provided state
    private boolean[] providedTabs;
    //  Component -> Integer position mapping
    private Map positions;
    
    // configuration elements and attributes
    private static final String TABS_ORDER_ELEMENT = "tabs-order";
    private static final String TAB_ELEMENT = "tab";
    private static final String TAB_NAME_ATTRIBUTE = "name";

    /**
     * The frame, pane and order arrays are all set up before the service is registered at the end,
     * so clients that look it up find them ready.
     */
    protected void activate() throws IOException, ConfigurationException {
	createGUI();

	Configuration tabOrderConfig = config.typify(TABS_ORDER_ELEMENT);
	Configuration[] tcfgs = tabOrderConfig.getChildrenByType(TAB_ELEMENT);
	requestedTabOrder = new String[tcfgs.length];
	providedTabs = new boolean[tcfgs.length];
	positions = new HashMap();
	for(int i = 0; i < tcfgs.length; i++)
	{
	    requestedTabOrder[i] = tcfgs[i].getString(TAB_NAME_ATTRIBUTE);
	    providedTabs[i] = false;
	}

	registerService(null, GUIService.class, this);
    }

    protected void passivate() {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		frame.dispose();
	    }
	});
    }

    /**
     * Creates and show main window
     */
    private void createGUI() throws ConfigurationException {
	frame = new JFrame(message("frame.caption"));
	// Closing the window does nothing; the frame is only disposed in passivate.
	frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
	// The frame-width and frame-height settings default to the full screen width and to the screen
	// height less 100 pixels.
	frame.setBounds(0, 0, config.getInt(FRAME_WIDTH_ATTRIBUTE, screen_size.width), config.getInt(FRAME_HEIGHT_ATTRIBUTE, screen_size.height - 100));
	frame.getContentPane().setLayout(new BorderLayout());
	pane = new JTabbedPane(JTabbedPane.TOP);
	frame.getContentPane().add(pane, BorderLayout.CENTER);
	frame.show();
    }

    public void addComponent(final String name, final Component component) {
	
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		synchronized(pane)
		{
		    // place component by requested name ordering
		    int pos = 0;
		    // pos counts the occupied slots ahead of the match. With order A, B, C and only B
		    // present, adding C gives pos 1 and adding A gives pos 0. An unlisted name, or a
		    // repeated name whose slot is taken, gets no slot and is inserted at the count of all
		    // occupied slots.
		    for(int i = 0; i < requestedTabOrder.length; i++)
		    {
			if (name.equals(requestedTabOrder[i]) && (!providedTabs[i]))
			{
			    providedTabs[i] = true;
			    positions.put(component, new Integer(i));
			    break;
			}
			else if (providedTabs[i])
			    pos++;
		    }
		    
		    pane.add(component, name, pos);
		}
	    }
	});
    }

    public void removeComponent(final Component component) {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		synchronized(pane)
		{
		    pane.remove(component);
		    // Only slotted components have an entry, so removing an unlisted tab frees nothing.
		    Integer pos = (Integer) positions.remove(component);
		    if(pos != null)
			providedTabs[pos.intValue()] = false;
		}
	    }
	});
    }

    /**
     * The argument is ignored; every caller gets the single main frame.
     */
    public JFrame getFrame(Component component) {
	return frame;
    }
}
