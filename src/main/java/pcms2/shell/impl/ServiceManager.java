package pcms2.shell.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import pcms2.framework.ComponentContext;
import pcms2.framework.Service;
import pcms2.services.shell.ShellManagementService;
import pcms2.shell.IFramework;
import pcms2.shell.IServiceManager;

/**
 * Реализация менеджера сервисов фреймворка.
 * 
 */
final class ServiceManager extends AbstractPart implements IServiceManager {
    /**
     * Зарегистрированные сервисы.
     */
    private final Map services;
    /**
     * Список сервисов зарегистрированных контекстом.
     */
    private final Map contexts_services;

    /**
     * Создает новый экземпляр сервисного менеджера.
     * 
     * @param framework Фреймворк.
     */
    public ServiceManager(IFramework framework) {
        super(framework, "$SM");
        log.global(message("Starting"));
        services = new HashMap();
        contexts_services = new HashMap();
        log.global(message("Started"));
    }

    /**
     * Регистрирует сервис.
     * 
     * @param context Контекст, регистрирующий сервис.
     * @param name Имя сервиса.
     * @param service Интерфейс сервиса.
     * @param implementation Реализация сервиса.
     */
    public void registerService(Object context,
                                String name, Class service, Service implementation) {

        // The implementation must be an instance of the requested interface. This check runs
        // before anything is recorded, so a rejected call leaves no trace. A null implementation
        // throws NullPointerException here.
        if (!service.isAssignableFrom(implementation.getClass()))
            throw new ComponentContext.WrongImplementationException(message("WrongImplementation",
                    implementation, service));

        // Registrations are keyed by the name and the interface together.
        ServiceDescriptor descriptor = new ServiceDescriptor(name, service);

        synchronized (services) {
            // A second registration under an equal descriptor throws, and the message reports the
            // class of the service already registered.
            if (services.containsKey(descriptor))
                throw new ComponentContext.ServiceAlreadyRegisteredException(message("ServiceAlreadyRegistered",
                        descriptor, services.get(descriptor).getClass()));

            // Export runs under the same lock as the check, so a second registration cannot pass
            // it meanwhile, and before the service becomes visible to lookups. If it throws,
            // nothing is registered.
            framework.getExportedObjectManager().exportObject(context, implementation);

            services.put(descriptor, implementation);
        }
        log.info(message("ServiceRegistered",
                descriptor, context));

        synchronized (services) {
            // Wakes any thread waiting on the services monitor once the new entry is in place.
            services.notifyAll();
        }

        synchronized (contexts_services) {
            // Descriptors are remembered per context so that stopServices can remove everything
            // that context registered. The set is created on the context's first registration.
            Set set = (Set) contexts_services.get(context);
            if (set == null) {
                set = new HashSet();
                contexts_services.put(context, set);
            }
            set.add(descriptor);
        }
    }

    /**
     * Находит сервис с заданным именем и типом.
     * 
     * @param name Имя сервиса.
     * @param service Тип сервиса.
     * @return Экземпляр введеного сервиса.
     * @exception ComponentContext.ServiceNotFoundException Если такой сервис не
     * зарегистрирован и не появился после попытки подгрузить его компонент.
     */
    public Service lookupService(String name, Class service) {
        /**
         * Если запрошен сервис управления оболочкой - выдаем его сразу,
         * без поиска среди зарегистрированных сервисов.
         */
        if (name == null && ShellManagementService.class.equals(service))  {
            // A null name with the ShellManagementService type bypasses the registry. The shell
            // manager's service is exported with a null context on every such call.
            ShellManagementService s =
                framework.getShellManager().getShellManagementService();
            framework.getExportedObjectManager().exportObject(null, s);
            return s;
        }
        
        ServiceDescriptor descriptor = new ServiceDescriptor(name, service);

        Service implementation;
        synchronized (services) {
            implementation = (Service) services.get(descriptor);
        }

        /**
         * Попытаемся, сразу же, подгрузить нужный сервисный компонент.
         */
        if (implementation == null) {
            // The service is not registered yet, but the configurator may name a component that
            // provides it. Starting that component now can register the service.
            String component =
                    framework.getConfigurator().getFilenameByService(name,
                            service);
            if (component != null) {
                log.global(message("AutoloadComponent",
                        component));
                framework.getComponentManager().startupComponentNow(component);
            }

            /**
             * Дополнительно проверим наличие сервиса.
             */
            synchronized (services) {
                // Read again because the component started above may have registered the service
                // meanwhile.
                implementation = (Service) services.get(descriptor);
            }

        }

        // Reached both when no component provides the service and when the started component did
        // not register it.
        if (implementation == null)
            throw new ComponentContext.ServiceNotFoundException(message("ServiceNotFound",
                    descriptor));

        return implementation;
    }

    /**
     * Останавливает все сервисы, запущенные заданным контекстом.
     * 
     * @param context Контекст, зарегистрировавший сервисы.
     */
    public void stopServices(Object context) {
        synchronized (contexts_services) {
            // The set is taken out, so a later stop of the same context removes nothing that
            // another context registered since.
            Set set = (Set) contexts_services.remove(context);
            if (set != null) {
                for (Iterator i = set.iterator(); i.hasNext();) {
                    ServiceDescriptor d = (ServiceDescriptor) i.next();
                    // Locks are taken in the order contexts_services, then services.
                    // registerService never holds both at once.
                    synchronized (services) {
                        services.remove(d);
                    }
                    log
                            .info(message("ServiceStopped",
                                    d, context));
                }
            }
        }
    }

    /**
     * The answer can be outdated as soon as the lock is released.
     */
    public boolean isRegistred(String name, Class service) {
        ServiceDescriptor d = new ServiceDescriptor(name, service);
        synchronized (services) {
            return services.containsKey(d);
        }
    }
}
