/*
 * Loads component descriptions when constructed and then answers lookups by root name and by
 * service. The constructor reads the comma-separated resource names from the
 * "components-description" property, falling back to a default path when it is absent. It parses
 * every matching resource on the class path as XML and records each valid "component" element
 * under its root name, with its class name and declared service interfaces. Later, bindFilename
 * ties a filename to the services of one root, and getFilenameByService looks up that filename,
 * waiting while the configuration tracker is not yet stable. The roots and services maps are each
 * guarded by synchronizing on the map itself, and services also serves as the wait/notify monitor.
 */
package pcms2.shell.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

import pcms2.framework.ComponentContext;
import pcms2.framework.config.Configuration;
import pcms2.shell.IConfigurationTracker;
import pcms2.shell.IConfigurator;
import pcms2.shell.IFramework;
import pcms2.shell.services.DOMToConfiguration;

/**
 * Основной класс парсинга XML файла с компонентом. При добавлении также
 *  проверка на наличие дублирующих сервисов.
 */
public final class Configurator extends AbstractPart implements IConfigurator {
	/**
	 * Element and attribute names expected in a description file: a "components" root element
	 * holding "component" elements with "root" and "class" attributes, each holding "service"
	 * elements with "class" and an optional "name".
	 */
	private static final String SERVICE_KEY = "service";
	private static final String COMPONENT_KEY = "component";
	private static final String COMPONENTS_KEY = "components";
	private static final String COMPONENT_CLASS_ATTRIBUTE = "class";
	private static final String SERVICE_CLASS_ATTRIBUTE = "class";
	private static final String SERVICE_NAME_ATTRIBUTE = "name";
	private static final String ROOT_ELEMENT_ATTRIBUTE = "root";
	/**
	 * The property value may list several resource paths separated by commas; each path is
	 * resolved with getResources, so one path present in several class path entries yields several
	 * files.
	 */
	private static final String FILENAMES_KEY = "components-description";
	private static final String DEFAULT_FILENAMES = "META-INF/components.xml";

	/**
	 * Maps a root element name to its RootInformation; the first declaration of a name wins and
	 * later ones are only logged.
	 */
	private final Map roots;
	/**
	 * Maps a ServiceDescriptor to the filename bound by bindFilename; getFilenameByService waits
	 * on this map until an entry appears.
	 */
	private final Map services;

	/**
	 * Установка параметров из конфигурационного файла.
	 * @param configuration - банка параметров.
	 */
	public Configurator(IFramework framework, Properties configuration) {
		super(framework, "$CF");

        log.global(message("Starting"));
		roots = new HashMap();
		services = new HashMap();
		// Both maps must be created before this call, because configure fills roots through
		// loadDescription.
		configure(configuration);
        log.global(message("Started"));
	}

    /**
     * For a value of "a.xml, b.xml", the tokens are "a.xml" and " b.xml", and trimming turns the
     * second into "b.xml"; an IOException for one name is logged and that name is skipped.
     */
    private void configure(Properties configuration) {
        String filenames = configuration.getProperty(FILENAMES_KEY);
        if (filenames == null) {
            log.warning(message("FilenamesNotSpecified", FILENAMES_KEY, DEFAULT_FILENAMES));
            filenames = DEFAULT_FILENAMES;
        }
        StringTokenizer tokenizer = new StringTokenizer(filenames, ",");
        while (tokenizer.hasMoreElements()) {
            String filename = tokenizer.nextToken().trim();

            ClassLoader classLoader
                    = getClass().getClassLoader();
            // getClassLoader returns null for classes loaded by the bootstrap loader, so the
            // system loader is used instead.
            if (classLoader == null)
                classLoader = ClassLoader.getSystemClassLoader();

            Enumeration resources;
            try {
                resources = classLoader.getResources(filename);
            } catch (IOException e) {
                log.error(message("CannotFindDescriptions", filename, e.getMessage()));
                continue;
            }
            while (resources.hasMoreElements())
                readDescriptions((URL)resources.nextElement());
        }
    }

	/**
	 * Appends a descriptor to the component's list, or logs and skips the entry when the class
	 * attribute is missing, the class cannot be loaded, or it is not a Service interface; the
	 * component is still registered with its remaining services.
	 */
	private void loadServiceDescription(List services, Configuration description) {
        String class_name = description.get(SERVICE_CLASS_ATTRIBUTE);
        if (class_name == null) {
            log.error(message("ServiceClassNotSpecified", description, SERVICE_CLASS_ATTRIBUTE));
            return;
        }

        Class clazz;
        try {
            // Catching Throwable also covers linkage and initialization errors thrown while
            // loading the class.
            clazz = Class.forName(class_name);
        } catch (Throwable e) {
            log.error(message("ServiceClassNotFound", description, class_name), e);
            return;
        }

        String name = description.get(SERVICE_NAME_ATTRIBUTE);

        try {
            // A null name is allowed and yields an unnamed descriptor; the constructor throws
            // NotAServiceException unless the class is an interface extending Service.
            services.add(new ServiceDescriptor(name, clazz));
        } catch (ComponentContext.NotAServiceException e) {
            log.error(message("NotAServiceClass", description, class_name));
        }
    }

