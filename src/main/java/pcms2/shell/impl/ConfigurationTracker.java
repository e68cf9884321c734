/*
 * Watches the configuration directories through a FileTracker, parses each matching XML file into
 * a Configuration keyed by filename, and turns file events into component actions according to the
 * file's start attribute. A file with start never is dropped and its component shut down. With
 * always, a new file starts its component and a changed one restarts it. Any other value shuts
 * down an existing component and binds the filename to the configuration's root type in the
 * configurator. ComponentWrapper reads configurations back through getConfiguration, and isStable
 * tells whether file events are still pending or being parsed.
 */
package pcms2.shell.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import pcms2.framework.config.Configuration;
import pcms2.framework.util.Duration;
import pcms2.shell.IConfigurationTracker;
import pcms2.shell.IFramework;
import pcms2.shell.impl.util.FileTracker;
import pcms2.shell.services.DOMToConfiguration;

public final class ConfigurationTracker extends AbstractPart implements
        FileTracker.IListener, IConfigurationTracker {

    private static final String DIRECTORIES_KEY = "configuration-dirs";

    private static final String EXTENSION_KEY = "configuration-extension";

    private static final String INTERVAL_KEY = "configuration-interval";

    private static final String DEFAULT_DIRECTORIES = "config";

    private static final String DEFAULT_EXTENSION = "xml";

    private static final String START_ATTRIBUTE = "start";

    private static final String NEVER_MODE = "never";

    private static final String ALWAYS_MODE = "always";

    private static final int DEFAULT_INTERVAL = 1 /* sec */* 1000 /* ms */;

    private final FileTracker tracker;

    /**
     * Maps filename to Configuration. Its monitor also guards the component actions in
     * processFile, and waiting threads are woken with notifyAll after each change.
     */
    private final Map configurations;

    /**
     * Number of processFile calls in progress, guarded by processing_lock; isStable needs it to be
     * zero.
     */
    private int processing = 0;

    private final Object processing_lock = new Object();

    public ConfigurationTracker(IFramework framework, Properties configuration) {

        super(framework, "$CT");
        log.global(message("Starting"));

        // Creates file tracker
        tracker = new FileTracker();
        tracker.addListener(this);

        // Local fields
        this.configurations = new HashMap();

        // Everything is ready (except of configuration)
        configure(configuration);

        log.global(message("Started"));
    }

    /**
     * Missing keys fall back to defaults with a warning. The extension gets a leading dot, so xml
     * and .xml both track .xml files. An unparsable interval keeps the 1000 ms default because the
     * assignment never happens, a negative one is reset to it, and zero is accepted.
     */
    private void configure(Properties configuration) {

        String extension, directories, temp;

        // extension
        extension = configuration.getProperty(EXTENSION_KEY);
        if (extension == null) {
            log.warning(message("ExtensionNotSpecified", EXTENSION_KEY,
                    DEFAULT_EXTENSION));
            extension = DEFAULT_EXTENSION;
        }
        if (!extension.startsWith("."))
            extension = "." + extension;

        // directories
        directories = configuration.getProperty(DIRECTORIES_KEY);
        if (directories == null) {
            log.warning(message("DirectoriesNotSpecified", DIRECTORIES_KEY));
            directories = DEFAULT_DIRECTORIES;
        }
        tracker.addTrackingRegion(directories, extension);

        // interval
        long interval = DEFAULT_INTERVAL;

        temp = configuration.getProperty(INTERVAL_KEY);
        if (temp == null)
            log.warning(message("IntervalNotSpecified", INTERVAL_KEY));
        else {
            try {
                interval = Duration.parseMillis(temp);
            } catch (NumberFormatException e) {
                log.warning(message("WrongIntervalSpecified", temp));
            }

            if (interval < 0L) {
                log.warning(message("WrongIntervalSpecified", temp));
                interval = DEFAULT_INTERVAL;
            }
        }
        tracker.setInterval(interval);
        log.global(message("UsingInterval", new Long(interval)));
    }

    /**
     * Starts polling; events it reports are handled only while the inherited running flag is set.
     */
    public void start() {
        tracker.start();
    }

    /**
     * E.g. config\judge.v2.xml: backslashes count as separators when finding the last one, giving
     * judge.v2.xml, and everything from the first dot is dropped, giving judge. A name without
     * separators or dots comes back unchanged.
     */
    public String getShortComponentName(String component_name) {

        // select last separator (/ or \)
        component_name = component_name.substring(component_name.replace('\\',
                '/').lastIndexOf('/') + 1);
        // remove extension
        int index = component_name.indexOf('.');
        if (index >= 0)
            component_name = component_name.substring(0, index);
        return component_name;
    }

    /**
     * Only a known filename shuts its component down and unbinds it, but the shell manager is told
     * to remove the component in every case, including after read or parse errors.
     */
    private void removeConfiguration(String filename) {
        synchronized (configurations) {
            if (configurations.remove(filename) != null) {
                framework.getComponentManager().shutdownComponent(filename);
                framework.getConfigurator().bindFilename(filename, null);
            }
        }
        framework.getShellManager().removeComponent(filename);
    }

    /**
     * Parses on the calling thread, either the tracker's or one inside getConfiguration; a read or
     * parse failure is treated like a removed file.
     */
    private void processFile(final String filename) {

        try {
            InputStream stream;

            Configuration configuration;

            // Trying to load configuration
            try {
                synchronized (processing_lock) {
                    // Counted before the file is opened, so isStable already sees the work; the
                    // matching decrement is in the outer finally.
                    processing++;
                }

                stream = new FileInputStream(filename);
                try {
                    Document document;
                    // Shared document builder, access is synchronized
                    synchronized (documentBuilder) {
                        document = documentBuilder.parse(stream);

                        Element root = document.getDocumentElement();

                        configuration = DOMToConfiguration.convertElement(root,
                                filename);
                    }
                } finally {
                    stream.close();
                }
            } catch (final IOException e) {
                log.error(message("CannotReadConfigFile", filename, e
                        .getMessage()));
                removeConfiguration(filename);
                return;
            } catch (final SAXException e) {
                log.error(message("CannotParseConfigFile", filename, e
                        .getMessage()));
                removeConfiguration(filename);
                return;
            }

            // The shell manager learns of the file before the mode is examined, so a never file is
            // added and then removed again.
            framework.getShellManager().addComponent(filename);

            // TakeStartAttribute (mode)
            String mode = configuration.get(START_ATTRIBUTE);

            synchronized (configurations) {

                // Calling equals on the constant tolerates a missing start attribute, which falls
                // through to the last branch.
                if (NEVER_MODE.equals(mode)) {
                    removeConfiguration(filename);
                    configurations.notifyAll();
                } else {
                    // Register configuration
                    boolean new_file = configurations.put(filename,
                            configuration) == null;
                    configurations.notifyAll();

                    // If mode is always then (re)start in either case
                    if (ALWAYS_MODE.equals(mode)) {
                        // new_file is true when put found no earlier configuration for this
                        // filename.
                        if (new_file)
                            framework.getComponentManager().startupComponent(
                                    filename);
                        else
                            framework.getComponentManager().restartComponent(
                                    filename);
                    }

                    // Otherwise, stop an existing component and bind by type
                    else {
                        // E.g. a re-saved file without a start attribute: the old configuration is
                        // replaced, the filename is unbound and its component shut down, then it
                        // is bound again to the new root type.
                        if (!new_file) {
                            framework.getConfigurator().bindFilename(filename,
                                    null);
                            framework.getComponentManager().shutdownComponent(
                                    filename);
                        }
                        framework.getConfigurator().bindFilename(filename,
                                configuration.getType());
                    }
                }
            }
        } finally {
            synchronized (processing_lock) {
                processing--;
            }
        }

    }

    public void fileAdded(String filename) {

        if (running) {
            log.info(message("ConfigAdded", filename));
            processFile(filename);
        }
    }

    public void fileRemoved(String filename) {

        if (running) {
            log.info(message("ConfigRemoved", filename));
            removeConfiguration(filename);
        }
    }

    public void fileChanged(String filename) {

        if (running) {
            log.info(message("ConfigChanged", filename));
            processFile(filename);
        }
    }

    // ////////////////////// Configuration access ////////////////////////

    public Configuration getConfiguration(String filename) {

        Object result;

        // A cached configuration is returned as is. On a miss the file is parsed synchronously,
        // and the entry processFile stored is taken back out of the map, so it is returned without
        // staying cached. The result is null if the file could not be read or says start never.
        synchronized (configurations) {
            // Tries to get configuration
            result = configurations.get(filename);

            if (result == null) {
                // Tries to process file (sync)
                processFile(filename);

                // Now configuration must be
                result = configurations.remove(filename);
            }
        }

        return (Configuration) result;
    }

    /**
     * Stable only when the tracker has no queued file events and no processFile call is running.
     */
    public boolean isStable() {

        if (tracker.hasUnprocessedEvents())
            return false;

        boolean idle;
        synchronized (processing_lock) {
            idle = (processing == 0);
        }

        return idle;
    }

    public void shutdown() {
        super.shutdown();
        tracker.removeListener(this);
        tracker.shutdown();
    }
}
