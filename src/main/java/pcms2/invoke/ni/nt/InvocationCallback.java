/*
 * A hook given an InvocationStatus and answering true or false; InvokeNT passes none.
 */
package pcms2.invoke.ni.nt;

public interface InvocationCallback {

    boolean callback(InvocationStatus status);
}
