/*
 * Builds the client's main window around a tabbed pane and registers itself as the GUI service, so
 * other components can add or remove tabs in that window. activate builds the frame before
 * registering, so anyone who finds the service also finds the frame and pane in place. Tab changes
 * are queued on the Swing event thread and run after the call returns. getFrame hands out the one
 * shared frame.
 */
package pcms2.client.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.ConfigurationException;
import pcms2.services.gui.GUIService;

/**
 * GUI wrapper.
 *
 */

public
class ClientGUI extends BaseComponent implements GUIService {
    private JFrame         frame;
    private JTabbedPane    pane;

    // Configuration elements:
    /** Config attribute used to override default frame width */
    public static final String FRAME_WIDTH_ATTRIBUTE  = "frame-width";
    /** Config attribute used to override default frame height */
    public static final String FRAME_HEIGHT_ATTRIBUTE = "frame-height";

    protected
    void activate() throws IOException, ConfigurationException {
        // Create and show client frame
        createGUI();
        // Register GUI service so that other components can show their GUI elements
        registerService(null, GUIService.class, this);
    }

  private void createGUI() throws ConfigurationException {
    frame = new JFrame(message("client.frame.caption"));
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    // The frame sits at the screen's top-left corner, sized from config with a default of 640 by
    // 480.
    frame.setBounds(0, 0, config.getInt(FRAME_WIDTH_ATTRIBUTE, 640), config.getInt(FRAME_HEIGHT_ATTRIBUTE, 480));
    frame.getContentPane().setLayout(new BorderLayout());
    pane = new JTabbedPane(JTabbedPane.TOP);
    frame.getContentPane().add(pane, BorderLayout.CENTER);
    frame.show();
  }

    public
    void addComponent(final String name, final Component component) {
        // invokeLater lets callers on any thread add a tab while the pane is only touched on the
        // event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                pane.add(name, component);
            }
        });
    }

    public
    void removeComponent(final Component component) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                pane.remove(component);
            }
        });
    }

    /**
     * The argument is ignored; every caller gets the same frame.
     */
    public
    JFrame getFrame(Component component) {
        return frame;
    }
}
