package pcms2.shell.impl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import pcms2.framework.ComponentContext;
import pcms2.framework.ComponentObject;
import pcms2.framework.IThread;
import pcms2.framework.config.Configuration;
import pcms2.framework.util.collections.Queue;
import pcms2.services.shell.IComponentHandle;
import pcms2.services.shell.ILogListener;
import pcms2.services.shell.IShellStateListener;
import pcms2.services.shell.LoggedMessage;
import pcms2.services.shell.ShellManagementService;
import pcms2.shell.IFramework;
import pcms2.shell.IShellManager;

/**
 * Реализация менеджера вывода и про состояние фреймворка через shell.
 * 
 * Класс предоставляет log4j Appender. При получении любого log4j сообщения
 * информация пересылается всем слушателям, зарегистрированным через
 * {@link ShellManagementService обертку} интерфейса.
 * 
 * <h2>Список загруженных компонентов</h2>
 * Список компонент хранится в этом классе для удобства.
 */
public final class ShellManager extends AbstractPart implements IShellManager, ShellManagementService {
    /**
     * Все зарегистрированные обработчики log4j событий.
     */
    final List log_listeners;
    /**
     * Все зарегистрированные обработчики изменений в составе и состоянии 
     * фреймворка.
     */
    final List shell_listeners;
    /**
     * Очередь log и shell событий.
     */
    private final Queue event_queue = new Queue();

    /**
     * Рабочий поток, обрабатывающий события в отдельном потоке.
     */
    private final LogWorker worker;
    /**
     * Компонента Appender-а.
     */
    private final LogAppender appender;
    /**
     * Список всех активных компонент и информация по ним.
     */
    private final Map components;

    /**
     * Создает новый экземпляр менеджера вывода.
     * 
     * @param framework Фреймворк.
     */
    public ShellManager(IFramework framework) {
        super(framework, "$MN");
        log_listeners = new LinkedList();
        shell_listeners = new LinkedList();
        components = new HashMap();
        appender = new LogAppender(this);
        // Listeners are called only from this worker thread. The appender and the component
        // methods just enqueue tasks, so listener code never runs on the caller's thread.
        worker = new LogWorker(this);
        // Started last, after the lists that the queued tasks reach through the manager have been
        // assigned.
        worker.start();
    }

    /**
     * Добавление слушателя log4j событий.
     * 
     * @param listener Слушатель.
     */
    public void addLogListener(ILogListener listener) {
        if (listener != null) {
            synchronized (log_listeners) {
                // Null is ignored. A listener added twice is called twice per event, and one
                // remove takes out only one occurrence.
                log_listeners.add(listener);
            }
        }
    }

    /**
     * Возвращает неинициализированный экземпляр аппендера.
     * 
     * @return Экземпляр.
     */
    public Appender getLogAppender() {
        // The same appender instance is returned on every call.
        return appender;
    }

    /**
     * Удаление слушателя log4j-событий.
     * 
     * @param listener Слушатель.
     */
    public void removeLogListener(ILogListener listener) {
        if (listener != null) {
            synchronized (log_listeners) {
                log_listeners.remove(listener);
            }
        }
    }

    /**
     * Добавляет компоненту в список.
     * 
     * @param component_name Полное имя загруженного компонета.
     */
    public void addComponent(String component_name) {
        ComponentHandle handle = new ComponentHandle(component_name);

        Object old_handle;

        synchronized (components) {
            // put replaces any existing handle. The load event (type 1) is posted only when the
            // name was new, so re-adding a loaded component posts nothing.
            old_handle = components.put(component_name, handle);
        }

        /**
         * Если элемент УЖЕ в списке, значит он все равно запущен не в первый раз.
         */
        if (old_handle == null)
            postShellEvent(handle, 1); // загрузка компоненты
    }

