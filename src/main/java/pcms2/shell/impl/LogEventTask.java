package pcms2.shell.impl;

import java.util.Iterator;

import pcms2.services.shell.ILogListener;
import pcms2.services.shell.LoggedMessage;

/**
 * Обработчик одного log4j события. При запуске данной функции все обработчики будет
 * вызваны для указанного сообщения.
 * 
 *
 */

class LogEventTask extends ShellManager.QueuedEvent {
    private final LoggedMessage message;
    private final ShellManager.LogAppender appender;
    
    /**
     * Создает новый экземпляр.
     * 
     * @param appender Объект-хозяин.
     * @param message Лог событие.
     */
    LogEventTask(ShellManager.LogAppender appender, LoggedMessage message) {
        super();
        this.appender = appender;
        this.message = message;
    }
    
    /**
     * Вызывает обработчики событий, зарегистрированные в менеджере.
     */
    public void process() {
        // The lock is held for the whole pass, so log listener registrations on other threads wait
        // until this message has been delivered.
        synchronized (appender.manager.log_listeners) {
            for (Iterator i = appender.manager.log_listeners.iterator(); i.hasNext();) {
                ILogListener listener = (ILogListener)i.next();

                try {
                    listener.logMessage(message);
                } catch (Throwable t) {
                    // Because of the catch, the remaining listeners still receive the message and
                    // the worker keeps running.
                    appender.manager.log.error(appender.manager.message("LogListenerThrownException",
                    		listener.getClass().getName()), t);
                }
            }
        }
    }
}
