package pcms2.shell.impl;

import java.util.Iterator;

import pcms2.services.shell.IComponentHandle;
import pcms2.services.shell.IShellStateListener;
import pcms2.services.shell.ShellEvent;

/**
 * Описание одного события shell.
 *
 */
class ShellEventTask extends ShellManager.QueuedEvent {
    private final ShellEvent event;
    private final IComponentHandle handle;
    private final int type;
    private final ShellManager manager;

    /**
     * Создает новый экземпляр описания.
     *
     * @param manager Менеджер, содержащий обработчики.
     * @param handle Указатель на компоненту.
     * @param type Тип произошедшего события.
     */
    ShellEventTask(ShellManager manager, IComponentHandle handle, int type) {
        super();
        this.manager = manager;
        this.handle = handle;
        this.type = type;
        // The event is built at enqueue time, but the handle reads live state. A listener may
        // therefore see a state newer than the change that posted the event.
        this.event = new ShellEvent(this.handle, this.type);
    }

    /**
     * Вызывает обработчики событий, зарегистрированные в менеджере.
     */
    public void process() {
        // The lock is held for all callbacks, so adding or removing a listener on another thread
        // waits until delivery finishes.
        synchronized (manager.shell_listeners) {
            for (Iterator i = manager.shell_listeners.iterator(); i.hasNext();) {

                IShellStateListener listener =
                        (IShellStateListener) i.next();
                try {
                    // Throwable is caught so that a failing listener neither skips the remaining
                    // listeners nor ends the worker thread.
                    listener.stateChanged(event);
                } catch (Throwable t) {
                    manager.log.error(manager.message("ShellListenerThrownException", listener
                                    .getClass().getName()), t);
                }
            }
        }
    }
}
