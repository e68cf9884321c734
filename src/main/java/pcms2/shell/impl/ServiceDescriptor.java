/*
 * Identifies a service by its interface and an optional name, and serves as the map key in
 * Configurator. The constructor rejects any class that is not an interface extending Service. The
 * hash is precomputed as the class hash XOR the name hash, and equals matches on the same class
 * and name, where null equals only null.
 */
package pcms2.shell.impl;

import pcms2.framework.ComponentContext;
import pcms2.framework.Service;

public class ServiceDescriptor {
    private final String name;
    private final Class service;
    private final int hash;

	public ServiceDescriptor(String name, Class service) {
        if (Service.class.isAssignableFrom(service) && service.isInterface()) {
            this.name = name;
            this.service = service;
            if (name == null)
                this.hash = service.hashCode();
            else
                this.hash = service.hashCode() ^ name.hashCode();
        } else
            throw new ComponentContext.NotAServiceException(service.getName() + " is not a service");
	}

    public String getName() {
        return name;
    }

    public Class getService() {
        return service;
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ServiceDescriptor))
            return false;
        ServiceDescriptor d = (ServiceDescriptor)o;
        return service.equals(d.service)
        && (name == null ? d.name == null : name.equals(d.name));
    }

    /**
     * An unnamed descriptor prints as "null@" followed by the interface name.
     */
    public String toString() {
        return name + "@" + service.getName();
    }
}
