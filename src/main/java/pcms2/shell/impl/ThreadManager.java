package pcms2.shell.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import pcms2.framework.IThread;
import pcms2.framework.ThreadStateListener;
import pcms2.framework.util.Duration;
import pcms2.framework.util.collections.Queue;
import pcms2.shell.IFramework;
import pcms2.shell.IThreadManager;

/**
 * Реализация менеджера потоков фреймворка.
 * 
 * <p>Менеджер потоков осуществляет создание и запуск потоков, относящихся
 * к компонентам. Также в задачи менеджера потоков входит контроль выполнения
 * потоков и принудительное прекращение работы потоков, которые превысили 
 * выделенное время.</p>
 */
public final class ThreadManager extends AbstractPart implements IThreadManager {
    /**
     * Строка, используемая для разделения частей имени потока.
     */
    private final String NAME_SEPARATOR = ".";

    /**
     * Ключ таймаута в конфигурации.
     */
    private final String TIMEOUT_KEY = "thread-timeout";
    /**
     * Таймаут по умолчанию, в миллисекундах.
     */
    private final long DEFAULT_TIMEOUT = 10000L;

    /**
     * Таймаут на выгрузку компонент. После прошествия этого количества
     * времени поток, относящийся к выгружаемой компоненте, рассматривается 
     * как испорченный и принудительно прерывается.
     */
    private long timeout;
    
    /**
     * Все запущенные потоки, сруппированные по компонентам.
     */
    private final Map thread_list;
    /**
     * Все потоки, принудительно завершаемые, собранные в список.
     */
    private final Queue dead_threads;

    /**
     * Рабочий поток, реализующий функцию ожидания и принудительного
     * завершения потоков после графитирования времени завершения.
     */
    private final Processor processor;

    /**
     * Создает менеджер потоков. 
     * 
     * @param framework Фреймворк.
     * @param configuration Конфигурация.
     */
    public ThreadManager(IFramework framework, Properties configuration) {
        super(framework, "$TM");
        
        log.global(message("Starting"));
        
        thread_list = new HashMap();
        dead_threads = new Queue();
        processor = new Processor(this);
        
        processor.start();
        
        configure(configuration);
        
        running = true;
        
        log.global(message("Started"));
    }

    /**
     * Конфигурирует таймаут прерывания потоков.
     * 
     * @param configuration Конфигурация фреймворка.
     */
    private void configure(Properties configuration) {
        // A missing key, an unparsable value or a negative value all fall back to 10000 ms with a
        // warning. Zero is accepted and makes threads of an unloaded component due for
        // interruption at once.
        String temp = configuration.getProperty(TIMEOUT_KEY);
        
        if (temp == null) {
            log.warning(
                    message("TimeoutNotSpecified", TIMEOUT_KEY));
            timeout = DEFAULT_TIMEOUT;
        } else {
            try {
                timeout = Duration.parseMillis(temp);
            } catch (NumberFormatException e) {
                log.warning(
                        message("WrongTimeoutSpecified", temp));
                timeout = DEFAULT_TIMEOUT;
            }
            if (timeout < 0) {
                log.warning(
                        message("WrongTimeoutSpecified", temp));
                timeout = DEFAULT_TIMEOUT;
            }
        }
    
        log.global(message("UsingTimeout", new Long(timeout)));
        
    }

    /**
     * Создает и запускает новый поток. Созданный поток добавляет себя в 
     * список {@link #thread_list активных потоков}.
     * 
     * @param runnable Обработчик потока.
     * @param component Полное имя компонента.
     * @param short_name Короткое имя запускаемой компонеты, используется только 
     *            в имени потока.
     * @param incarnation Номер запуска, используется только в имени потока.
     * @param name Имя создаваемого потока, часть полного имени, 
     *            в связи с этим не должно содержать символов разделения.
     * @param listener Обработчик, вызываемый при запуске и завершении потока.
     *                  Если <code>null</code>, то обработчики не используются.
     * @return Созданный поток.
     */
    public IThread startThread(Runnable runnable, String component,
            String short_name, int incarnation,
            String name, ThreadStateListener listener) {

        // The list is fetched before the thread starts, but the thread adds itself only when run()
        // begins. getComponentThreads or waitThreads called right after this may not see it yet.
        List thread_list = getComponentThreadList(component, incarnation);

        // For example, short name "judge", incarnation 3 and name "main" give the thread name
        // "judge.3.main". A separator inside name would make the parts ambiguous.
        LocalThread thread = new LocalThread(this, runnable,
                short_name + NAME_SEPARATOR + incarnation 
                            + NAME_SEPARATOR + name,
                listener, thread_list, component);
        thread.start();

        return thread;
    }

    /**
     * Снимает с учета потоки, относящиеся к указанной компоненте, и ставит их
     * в очередь на принудительное прерывание по истечении таймаута.
     * 
     * <p>После вызова в коллекции {@link #thread_list активных потоков} не 
     * останется потоков, относящихся к заданной компоненте.</p>
     *
     * @param component Полное имя компоненты.
     * @param incarnation Воплощение.
     */
    public void waitThreads(String component, int incarnation) {
        List threads = getComponentThreadList(component, incarnation);
        // Each thread gets a deadline and leaves the list in the same locked pass. The thread's
        // own removal at the end of run() then finds nothing.
        synchronized (threads) {
            for (Iterator i = threads.iterator(); i.hasNext();) {
                killThread((LocalThread)i.next());
                i.remove();
            }
        }
    }

    /**
     * Возвращает все запущенные в данный момент потоки загруженной компоненты.
     * 
     * @param component Полное имя компоненты.
     * @param incarnation Воплощение.
     * @return Массив всех потоков, относящихся к заданной компоненте.
     */
    public IThread [] getComponentThreads(String component, int incarnation) {
        List threads = getComponentThreadList(component, incarnation);
        synchronized (threads) {
            return (IThread[])threads.toArray(new IThread[threads.size()]);
        }
    }

