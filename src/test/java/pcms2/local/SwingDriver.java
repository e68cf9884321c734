package pcms2.local;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import pcms2.services.gui.GUIService;
import pcms2.shell.TestShell;

/**
 * Finds and presses the Swing components of a GUI tab; everything touching Swing runs on the
 * event thread.
 */
public final class SwingDriver {
    private SwingDriver() {
    }

    public interface Task<T> {
        T run() throws Exception;
    }

    public static <T> T onEdt(Task<T> task) throws Exception {
        Object[] result = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.run();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        if (result[1] != null)
            throw (Exception)result[1];
        return (T)result[0];
    }

    /** The components of the given class in the container, in tree order. */
    public static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(all((Container)child, type));
        }
        return found;
    }

    public static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    /** Waits for the tab with this caption in the frame of the GUI service. */
    public static Container tab(GUIService gui, String caption) throws Exception {
        JTabbedPane pane = (JTabbedPane)gui.getFrame(null).getContentPane().getComponent(0);
        Container[] tab = new Container[1];
        TestShell.waitFor(() -> {
            try {
                return (tab[0] = onEdt(() -> {
                    int i = pane.indexOfTab(caption);
                    return i < 0 ? null : (Container)pane.getComponentAt(i);
                })) != null;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        return tab[0];
    }

    /** Presses the button later (its action may open a modal dialog). */
    public static void pressLater(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    public static void press(AbstractButton b) throws Exception {
        onEdt(() -> {
            b.doClick();
            return null;
        });
    }

    /** Disposes of every window left (dialogs that a tab builds once and never disposes of keep the JVM alive). */
    public static void disposeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
    }

    /** Waits for a shown dialog with this title. */
    public static JDialog dialog(String title) throws Exception {
        JDialog[] d = new JDialog[1];
        TestShell.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()))
                    return (d[0] = (JDialog)w) != null;
            return false;
        }, 10000);
        return d[0];
    }
}
