/*
 * Creates the shell parts from one Properties object, wires them together and keeps them for the
 * getters. The constructor sets the default locale, builds the parts in a fixed order, registers a
 * JVM shutdown hook, starts the component manager and the configuration tracker, and starts a
 * daemon console that reads commands from standard input. Each part receives this while the
 * constructor is still running, so a getter called from a part's constructor returns null for any
 * part created after it. The shutdown hook stops the parts in its own fixed order.
 */
package pcms2.shell.impl;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import pcms2.framework.ri.Log4jLog;
import pcms2.framework.util.Localizer;
import pcms2.shell.IComponentManager;
import pcms2.shell.IConfigurationTracker;
import pcms2.shell.IConfigurator;
import pcms2.shell.IExportedObjectManager;
import pcms2.shell.IFramework;
import pcms2.shell.IServiceManager;
import pcms2.shell.IShellManager;
import pcms2.shell.IThreadManager;

/**
 * Интерфейс компонента с фреймворком.
 */
public final class Framework extends Localizer implements IFramework {
    /** Имя параметра. */
    private final String KEY_LOCALE = "locale";

    /**
     * The "shell" log is shared with ConsoleThread through framework.log.
     */
    private final Log4jLog log = new Log4jLog("shell");
    private final ConfigurationTracker configuration_tracker;
    private final ComponentManager component_manager;
    private final ServiceManager service_manager;
    private final ExportedObjectManager exported_object_manager;
    private final ThreadManager thread_manager;
    private final ShellManager shell_manager;
    private final Configurator configurator;
    private final ShutdownHook shutdown_hook;

    /**
     * Splits the value on underscores: "ru_RU" gives language "ru", country "RU" and an empty
     * variant. When the property is absent, the JVM default locale is kept and a warning is
     * logged.
     */
    private void setLocale(Properties configuration) {
        String locale_name = configuration.getProperty(KEY_LOCALE);
        if (locale_name == null)
            log.warning(message("LocaleNotSpecified", KEY_LOCALE));
        else {
            StringTokenizer tokenizer = new StringTokenizer(locale_name, "_");
            String language = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            String country = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            String variant = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
            Locale.setDefault(new Locale(language, country, variant));
        }
        log.global(message("UsingLocale", Locale.getDefault()));
    }

    public Framework(Properties configuration) {
        log.global(message("_StartingFramework"));

        setLocale(configuration);
        // Configurator is created before ConfigurationTracker, but it only reads the tracker
        // inside getFilenameByService, which is called after construction.
        shell_manager = new ShellManager(this);
        thread_manager = new ThreadManager(this, configuration);
        configurator = new Configurator(this, configuration);
        exported_object_manager = new ExportedObjectManager(this);
        service_manager = new ServiceManager(this);
        component_manager = new ComponentManager(this, configuration);
        configuration_tracker = new ConfigurationTracker(this, configuration);

        shutdown_hook = new ShutdownHook(this);
        Runtime.getRuntime().addShutdownHook(shutdown_hook);

        // The component manager is started only after every part exists, and the configuration
        // tracker is started after it.
        component_manager.start();
        configuration_tracker.start();
        (new ConsoleThread(this)).start();

        log.global(message("Started"));
    }

    public Log4jLog getLog() {
        return log;
    }

    public IServiceManager getServiceManager() {
        return service_manager;
    }

    public IExportedObjectManager getExportedObjectManager() {
        return exported_object_manager;
    }

    public IComponentManager getComponentManager() {
        return component_manager;
    }

    public IConfigurationTracker getConfigurationTracker() {
        return configuration_tracker;
    }

    public IConfigurator getConfigurator() {
        return configurator;
    }

    public IThreadManager getThreadManager() {
        return thread_manager;
    }

    public IShellManager getShellManager() {
        return shell_manager;
    }

    /**
     * Stops services first and the thread manager last; a new part needs a place in this sequence.
     */
    private final void shutdown() {
        service_manager.shutdown();
        exported_object_manager.shutdown();
        component_manager.shutdown();
        configuration_tracker.shutdown();
        thread_manager.shutdown();
    }

    /**
     * Runs when the JVM exits normally, including through the console "quit" command, but not
     * after Runtime.halt.
     */
    private static final class ShutdownHook extends Thread {
        private final Framework framework;

        public ShutdownHook(Framework framework) {
            super("ShellShutdownHook");
            this.framework = framework;
        }
        public void run() {
            framework.shutdown();
        }
    }

