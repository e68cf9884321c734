package pcms2.shell;

import pcms2.framework.BoundObject;
import pcms2.framework.ObjectStateListener;

/**
 * Exported objects are tracked per root; stopObjects releases those registered for an owner.
 */
public interface IExportedObjectManager {
  void exportObject(Object exported_root, BoundObject bound_root);

  void addObjectStateListener(Object exported_root, ObjectStateListener listener);

  void removeObjectStateListener(Object exported_root, ObjectStateListener listener);

  void removeObjectStateListenerAtAll(Object exported_root, ObjectStateListener listener);

  void stopObjects(Object owner);
}