    /**
     * Registers one "component" element, which needs a root and a class attribute plus a loadable
     * class; otherwise the element is logged and dropped.
     */
    private void loadDescription(Configuration description)
    {
        String root = description.get(ROOT_ELEMENT_ATTRIBUTE);
        if (root == null) {
            log.error(message("RootElementNotSpecified", description, ROOT_ELEMENT_ATTRIBUTE));
            return;
        }
        String class_name = description.get(COMPONENT_CLASS_ATTRIBUTE);
        if (class_name == null) {
            log.error(message("ComponentClassNotSpecified", description, COMPONENT_CLASS_ATTRIBUTE));
            return;
        }
        try {
            // The class is only loaded to prove that it exists, and the Class object is discarded;
            // Class.forName also initializes it.
            Class.forName(class_name);
        } catch (Throwable e) {
            log.error(message("ComponentClassNotFound", description, class_name), e);
            return;
        }

        Configuration nodes[] = description.getChildren();
        List services = new ArrayList();
        // A child that is not a "service" element is logged and ignored, and the remaining
        // children are still processed.
        for (int i = 0; i < nodes.length; i ++)
            if (SERVICE_KEY.equals(nodes[i].getType()))
                loadServiceDescription(services, nodes[i]);
            else
                log.error(message("NotAService", SERVICE_KEY));

        RootInformation root_info = new RootInformation(
                class_name,
                (ServiceDescriptor[])services.toArray(new ServiceDescriptor[services.size()]),
                description);

        boolean declared;
        // The check and the put happen under one lock, so two concurrent declarations of the same
        // root cannot both succeed; the logging happens outside the lock.
        synchronized (roots) {
            if (roots.containsKey(root))
                declared = false;
            else {
                roots.put(root, root_info);
                declared = true;
            }
        }

        if (declared)
            log.info(message("RootDeclared", root));
        else
            log.error(message("RootAlreadyExist", description, root));
    }

	/** Открывает и парсит файл конфигурации. */
	private void readDescriptions(URL url)
	{
		// Parses the resource with the inherited documentBuilder and converts its root element
		// into a Configuration tagged with the URL string. The stream is closed in finally even
		// when parsing fails, and a read or parse error abandons only this file.
		Configuration configuration;

        log.info(message("LoadingDescriptions", url));
		try {
			InputStream stream = url.openStream();
			try {
                configuration = DOMToConfiguration.convertElement(
                    documentBuilder.parse(stream).getDocumentElement(), url.toString());
			} finally {
				stream.close();
			}
		} catch (IOException e) {
            log.error(message("CannotReadDescriptionFile", url, e.getMessage()));
            return;
		} catch (SAXException e) {
            log.error(message("CannotParseDescriptionFile", url, e.getMessage()));
            return;
		}

		// A file whose root element is not "components" is skipped entirely.
		if (!COMPONENTS_KEY.equals(configuration.getType())) {
            log.error(message("NotADescriptionFile", COMPONENTS_KEY));
            return;
        }

        Configuration nodes[] = configuration.getChildren();
		for (int i = 0; i < nodes.length; i ++)
            if (COMPONENT_KEY.equals(nodes[i].getType()))
                loadDescription(nodes[i]);
            else
                log.error(message("NotADescription", COMPONENT_KEY));
	}

	/**
	 * Returns null for an undeclared root; only the map lookup needs the lock, because
	 * RootInformation fields are final.
	 */
	public String getClassByRoot(String root) {
        RootInformation info;
        synchronized(roots) {
            info = (RootInformation)roots.get(root);
        }
        if (info == null)
            return null;
        else
            return info.class_name;
	}

    public Configuration getDescriptorByRoot(String root) {
        RootInformation info;
        synchronized(roots) {
            info = (RootInformation)roots.get(root);
        }
        if (info == null)
            return null;
        else
            return info.descriptor;
    }

	/**
	 * Building the descriptor throws NotAServiceException when the class is not a Service
	 * interface. A null name matches only declarations that have no name.
	 */
	public String getFilenameByService(String name, Class service) {
        ServiceDescriptor descriptor = new ServiceDescriptor(name, service);
        IConfigurationTracker tracker = framework.getConfigurationTracker();
        log.debug("Lookup service declaration " + descriptor);

        Object result = null;
        try {
            synchronized(services) {
                // wait releases the services monitor, so bindFilename can add entries and call
                // notifyAll to wake this loop early; otherwise the loop rechecks every 100 ms.
                // Once the tracker reports stable, an absent service yields null.
                while (!services.containsKey(descriptor)
                && !tracker.isStable())
                    services.wait(100);

                result = services.get(descriptor);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns with result still null.
            Thread.currentThread().interrupt();
        }
        log.debug("Declarator for service "
            + descriptor
            + (result != null ? " = " + result : " not found"));
        return (String)result;
	}

    public void bindFilename(String filename, String root) {
        synchronized(services) {
            // Collection.remove deletes one matching entry per call, so the loop repeats until
            // every service bound to this filename has been unbound; rebinding a file therefore
            // replaces its earlier services.
            Collection values = services.values();
            while (values.remove(filename));
        }
        // A null root, or an undeclared root, only unbinds the filename.
        if (root == null)
            return;

        RootInformation info;
        synchronized(roots) {
            info = (RootInformation)roots.get(root);
        }
        if (info == null)
            return;

        for (int i = 0; i < info.services.length; i ++) {
            synchronized(services) {
                // A service already bound to another file keeps its first binding and the conflict
                // is only logged.
                String prev = (String)services.get(info.services[i]);
                if (prev == null)
                    services.put(info.services[i], filename);
                else
                    log.error(message("ServiceAlreadyDeclared", info.services[i], prev));

                // Waiters in getFilenameByService are woken after each service, including on a
                // conflict.
                services.notifyAll();
            }
        }
    }

    /**
     * An immutable record built by loadDescription: the component class name, its service
     * descriptors and the raw description element.
     */
    private static final class RootInformation {
        public final String class_name;
        public final ServiceDescriptor services[];
        public final Configuration descriptor;
        
        public RootInformation(String class_name, ServiceDescriptor services[], Configuration descriptor) {
            this.class_name = class_name;
            this.services = services;
            this.descriptor = descriptor;
        }
    }
}
