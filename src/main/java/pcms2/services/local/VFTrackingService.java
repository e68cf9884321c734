package pcms2.services.local;

import pcms2.framework.Service;
import pcms2.services.vfs.VFN;

/**
 * <p>Memorizes files and watches if the file is changed. Notifies interested listeners
 * about this event.</p>
 */
public interface VFTrackingService extends Service {
    void addListener(VFN vfn, Listener listener);
    void removeListener(VFN vfn, Listener listener);
    
    public static interface Listener {
        /**
         * FileTracker calls this from its polling thread while holding its file map lock.
         */
        void fileChanged(VFN vfn);
    }
}