    /**
     * Ставит заданный поток в очередь на прерывание по истечении таймаута.
     * 
     * @param thread Прерываемый поток.
     */
    private void killThread(LocalThread thread) {
        // With a timeout of 10000 and a call at time T, the thread becomes due at T + 10000.
        thread.dead_time = System.currentTimeMillis() + timeout;
        dead_threads.push(thread);
    }

    /**
     * Возвращает список потоков, запущенных для заданной компоненты.
     * 
     * @param component Полное имя компоненты.
     * @param incarnation Номер воплощения компоненты.
     * @return Список потоков.
     */
    private List getComponentThreadList(String component, int incarnation) {
        String name = component + ".$." + incarnation;
        List result;
        synchronized (thread_list) {
            // Lists are looked up by the full component name and incarnation and created on first
            // request. They are never taken out of the map, so an empty list stays after all
            // threads end.
            result = (List)thread_list.get(name);
            if (result == null) {
                result = new LinkedList();
                thread_list.put(name, result);
            }
        }
        return result;
    }

    /**
     * Обработчик очереди потоков, которые должны быть уничтожены. Суть работы 
     * класса практически такая же как java.util.Timer. Этот обработчик ожидает 
     * завершения работы потока, который был послан на уничтожение в течении 
     * {@link ThreadManager#timeout} времени. После этого он уничтожит поток, если 
     * тот все еще работает.
     */
    private static final class Processor extends Thread {
        /**
         * Объект хранит всю информацию о потоках.
         */
        private final ThreadManager manager;

        public Processor(ThreadManager manager) {
            super("ThreadManagerQueue");
            this.manager = manager;
        }

        public void run() {
            try {
                while (true) {
                    LocalThread thread;
                    // Blocks until a thread is queued. Each popped thread is waited for before the
                    // next one is taken.
                    thread = (LocalThread) manager.dead_threads.pop();
                    // The clock is checked again because sleep may return before the deadline.
                    while (thread.dead_time > System.currentTimeMillis())
                        sleep(thread.dead_time - System.currentTimeMillis());
                    // A thread that ended by its deadline is dropped. One still running is
                    // interrupted and queued again with a fresh deadline, so it is logged and
                    // interrupted once per timeout until it exits.
                    if (thread.isAlive()) {
                        manager.log.error(manager.message(
                                "ThreadStillRunning", thread.getName()));
                        thread.interrupt();
                        manager.killThread(thread);
                    }
                }
            } catch (InterruptedException e) {
                // Once shutdown interrupts this thread, queued threads are no longer checked.
                return;
            }
        }
    }

    /**
     * Реализация потока, относящегося к компоненте. Действие данного потока
     * сводится к запуску исполняемого кода, при этом передде записывает 
     * себя в список {@link ThreadManager#thread_list} активных потоков, а по
     * завершении работы снимает себя с регистрации.
     */
    private static final class LocalThread extends Thread implements IThread {
        
        private final List thread_list;
        private final String component;
        private final ThreadStateListener listener;
        private final Runnable runnable;
        public long dead_time;
        /**
         * Объект хранит всю информацию о потоках.
         */
        private final ThreadManager manager;

        public LocalThread(ThreadManager manager,
                Runnable runnable, String name,
                ThreadStateListener listener,
                List thread_list, String component) {
            super(name);
            this.manager = manager;
            this.thread_list = thread_list;
            this.component = component;

            // Checked at creation so that a null runnable fails in the caller's thread and not
            // inside the new thread.
            if (runnable == null)
                throw new NullPointerException();
            this.listener = listener;
            this.runnable = runnable;
        }

        public void run() {
            synchronized (thread_list) {
                // The thread registers itself only once it is running, then reports the
                // component's state change.
                thread_list.add(this);
            }
            
            /**
             * Поток добавлен в компоненту и это изменение состояние компоненты.
             */
            manager.framework.getShellManager()
                    .componentStateChanged(component);

            /**
             * Уведомление о запуске потока.
             */
            try {
                // A listener failure is logged and does not keep the runnable from running.
                if (listener != null)
                    listener.threadStarted(this);
            } catch (Throwable e) {
                manager.log.error(manager.message("ListenerThrownException", getName()), e);
            }
            
            /**
             * Запуск потока.
             */
            Throwable exception = null;
            // Any Throwable from the runnable is kept and handed to threadFinished, not rethrown.
            // A null there means normal completion, and ThreadFinished is logged only in that
            // case.
            try {
                manager.log.info(manager.message("ThreadStarted", getName()));
                runnable.run();
                manager.log.info(manager.message("ThreadFinished", getName()));
            } catch (Throwable e) {
                exception = e;
            }
            
            /**
             * Уведомлдение о том, что поток остановлен.
             */
            try {
                if (listener != null)
                    listener.threadFinished(this, exception);
            } catch (Throwable e) {
                manager.log.error(manager.message("ListenerThrownException", getName()), e);
            }
            
            // This is a no-op if waitThreads already took the thread off the list. The component's
            // state change is reported afterwards either way.
            synchronized (thread_list) {
                thread_list.remove(this);
            }
            
            /**
             * Поток удален из компоненты, что также изменяет ее состояние.
             */
            manager.framework.getShellManager().componentStateChanged(
                    component);
        }

        public void joinForce() {
            try {
                // If the caller is interrupted, join ends early and the interrupt flag is restored
                // so the caller can still see it.
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void shutdown() {
        // Stops only the processor. Running component threads are not touched.
        processor.interrupt();
    }
}
