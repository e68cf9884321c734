package pcms2.services.site;

import pcms2.framework.Service;

public interface ClockManagementService extends Service {
    String[] getClocks();
    void createClock(String clockId, long length);
    void removeClock(String clockId);
    void startClock(String clockId);
    void pauseClock(String clockId);
    /**
     * Sets time and length of the clock; -1 keeps the current value.
     */
    void rewindClock(String clockId, long time, long length);
}
