/*
 * Mutable snapshot of a run's progress as InvocationCallback.callback receives it: process state,
 * time consumed and passed, current and peak memory, idleness period and processor utilization,
 * each a public field with a getter and a setter.
 */
package pcms2.invoke.ni.nt;

public class InvocationStatus {

    public int processState;
    public long timeConsumed;
    public long timePassed;
    public long memoryConsumed;
    public long peakMemoryConsumed;

    public long idlenessPeriod;
    public double processorUtilization;

    /**
     * Getters and setters read and write their fields directly with no checks; writing the public
     * field itself has the same effect.
     */
    public int getProcessState() {
        return this.processState;
    }

    public long getTimeConsumed() {
        return this.timeConsumed;
    }

    public long getTimePassed() {
        return this.timePassed;
    }

    public long getMemoryConsumed() {
        return this.memoryConsumed;
    }

    public long getPeakMemoryConsumed() {
        return this.peakMemoryConsumed;
    }

    public long getIdlenessPeriod() {
        return this.idlenessPeriod;
    }

    public double getProcessorUtilization() {
        return this.processorUtilization;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    public void setTimeConsumed(long timeConsumed) {
        this.timeConsumed = timeConsumed;
    }

    public void setTimePassed(long timePassed) {
        this.timePassed = timePassed;
    }

    public void setMemoryConsumed(long memoryConsumed) {
        this.memoryConsumed = memoryConsumed;
    }

    public void setPeakMemoryConsumed(long peakMemoryConsumed) {
        this.peakMemoryConsumed = peakMemoryConsumed;
    }

    public void setIdlenessPeriod(long idlenessPeriod) {
        this.idlenessPeriod = idlenessPeriod;
    }

    public void setProcessorUtilization(double processorUtilization) {
        this.processorUtilization = processorUtilization;
    }
}
