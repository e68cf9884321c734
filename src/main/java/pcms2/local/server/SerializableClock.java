/*
 * Holds a detached copy of a Clock's status, time and length, read once at construction so later
 * changes to the source clock are not seen. It writes and reads these three values through an
 * object stream.
 */
package pcms2.local.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import pcms2.services.site.Clock;

public final class SerializableClock implements Clock {

    private int status;

    long time;

    long length;

    /**
     * The empty constructor leaves every value at 0 until readObject fills them.
     */
    public SerializableClock() {
    }

    public SerializableClock(Clock clock) {
        this.status = clock.getStatus();
        this.time = clock.getTime();
        this.length = clock.getLength();
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public long getLength() {
        return length;
    }

    public void writeObject(ObjectOutputStream os) throws IOException {
        // Status is written as a single byte, so only values -128 to 127 round-trip unchanged.
        // readObject must read the three values back in this same order.
        os.writeByte(status);
        os.writeLong(time);
        os.writeLong(length);
    }

    public void readObject(ObjectInputStream is) throws IOException {
        status = is.readByte();
        time = is.readLong();
        length = is.readLong();
    }

}