    /**
     * Удаляет компоненту из списка.
     * 
     * @param component_name Полное имя компоненты.
     */
    public void removeComponent(String component_name) {
        ComponentHandle handle;

        synchronized (components) {
            // Removing an unknown name posts nothing, so repeated removes produce a single unload
            // event.
            handle = (ComponentHandle) components.remove(component_name);
        }

        if (handle != null)
            postShellEvent(handle, 2); // выгрузка компоненты
    }

    /**
     * Вызывается при изменении состояния определенной компоненты.
     * 
     * @param component_name Полное имя компонента.
     */
    public void componentStateChanged(String component_name) {
        ComponentHandle handle;

        synchronized (components) {
            handle = (ComponentHandle) components.get(component_name);
        }

        // State changes of components that are not in the map are dropped.
        if (handle != null)
            postShellEvent(handle, 3); // изменение состояния компоненты
    }

    /**
     * Помещает информацию об изменение списка загруженных компонент в очередь 
     * событий для последующего сообщения всем обработчикам.
     * 
     * @param handle Хендл компоненты.
     * @param type Тип события {@link pcms2.services.shell.ShellEvent}.
     */
    private void postShellEvent(IComponentHandle handle, int type) {
        // Delivery happens later, on the worker thread, after this call returns.
        event_queue.push(new ShellEventTask(this, handle, type));
    }

    /**
     * Возвращает список загруженных в данный момент в фреймворк компонент.
     * 
     * @return Массив хендлов.
     */
    public IComponentHandle[] getComponents() {
        IComponentHandle[] handles;

        synchronized (components) {
            // Copied under the lock so callers can iterate the array without holding it.
            handles =
                    (IComponentHandle[]) components.values().toArray(new IComponentHandle[components
                            .size()]);
        }

        return handles;
    }

    /**
     * Добавляет обработчик изменения списка загруженных компонент фреймворка.
     * 
     * <p>Функция возвращает список уже загруженных в фреймворк компонент, причем 
     * список получается атомарно с добавлением обработчика.</p>
     * 
     * @param listener Обработчик.
     * @return Список всех загруженных компонент в фреймворк.
     */
    public IComponentHandle[] addShellStateListener(IShellStateListener listener) {
        if (listener != null) {
            // Holding the components lock while adding the listener means no component can be
            // added or removed between registration and the snapshot. addComponent posts its event
            // after releasing the lock, though, so the listener may still get a load event for a
            // component already in the returned array. The listeners lock is taken first, in the
            // order of the worker, whose listeners may call getComponents during delivery.
            synchronized (shell_listeners) {
                synchronized (components) {
                    shell_listeners.add(listener);
                    // getComponents takes the components lock again, which is allowed because it
                    // is reentrant.
                    return getComponents();
                }
            }
        }
        
        // A null listener is not added, but the snapshot is still returned.
        return getComponents();
    }

    /**
     * Удаляет созданный ранее обработчик событий фреймворка.
     * 
     * @param listener Обработчик.
     */
    public void removeShellStateListener(IShellStateListener listener) {
        if (listener != null) {
            synchronized (shell_listeners) {
                shell_listeners.remove(listener);
            }
        }
    }

    /**
     * Возвращает экземпляр сервиса управления.
     * 
     * @return Экземпляр сервиса.
     */
    public ShellManagementService getShellManagementService() {
        // The manager itself serves as the management service.
        return this;
    }

    /**
     * Захватывает все log4j-события и выполняет заданное действие для каждого 
     * зарегистрированного обработчика.
     */
    static final class LogAppender extends AppenderSkeleton {
        /**
         * Владелец.
         */
        final ShellManager manager;

        private LogAppender(ShellManager manager) {
            this.manager = manager;
        }

