/*
 * Shows one component's log category from LogAdapterService as a Swing list. Only messages at or
 * above the chosen priority are kept, with the newest at the top and each row colored by priority.
 * Model listens on the category. Changing the component or the priority unregisters it, and
 * resetLog then rebuilds the rows from the category's snapshot and registers again. Messages
 * arrive on the logging thread and are inserted on the Swing event thread.
 */
package pcms2.tools.compman;

import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import pcms2.framework.log.Log;
import pcms2.services.shell.ILogListener;
import pcms2.services.shell.LogAdapterService;
import pcms2.services.shell.LoggedMessage;

public final class LogList extends JList {
  private static final Color FAIL_COLOR = new Color(0x00ff0000);
  private static final Color FATAL_COLOR = new Color(0x00ff0000);
  private static final Color ERROR_COLOR = new Color(0x00ffa0a0);
  private static final Color WARN_COLOR = new Color(0x00ffc0c0);
  private static final Color GLOBAL_COLOR = new Color(0x00a0ffa0);
  private static final Color INFO_COLOR = new Color(0x00ffffff);
  private static final Color DEBUG_COLOR = new Color(0x00c0c0ff);

  private static final Color MESSAGE_COLOR = new Color(0x00000000);

  private final Model model;
  private final CellRenderer renderer = new CellRenderer();

  public LogList(ComponentManager owner, LogAdapterService log_adapter) {
    model = new Model(this, owner, log_adapter);
    setModel(model);
    setCellRenderer(renderer);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setSelectedIndex(0);
  }

  public void setComponent(String component) {
    model.setComponent(component);
  }

  public void setPriority(int priority) {
    model.setPriority(priority);
  }

  public void stop() {
    model.stop();
  }

  static final class Model extends AbstractListModel implements ILogListener {
    final LinkedList messages;
    private final LogAdapterService log_adapter;
    private final ComponentManager owner;
    private LogAdapterService.ICategory category;
    private int priority;
    /** Counts the resets, so an insert queued before a reset is dropped. */
    private int generation;
    final LogList list;

    public Model(LogList list, ComponentManager owner, LogAdapterService log_adapter) {
      this.list = list;
      this.owner = owner;
      this.log_adapter = log_adapter;
      this.messages = new LinkedList();
    }

    public void setComponent(String component) {
      synchronized (messages) {
        if (category != null) {
          category.removeListener(this);
        }
        category = log_adapter.getCategory(component);
      }
      resetLog();
    }

    /**
     * The listener is removed even when the category stays the same. resetLog adds it again, and
     * the category's listener list accepts duplicates, so without the removal each message would
     * arrive twice.
     */
    public void setPriority(int priority) {
      synchronized (messages) {
        if (category != null) {
          category.removeListener(this);
        }
        this.priority = priority;
      }
      resetLog();
    }

    /**
     * The snapshot comes oldest first, and each kept message is put at index 0. A snapshot A, B, C
     * therefore becomes rows C, B, A, and A, the oldest, is selected at the bottom.
     */
    private void resetLog() {
      synchronized (messages) {
        int size = messages.size();
        generation++;
        messages.clear();
        if (size > 0) {
          fireIntervalRemoved(this, 0, size - 1);
        }
        if (category != null) {
          // Registration and snapshot happen under the category's lock, so each message lands
          // either in this snapshot or in a later logMessage call, never both and never neither.
          LoggedMessage[] m = category.addListener(this);
          for (int i = 0; i < m.length; i++) {
            if (m[i].getPriority() >= priority) {
              messages.add(0, m[i]);
            }
          }
          if (messages.size() > 0) {
            fireIntervalAdded(this, 0, messages.size() - 1);
            list.setSelectedIndex(messages.size() - 1);
          }
        }
      }
    }

    public void stop() {
      if (category != null) {
        category.removeListener(this);
        category = null;
      }
    }

    /**
     * Filters by priority here but leaves every list change to the Swing event thread, which runs
     * the queued inserts in arrival order.
     */
    public void logMessage(final LoggedMessage message) {
      if (message.getPriority() >= priority) {
        // Called under the category's lock, which the reset's addListener also takes, so this is
        // the generation of the registration that delivered the message.
        final int queued = generation;
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            synchronized (messages) {
              // The list was rebuilt since: the message is from an old category or in the snapshot.
              if (queued != generation) {
                return;
              }
              // If the bottom (oldest) row was selected, the selection is put back on the bottom
              // after the new row is added at index 0; otherwise it is left as it is.
              boolean last = list.getSelectedIndex() == messages.size() - 1;
              messages.add(0, message);
              fireIntervalAdded(this, 0, 0);
              if (last) {
                list.setSelectedIndex(messages.size() - 1);
              }
            }
          }
        });
      }
    }

    public int getSize() {
      synchronized (messages) {
        return messages.size();
      }
    }

    public Object getElementAt(int position) {
      synchronized (messages) {
        return messages.get(position);
      }
    }
  }

  /**
   * One label paints every row: each call sets that row's text, background and frame color, then
   * returns the same instance.
   */
  private static final class CellRenderer extends JLabel implements ListCellRenderer {
    private final LBorder border = new LBorder();

    public CellRenderer() {
      setBorder(new CompoundBorder(border, new EmptyBorder(0, 3, 0, 3)));
      setOpaque(true);
    }

    public Component getListCellRendererComponent(
      JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        LoggedMessage message = (LoggedMessage) value;
        setText(message.getMessage());
        Color color = getColor(message.getPriority());
        setBackground(color);
        // An unselected row's frame takes the row's own background, so a visible black frame marks
        // only the selected row.
        border.setColor(isSelected ? Color.black : color);
        setForeground(MESSAGE_COLOR);
        return this;
    }

    /**
     * Returns the color of the first threshold the priority reaches, checking from Log.FAIL
     * downward; anything below Log.INFO gets DEBUG_COLOR. A priority that reaches Log.WARNING but
     * none of the three checks above it gets WARN_COLOR.
     */
    private Color getColor(int priority) {
      if (priority >= Log.FAIL) {
        return FAIL_COLOR;
      } else if (priority >= Log.FATAL) {
        return FATAL_COLOR;
      } else if (priority >= Log.ERROR) {
        return ERROR_COLOR;
      } else if (priority >= Log.WARNING) {
        return WARN_COLOR;
      } else if (priority >= Log.GLOBAL) {
        return GLOBAL_COLOR;
      } else if (priority >= Log.INFO) {
        return INFO_COLOR;
      } else {
        return DEBUG_COLOR;
      }
    }
  }

  /**
   * Exposes LineBorder's protected lineColor so the renderer can recolor its single border for
   * each row instead of building a new one.
   */
  private static final class LBorder extends LineBorder {
    public LBorder() {
      super(Color.black, 1);
    }

    public void setColor(Color color) {
      lineColor = color;
    }
  }
}
