package pcms2.services.site;

/**
 * A contest clock. Status 1, 2, 3, 4 = before, running, paused, over.
 * Time and length are in milliseconds.
 */
public interface Clock {
    int getStatus();
    long getTime();
    long getLength();
}
