package pcms2.shell;

import pcms2.framework.BoundObject;
import pcms2.framework.ObjectStateListener;

/**
 * Exported objects are tracked per owner; stopObjects releases those registered for an owner.
 */
public interface IExportedObjectManager {
  void exportObject(Object owner, BoundObject object);

  void addObjectStateListener(Object object, ObjectStateListener listener);

  void removeObjectStateListener(Object object, ObjectStateListener listener);

  void removeObjectStateListenerAtAll(Object object, ObjectStateListener listener);

  void stopObjects(Object owner);
}
