package pcms2.framework;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/** Runtime exception that accepts a nested exception and prints
 * a stack trace merged with the one of its cause.
 */
public class NestingRuntimeException extends RuntimeException implements Serializable {
	/** Nested throwable/exception.
	 */
	private Throwable cause;

	/**
	 * This is the cached result of getStackTraceString. writeObject fills it in, so a deserialized
	 * copy keeps the merged trace.
	 */
	private String stack_trace;

	private static final String LINE_SEP = System.getProperty("line.separator");

	/** Cached length of the line separator.
	 */
	private static final int LINE_SEP_LENGHT = LINE_SEP.length();
	
	/** Builds the stack trace of this exception merged with the one
	 * of its cause, leaving out the frames both traces share at their
	 * end. The result is cached.
	 */
	public synchronized String getStackTraceString() {
		// The trace is computed once. Later calls return the first result unchanged.
		if ( stack_trace != null ) return stack_trace;
		
		// Only this exception's own lines: Throwable's printer would add a Caused-by section
		// through getCause, while the cause is merged in below.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(this);
		StackTraceElement[] frames = getStackTrace();
		for (int i = 0; i < frames.length; i++)
			pw.println("\tat " + frames[i]);
		String native_st = sw.toString();
		
		// It is possible that a trailing line separator exists,
		// remove it.
		if (native_st.endsWith(LINE_SEP))
			native_st = native_st.substring(
					0, native_st.length() - LINE_SEP_LENGHT);
		
		if(cause == null) {
			stack_trace = native_st;
			return native_st;
		}

		String cause_st;

		if(
				cause instanceof NestingRuntimeException
				) {
			// Cached, avoid issues with restacking.
			cause_st = ((NestingRuntimeException) cause).getStackTraceString();
		} else {
			sw = new StringWriter();
			cause.printStackTrace(new PrintWriter(sw));
			cause_st = sw.toString();
	
			// Remove a trailing line separator.
			if(cause_st.endsWith(LINE_SEP)) {
				cause_st = cause_st.substring(0, cause_st.length()-LINE_SEP_LENGHT);
			}
		}

		char[] cause_chars = cause_st.toCharArray();
		
		char[] native_chars = native_st.toCharArray();
		
		// Notations
		int cause_chars_length = cause_chars.length;
		int native_chars_length = native_chars.length;
		// The native trace opens with toString(), which begins with the cause's toString() and a
		// line separator, so skipping head drops that repeated cause line. For example, a
		// 20-character cause string with a "\n" separator gives head 21.
		int head = cause.toString().length() + LINE_SEP_LENGHT;

		// If no line boundary falls in the common tail, the whole cause trace is kept.
		int tail = cause_chars_length;

		int i_c = cause_chars_length
		,   i_n = native_chars_length
		;

		// Find the start of the common tail of both traces.
		while(--i_c >= 0 && --i_n >= 0) {

			// Compare backwards from both ends. The first mismatch, or reaching the start of
			// either trace, ends the common tail.
			if(native_chars[i_n] == cause_chars[i_c]) {
				
				// Remember line boundaries within the common tail.
				if(cause_chars[i_c] == '\n') tail = i_c + 1;
			} else {
				break;
			}
		}

		int head_len = native_chars_length - head;

		StringBuffer sb = new StringBuffer(tail + head_len);

		// The result is the cause trace up to where the shared frames begin, then this trace
		// without its head. The shared frames therefore appear once, at the end.
		sb.append(cause_chars, 0, tail);
		sb.append(native_chars, head, head_len);
		
		return stack_trace = new String(sb);
	}

	/**
	 * Constructs a <code>NestingRuntimeException</code> with
	 * <code>NULL</code> as its error detail message.
	 */
	public NestingRuntimeException() {
		super();
	}

	/**
	 * Constructs a <code>NestingRuntimeException</code> with
	 * the specified detail message.
	 *
	 * @param msg the detail message.
	 */
	public NestingRuntimeException(String msg) {
		super(msg);
	}

	/**
	 * Constructs a <code>NestingRuntimeException</code> from a
	 * throwable (Exception or Error).
	 *
	 * @param cause cause generating the throwable.
	 */
	public NestingRuntimeException(Throwable cause) {
		// The message is copied from the cause, so a null cause throws NullPointerException here.
		super(cause.getMessage());
		this.cause = cause;
	}

	/**
	 * Constructs a <code>NestingRuntimeException</code> with
	 * the specified detail message and nested <code>Throwable</code>.
	 *
	 * @param msg   the detail message.
	 * @param cause the exception or error that caused this exception to be
	 *              thrown.
	 */
	public NestingRuntimeException(String msg, Throwable cause) {
		super(msg);
		this.cause = cause;
	}

	/**
	 * Returns the contained cause <code>Throwable</code>.
	 *
	 * @return the cause <code>Throwable</code>, <code>NULL</code> if none.
	 */
	public Throwable getCause() {
		return cause;
	}

	/**
	 * Returns the composite message of the cause and this exception.
	 */
	public String toString() {
		return cause == null ? super.toString()
		: new StringBuffer()
		.append(cause.toString())
		.append(LINE_SEP)
		.append(super.toString()).toString();
	}

	/**
	 * Prints the composite message and the embedded cause to
	 * <code>System.err</code>.
	 */
	public void printStackTrace() {
		System.err.println(getStackTraceString());
	}
	
	/**
	 * Prints the composite message and the embedded cause to the
	 *  specified stream <code>ps</code>.
	 *
	 * @param ps the printstream.
	 */
	public void printStackTrace(PrintStream ps) {
		ps.println(getStackTraceString());
	}

	/**
	 * Prints the composite message and the embedded cause to the
	 *  specified writer <code>pw</code>.
	 *
	 * @param pw the print writer.
	 */
	public void printStackTrace(PrintWriter pw) {
		pw.println(getStackTraceString());
	}

	/**
	 * Computes the cached stack trace string before default
	 * serialization, so that it is serialized as well.
	 */
	private void writeObject(ObjectOutputStream o) throws IOException {
		getStackTraceString();
		o.defaultWriteObject();
	}
}
