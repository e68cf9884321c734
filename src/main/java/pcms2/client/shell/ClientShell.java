/*
 * Boots the client. It parses an XML configuration file, converts the root element into a
 * Configuration tree and opens the shell log. It then creates each component child in document
 * order and starts it through a ClientComponentWrapper. Components share one registry of services
 * keyed by name and interface class. Any setup error, duplicate registration or missing service is
 * printed or logged and ends the process with exit status 1.
 */
package pcms2.client.shell;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import pcms2.framework.ComponentObject;
import pcms2.framework.Service;
import pcms2.framework.config.Configuration;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.log.Log;
import pcms2.framework.util.Localizer;

public class ClientShell extends Localizer {
    
    private static final String COMPONENT_ELEMENT = "component";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String CLASS_ATTRIBUTE = "class";
    
    private DocumentBuilder documentBuilder;
    private Map services;
    private Log log;
    private Configuration config;
    
    public static void main(String[] args) {
        // Uses "client.xml" in the working directory when no argument is given.
        new ClientShell(args.length > 0 ? args[0] : "client.xml");
    }
    
    public ClientShell(String clientFile) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // With external general and parameter entities turned off, the parser does not pull in
            // external files while it reads the configuration.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; keep its defaults
        }
        try {
            documentBuilder = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            System.out.println(message("cannot.create.document.builder", e.getMessage()));
            terminate();
        }
        
        Document configDoc = null;
        try (FileInputStream in = new FileInputStream(clientFile)) {
            configDoc = documentBuilder.parse(in);
        } catch (SAXException e) {
            System.out.println(message("cannot.parse.configuration.file", clientFile));
            e.printStackTrace();
            terminate();
        } catch (IOException e) {
            System.out.println(message("cannot.parse.configuration.file", clientFile));
            e.printStackTrace();
            terminate();
        }
        
        // Every location in the tree starts with the file path, so the first component under the
        // default file is located at "client.xml.component[1]".
        config = DOMToConfiguration.convertElement(configDoc.getDocumentElement(), clientFile);
        
        try {
            // The log is created only after the configuration has been read, so failures before
            // this point go only to standard output.
            log = new ClientLog("shell");
        } catch (IOException e) {
            System.out.println(message("cannot.parse.configuration.file", clientFile));
            e.printStackTrace();
            terminate();
        }
        
        services = new HashMap();
        
        Configuration[] components = config.getChildrenByType(COMPONENT_ELEMENT);
        for (int i = 0; i < components.length; i++) {
            Configuration cconf = components[i];
            String className = null;
            try {
                // A component without a class attribute is fatal; the index i in the message
                // counts from 0 among the component elements.
                className = cconf.getString(CLASS_ATTRIBUTE);
            } catch (ConfigurationException e) {
                log.fatal(message("class.name.not.specified", new Integer(i)), e);
                terminate();
            }
            
            try {
                // Class.forName and newInstance need the class on the classpath with an accessible
                // no-argument constructor. Each component is started inside loadComponent, so its
                // startComponent returns before the next class is loaded.
                loadComponent(cconf.getString(NAME_ATTRIBUTE), Class.forName(className), cconf);
            } catch (ConfigurationException e) {
                log.fatal(message("component.name.not.specified", new Integer(i), className), e);
                terminate();
            } catch (InstantiationException e) {
                log.fatal(message("cannot.instantiate.class", className), e);
                terminate();
            } catch (IllegalAccessException e) {
                log.fatal(message("illegal.access", className), e);
                terminate();
            } catch (ClassNotFoundException e) {
                log.fatal(message("class.not.found", className), e);
                terminate();
            } catch (IOException e) {
                log.fatal(message("io.error.in.component.init"), e);
                terminate();
            }
        }
    }

    private void loadComponent(String name, Class clazz, Configuration config) throws InstantiationException, IllegalAccessException, IOException {
        // The shell does not keep the wrapper; constructing it is what starts the component.
        new ClientComponentWrapper(name, this, config, (ComponentObject)clazz.newInstance());
    }
    
    public void registerService(String name, Class clazz, Service provider) {
        Key key = new Key(name, clazz);
        // Registering the same name and class twice ends the process, so the first provider is
        // never replaced.
        if (services.containsKey(key)) {
            log.fatal(message("service.already.registered", name, clazz));
            terminate();
        }
        
        services.put(key, provider);
    }
    
    public Service lookupService(String name, Class clazz) {
        Key key = new Key(name, clazz);
        // A lookup succeeds only for a service already registered under the same name and class,
        // so the registering component must have done so before this call runs.
        if (! services.containsKey(key)) {
            log.fatal(message("service.not.registered", name, clazz));
            terminate();
        }
         
        return (Service)services.get(key);
    }
    
    public Log getLog() {
        return log;
    }

    public void terminate() {
        // A non-zero status lets scripts and supervisors see the fatal error.
        System.exit(1);
    }
    
    // Service registry key: service name (may be null) plus interface class
    private static final class Key {
        public final String name;
        public final Class clazz; 

        public Key(String name, Class clazz) {
            this.name = name;
            this.clazz = clazz; 
        }

        /**
         * Keys are equal when their classes are equal and their names are both null or equal;
         * clazz must not be null, because equals and hashCode call methods on it.
         */
        public boolean equals(Object o) {
            if (! (o instanceof Key)) return false;
            Key key = (Key)o;

            if (! clazz.equals(key.clazz)) return false;
            if (name == null ? key.name != null : ! name.equals(key.name)) return false;

            return true;
        }

        public int hashCode() {
            // Consistent with equals; a null name adds 0 to the class hash.
            return (name != null ? name.hashCode() : 0) + clazz.hashCode();
        }
    }
}
