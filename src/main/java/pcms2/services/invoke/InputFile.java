package pcms2.services.invoke;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Standard input of an invoked process: a file or a stream.
 */
public interface InputFile {

    /**
     * The file, or null when the input is a stream.
     */
    File getFile();

    InputStream getInputStream() throws IOException;
}
