package pcms2.services.gui;

import java.awt.Component;

import javax.swing.JFrame;

import pcms2.framework.Service;

/**
 * The main window: components add their tabs to it and use it as the owner of their dialogs.
 */
public interface GUIService extends Service {
	public void addComponent(String caption, Component component);

	public void removeComponent(Component component);

	public JFrame getFrame(Component component);
}