        /**
         * Добавляет новое log4j событие в очередь обработки менеджера.
         * 
         * @param event Данные о событии.
         */
        protected void append(LoggingEvent event) {
            /**
             * Обрезаем имя логгера до того момента, как появится точка и
             * оставшуюся часть используем как короткое имя компонеты, которая
             * обратилась (создала) логгер.
             */
            String name = event.getLoggerName();
            // Keeps the part after the last dot, so "a.b.Worker" gives "Worker". A name without a
            // dot is kept whole, since lastIndexOf returns -1 and the substring starts at 0.
            String component = name.substring(name.lastIndexOf('.') + 1);

            // Null when the event carries no throwable.
            Throwable t =
                    event.getThrowableInformation() == null ? null : event
                            .getThrowableInformation().getThrowable();

            LoggedMessage message =
                    new LoggedMessage(component, event.getLevel().toInt(),
                            event.getRenderedMessage(), t);
            
            // Only enqueues. Anything logged through this appender during delivery becomes a new
            // queued event instead of recursing.
            manager.event_queue.push(new LogEventTask(this, message));
        }

        /**
         * Holds no resources, so there is nothing to release.
         */
        public void close() {
        }

        /**
         * Messages are taken already rendered, so no layout is needed.
         */
        public boolean requiresLayout() {
            return false;
        }
    }

    /**
     * Каждая компонента описывается и представляется в интерфейсе оболочки с 
     * помощью нтерфеса {@link IComponentHandle} и реалтзации в этом классе.
     */
    private final class ComponentHandle implements IComponentHandle {
        /**
         * Короткое имя.
         */
        private final String short_name;
        /**
         * Полное имя.
         */
        private final String name;

        public ComponentHandle(String name) {
            this.name = name;
            // The short name is fixed at creation. The other getters ask the framework on every
            // call and reflect the state at that moment.
            this.short_name =
                ShellManager.this.framework.getConfigurationTracker().getShortComponentName(
                        name);
        }

        public String getName() {
            return short_name;
        }

        public String getFullName() {
            return name;
        }

        public Configuration getDescriptor() {
            return ShellManager.this.framework.getConfigurator().getDescriptorByRoot(
                    this.getConfiguration().getType());
        }

        public Configuration getConfiguration() {
            return ShellManager.this.framework.getConfigurationTracker().getConfiguration(
                    name);
        }

        public int getState() {
            return ShellManager.this.framework.getComponentManager().getComponentState(name);
        }

        public ComponentObject getComponent() {
            return ShellManager.this.framework.getComponentManager().getComponentInstance(
                    name);
        }

        public ComponentContext getContext() {
            return ShellManager.this.framework.getComponentManager().getComponentContext(
                    name);
        }

        public int getIncarnation() {
            return ShellManager.this.framework.getComponentManager().getComponentIncarnation(
                    name);
        }

        public IThread[] getThreads() {
            return ShellManager.this.framework.getThreadManager().getComponentThreads(name,
                    getIncarnation());
        }

        /**
         * Two handles are equal exactly when their full names are equal, which matches the key
         * used in the components map.
         */
        public int hashCode() {
            return name.hashCode();
        }

        public boolean equals(Object o) {
            if (o instanceof ComponentHandle)
                return name.equals(((ComponentHandle) o).name);
            else
                return false;
        }
    }

    /**
     * Данный класс реализует очередь обработки сообщений log4j. Данный поток 
     * запускается при создании экземпляра и продолжает работу до тех пор, пока
     * не будет прерван. При получении любого события в очереди данный поток их 
     * обрабатывает и вызывает обработчики log4j-событий.
     */
    private static final class LogWorker extends Thread {
        /**
         * Владелец.
         */
        private final ShellManager manager;

        public LogWorker(ShellManager manager) {
            super("LogWorker");
            this.manager = manager;
        }

        /**
         * Runs until interrupted while waiting for the next event. The tasks catch listener
         * failures themselves, so one failing listener does not stop this loop.
         */
        public void run() {
            try {
                while (true) {
                    QueuedEvent event = (QueuedEvent) manager.event_queue.pop();
                    event.process();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Базовый класс событий в очереди обработки событий. В очередь помещаются
     * как log4j-события, так и изменения в списке загруженных в фреймворк компонент.
     */
    abstract static class QueuedEvent {
        /**
         * Обрабатывает заданное событие. Вызывается потоком обработки очереди.
         */
        public abstract void process();
    }
}
