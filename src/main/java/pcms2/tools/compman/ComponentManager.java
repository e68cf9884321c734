package pcms2.tools.compman;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import pcms2.framework.BaseComponent;
import pcms2.framework.SignalledException;
import pcms2.services.gui.GUIService;
import pcms2.services.shell.IComponentHandle;
import pcms2.services.shell.LogAdapterService;
import pcms2.services.shell.ShellManagementService;

/*
 * This class is root of the component. Handle lookups of all used services.
 * Has two root GUI components: the components list <code>components</code> and component browser <code>browser</code>.
 */
public final class ComponentManager extends BaseComponent {
    /** status of the loaded components */
    private ComponentsList components;

    /** component browser */
    private ComponentBrowser browser;

    /** gui service for adding this component to user interface */
    private GUIService gui;

    /** main component `s gui container */
    JSplitPane splitPane;

    /**
     * The browser must exist before the list: the list's constructor selects its first entry, and
     * that selection calls back into setBrowserComponent.
     */
    public void activate() throws SignalledException {
	final ShellManagementService shell = (ShellManagementService)lookupService(null, ShellManagementService.class);
	final LogAdapterService log_adapter = (LogAdapterService)lookupService(null, LogAdapterService.class);
	gui = (GUIService)lookupService(null, GUIService.class);
	browser = new ComponentBrowser(this, shell, log_adapter);
	components = new ComponentsList(this, shell);
	splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, browser, new JScrollPane(components));
	// All extra width goes to the browser on the left; the list keeps its preferred width.
	splitPane.setResizeWeight(1);
	// Added to the window only after the split pane is fully built.
	gui.addComponent(message("component.manager.name"), splitPane);
    }

    /**
     * Each field is checked because activate may have failed partway. Listeners are removed before
     * the pane is taken out of the window.
     */
    public void passivate() {
	if(components != null)
	    components.stop();

	if(browser != null)
	    browser.stop();

	if(gui != null)
	    gui.removeComponent(splitPane);
    }

    /**
     * Show specified component in browser.
     *
     * @param component selected component.
     */
    public void setBrowserComponent(final IComponentHandle component) {
	// Only valid after activate has created the browser.
	browser.setComponent(component);
    } 
}
