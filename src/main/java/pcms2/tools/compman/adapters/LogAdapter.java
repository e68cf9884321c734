/*
 * Collects every log message from the shell into per-component categories. Each category keeps at
 * most max_messages of the latest messages, and the category under the null key receives every
 * message. A listener registered on a category gets the stored messages as a snapshot, then each
 * new message as it is added.
 */
package pcms2.tools.compman.adapters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pcms2.framework.BaseComponent;
import pcms2.framework.config.Configuration;
import pcms2.services.shell.ILogListener;
import pcms2.services.shell.LogAdapterService;
import pcms2.services.shell.LoggedMessage;
import pcms2.services.shell.ShellManagementService;

public final class LogAdapter extends BaseComponent implements LogAdapterService, ILogListener {
  private static final String MAX_MESSAGES_ATTRIBUTE = "max-messages";
  private static final int DEFAULT_MAX_MESSAGES = 100;

  private ShellManagementService shell;
  private Map categories;
  private int max_messages;
  
  public void activate() {
    configure(config);
    shell = (ShellManagementService)lookupService(null, ShellManagementService.class);
    // Created before registering, since a message may arrive as soon as the listener is added.
    categories = new HashMap();
    shell.addLogListener(this);
    registerService(null, LogAdapterService.class, this);
  }

  /**
   * Falls back to DEFAULT_MAX_MESSAGES with a warning when the attribute is missing, not a number,
   * or not positive: "abc" and "0" both give 100, while "250" gives 250.
   */
  private void configure(Configuration configuration) {
    String value = configuration.get(MAX_MESSAGES_ATTRIBUTE);
    if (value == null) {
      log.warning(message("MaxMessagesNotSpecified", configuration.toString(), 
        MAX_MESSAGES_ATTRIBUTE, new Integer(DEFAULT_MAX_MESSAGES)));
      max_messages = DEFAULT_MAX_MESSAGES;
    } else {
      try {
        max_messages = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        log.warning(message("WrongMaxMessagesSpecified", 
          value, new Integer(DEFAULT_MAX_MESSAGES)));
        max_messages = DEFAULT_MAX_MESSAGES;
      }
      if (max_messages <= 0) {
        log.warning(message("WrongMaxMessagesSpecified", 
          value, new Integer(DEFAULT_MAX_MESSAGES)));
        max_messages = DEFAULT_MAX_MESSAGES;
      }
    }
  }

  public ICategory getCategory(String component) {
    return getCategoryImpl(component);
  }

  /**
   * Creates a category under the map's lock the first time a name is asked for, so concurrent
   * callers get one shared Category; null names the all-messages category.
   */
  public Category getCategoryImpl(String component) {
    Category result;
    synchronized (categories) {
      result = (Category)categories.get(component);
      if (result == null) {
        result = new Category(max_messages);
        categories.put(component, result);
      }
    }
    return result;
  }

  /**
   * Each message is stored in its own component's category and again in the null-keyed one, so a
   * viewer of null sees the whole log.
   */
  public void logMessage(LoggedMessage message) {
    getCategoryImpl(message.getComponent()).addMessage(message);
    getCategoryImpl(null).addMessage(message);
  }

  private static final class Category implements ICategory {
    private final List listeners;
    private final List messages;
    private final int max_messages;

    public Category(int max_messages) {
      this.max_messages = max_messages;
      this.listeners = new LinkedList();
      this.messages = new LinkedList();
    }

    /**
     * With max_messages at 100, the 101st message pushes out the first. Listeners run while this
     * lock is held, so they should return quickly.
     */
    public void addMessage(LoggedMessage message) {
      synchronized (messages) {
        messages.add(message);
        if (messages.size() > max_messages) {
          messages.remove(0);
        }
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
          ((ILogListener)i.next()).logMessage(message);
        }
      }
    }

    /**
     * Shares its lock with addMessage, so the returned array, oldest first, plus the later
     * listener calls cover each message exactly once.
     */
    public LoggedMessage[] addListener(ILogListener listener) {
      synchronized (messages) {
        listeners.add(listener);
        return (LoggedMessage[])messages.toArray(new LoggedMessage[messages.size()]);
      }
    }

    public void removeListener(ILogListener listener) {
      synchronized (messages) {
        listeners.remove(listener);
      }
    }
  }
}
