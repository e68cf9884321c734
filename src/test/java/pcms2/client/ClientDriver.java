/*
 * GUI test helpers, all static. start writes a temporary client config, installs the exit trap and
 * constructs ClientShell on a daemon thread without waiting. The lookup helpers walk the component
 * trees of Window.getWindows, and waitFor polls them until something is found. Actions run on the
 * Swing event thread: setText and finish wait for it, while click and answer only queue their
 * work, so callers wait for the result with another lookup.
 */
package pcms2.client;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;

import pcms2.client.shell.ClientShell;

/**
 * Runs the real ClientShell in this JVM on example/client.xml (pointed at a given server) and
 * drives its windows. System.exit called by the client is refused and recorded in {@link #exits}.
 */
public final class ClientDriver {
    /**
     * Statuses of refused client exits in the order they were attempted; synchronized because
     * client threads add to it while the test thread reads it.
     */
    public static final List<Integer> exits = Collections.synchronizedList(new ArrayList<Integer>());
    /** The client started last, once all its components have started. */
    public static volatile ClientShell shell;

    private ClientDriver() {
    }

    public static void assumeDisplay() {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    }

    /** Starts a client on example/client.xml with its server URL replaced; returns at once. */
    public static void start(String serverUrl, boolean withTestClient) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("example/client.xml")), "UTF-8")
            .replace("http://127.0.0.1:18090/", serverUrl);
        // Adds the TestClient component as the last child of the client element.
        if (withTestClient)
            xml = xml.replace("</client>", "<component name=\"test\" class=\"pcms2.client.connect.TestClient\"/></client>");
        File file = File.createTempFile("client", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        trapExits();
        // Reset so a caller can wait for shell to become non-null again; the field is set only
        // once the ClientShell constructor returns.
        shell = null;
        Thread thread = new Thread(() -> shell = new ClientShell(file.getPath()), "client-shell");
        // A daemon thread, so a client that never finishes starting does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Exits asked for by client code (not by the test runner) are refused and recorded. */
    public static synchronized void trapExits() {
        // The manager is installed only once; an already installed one, this or any other, is left
        // as it is.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                // Left empty, so every permission other than exit is granted.
                public void checkPermission(Permission perm) {
                }

                public void checkExit(int status) {
                    // JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) asks too; only real exits count
                    boolean exiting = false, client = false;
                    // Inspects the current call stack: an exit counts only when Runtime.exit is on
                    // it together with a pcms2.client frame outside ClientDriver (the prefix also
                    // covers its lambdas and inner classes).
                    for (StackTraceElement e : new Throwable().getStackTrace()) {
                        exiting |= e.getClassName().equals("java.lang.Runtime") && e.getMethodName().equals("exit");
                        client |= e.getClassName().startsWith("pcms2.client.") && !e.getClassName().startsWith("pcms2.client.ClientDriver");
                    }
                    if (exiting && client) {
                        exits.add(status);
                        // The exception propagates out of System.exit to the client code that
                        // called it, so the JVM keeps running.
                        throw new SecurityException("exit " + status);
                    }
                }
            });
        }
    }

    /** Closes every window. */
    public static void finish() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    public static <T> T waitFor(Supplier<T> found, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        T t;
        // null means not found yet; the deadline is checked only after a null, and fail throws an
        // AssertionError that ends the wait.
        while ((t = found.get()) == null) {
            if (System.currentTimeMillis() > end)
                fail("not found in " + ms + " ms");
            Thread.sleep(50);
        }
        return t;
    }

    /**
     * Depth-first in component order, returning the first match at any depth; c itself is never
     * tested.
     */
    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && p.test(type.cast(x)))
                return type.cast(x);
            if (x instanceof Container) {
                T t = find((Container)x, type, p);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** A showing window of the given class holding a matching component. */
    public static <T extends Component> T findShowing(Class<? extends Window> windowType, Class<T> type, Predicate<T> p) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && windowType.isInstance(w)) {
                T t = find(w, type, p);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /**
     * The first showing JFrame in Window.getWindows order, or null when none is showing.
     */
    public static JFrame frame() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JFrame)
                return (JFrame)w;
        return null;
    }

    /** Waits for a showing dialog with the title. */
    public static Dialog dialog(String title) throws InterruptedException {
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog)w).getTitle()))
                    return (Dialog)w;
            return null;
        }, 10000);
    }

    /** Waits for a showing option pane whose message contains the text. */
    public static JOptionPane optionPane(String text) throws InterruptedException {
        // The message is turned into a String with String.valueOf, so a non-string message is
        // matched by its toString.
        return waitFor(() -> findShowing(Dialog.class, JOptionPane.class,
            p -> String.valueOf(p.getMessage()).contains(text)), 10000);
    }

    /** Answers an option pane (closes its dialog). */
    public static void answer(JOptionPane pane, int value) {
        // Queued, not awaited; the caller waits for the dialog to go if it needs to.
        SwingUtilities.invokeLater(() -> pane.setValue(Integer.valueOf(value)));
    }

    public static void click(Container c, String text) {
        AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
        if (b == null)
            fail("no button " + text);
        // Fails at once when no button has exactly this text; the click itself is queued on the
        // event thread and not awaited.
        SwingUtilities.invokeLater(b::doClick);
    }

    public static void setText(JTextField field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    /** Fills the login dialog and presses Login. */
    public static void login(String login, String password) throws Exception {
        // The first showing dialog that holds a password field is taken as the login dialog; its
        // first other text field receives the login.
        JPasswordField pf = waitFor(() -> findShowing(Dialog.class, JPasswordField.class, x -> true), 10000);
        Container dialog = SwingUtilities.getWindowAncestor(pf);
        setText(find(dialog, JTextField.class, x -> !(x instanceof JPasswordField)), login);
        setText(pf, password);
        click(dialog, "Login");
    }

    /** Waits until the client has the tab with the caption. */
    public static Component tab(String caption) throws InterruptedException {
        return waitFor(() -> {
            JFrame f = frame();
            if (f == null)
                return null;
            // Uses the first tabbed pane in the frame; with no pane or no tab of that caption, the
            // wait continues for up to 15 s.
            javax.swing.JTabbedPane tabs = find(f, javax.swing.JTabbedPane.class, x -> true);
            int i = tabs == null ? -1 : tabs.indexOfTab(caption);
            return i < 0 ? null : tabs.getComponentAt(i);
        }, 15000);
    }
}