    /**
     * Marked as a daemon so that it does not keep the JVM alive. It reads whitespace-separated
     * words and dispatches them as commands until input ends.
     */
    static final class ConsoleThread extends Thread {
        private final Framework framework;

        public ConsoleThread(Framework framework) {
            super("ShellConsole");
            this.framework = framework;
            setDaemon(true);
        }

        private void showThreads() {
            Field field;
            try {
                // Reads Thread's private "target" field to show the Runnable class. If the field
                // does not exist or is not accessible, threads are listed without it.
                field = Thread.class.getDeclaredField("target");
                field.setAccessible(true);
            } catch (NoSuchFieldException | RuntimeException e) {
                field = null;
            }

            ThreadGroup tgroup;
            // Walks up to the root thread group so that threads from every group are listed.
            for (tgroup = Thread.currentThread().getThreadGroup(); tgroup.getParent() != null; tgroup = tgroup.getParent());
            // activeCount is only an estimate, and enumerate silently drops threads that do not
            // fit, so the array is twice that size.
            Thread threads[] = new Thread[tgroup.activeCount() * 2];
            tgroup.enumerate(threads);
            framework.log.global("------------------- THREADS -------------------");
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < threads.length; i ++)
                if (threads[i] != null) {
                    buffer.setLength(0);
                    buffer.append(threads[i]);
                    if (threads[i].isDaemon())
                        buffer.append(" D ");
                    // For a Thread subclass, the subclass name is appended; for a plain Thread,
                    // the Runnable class name from the reflected field is appended when one is
                    // set.
                    if (threads[i].getClass() != Thread.class) {
                        buffer.append(" \t");
                        buffer.append(threads[i].getClass().getName());
                    }
                    try {
                        if (field != null) {
                            if (field.get(threads[i]) != null) {
                                buffer.append(" \t");
                                buffer.append(field.get(threads[i]).getClass().getName());
                            }
                        }
                    } catch (IllegalAccessException e) {
                    }
                    framework.log.global(buffer.toString());
                }
        }

        private void showMemory() {
            Runtime runtime = Runtime.getRuntime();
            // Reports the Runtime figures, which are in bytes.
            framework.log.global(framework.message("memory.information",
                    new Long(runtime.totalMemory()),
                    new Long(runtime.freeMemory()),
                    new Long(runtime.maxMemory())));
        }

        /**
         * System.in.read returns one byte from 0 to 255, so each byte becomes one char without
         * multi-byte decoding.
         */
        private char readChar() throws IOException {
            int c = System.in.read();
            // End of input ends the console loop
            if (c < 0)
                throw new EOFException();
            return (char)c;
        }

        /**
         * Skips leading whitespace, then collects characters up to the next whitespace character,
         * which is consumed. The result therefore has at least one character.
         */
        private String readCommand() throws IOException {
            char ch = readChar();
            while (Character.isWhitespace(ch))
                ch = readChar();
            StringBuffer buffer = new StringBuffer();
            while (!Character.isWhitespace(ch)) {
                buffer.append(ch);
                ch = readChar();
            }
            return buffer.toString();
        }

        /**
         * True when s is a case-insensitive prefix of command: "Mem" matches "memory", but
         * "memoryx" does not.
         */
        private boolean isCommand(String s, String command) {
            return s.length() <= command.length()
            && command.substring(0, s.length()).equalsIgnoreCase(s);
        }

        public void run() {
            try {
                while (true) {
                    String command = readCommand();
                    // Only "halt" must be typed in full. The other commands accept prefixes and
                    // are tested in order, so "h" reaches help rather than halt, and "q" means
                    // quit. halt skips the shutdown hooks, whereas System.exit runs them.
                    if (command.equalsIgnoreCase("halt"))
                        Runtime.getRuntime().halt(0);
                    else if (isCommand(command, "quit")) {
                        (new Thread() {
                            public void run() { System.exit(0); }
                        }).start();
                    } else if (isCommand(command, "memory")) {
                        showMemory();
                    } else if (isCommand(command, "threads")) {
                        showThreads();
                    } else if (isCommand(command, "gc")) {
                        (new Thread(new Runnable() {
                            public void run()
                            {
                                System.gc();
                            }
                        })).start();
                    } else if (isCommand(command, "help") || isCommand(command, "?")) {
                        framework.log.global(framework.message("ConsoleHelp"));
                    } else {
                        framework.log.global(framework.message("UnknownCommand", command));
                        framework.log.global(framework.message("ConsoleHelp"));
                    }
                }
            } catch (IOException e) {
            }
        }
    }

}
