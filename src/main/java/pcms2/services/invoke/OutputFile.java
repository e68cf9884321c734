package pcms2.services.invoke;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Standard output or error of an invoked process: a file or a stream.
 */
public interface OutputFile {

    /**
     * The file, or null when the output is a stream.
     */
    File getFile();

    OutputStream getOutputStream() throws IOException;
}
