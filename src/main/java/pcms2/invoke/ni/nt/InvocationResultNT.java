/*
 * Public fields InvokeNT reads after the native invoke to build a Result.
 */
package pcms2.invoke.ni.nt;

import pcms2.services.Outcome;

public class InvocationResultNT {

    public Outcome outcome;
    public boolean terminated;
    public int exitCode;
    public long timeConsumed;
    public long memoryConsumed;
}
