/*
 * Holds the input for a run either as a file or as a stream; InvokeJava redirects from the file
 * when getFile() is non-null and otherwise copies getInputStream() into the process.
 */
package pcms2.invoke.ni.nt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import pcms2.services.invoke.InputFile;

public class InputFileImpl implements InputFile {

    public java.io.File file;
    public java.io.InputStream inputStream;

    public InputFileImpl(File file) {
        this.file = file;

        this.inputStream = null;
    }

    public InputFileImpl(java.io.InputStream inputStream) {
        this.inputStream = inputStream;

        this.file = null;
    }

    public void setFile(java.io.File file) {
        this.file = file;
    }

    public void setInputStream(java.io.InputStream input_stream) {
        this.inputStream = input_stream;
    }

    /**
     * Opens the file on the first call when no stream is set and keeps that stream, so later calls
     * return the same stream, already partly read if it was read before.
     */
    public java.io.InputStream getInputStream() throws java.io.IOException {
        if (this.inputStream == null) {
            this.inputStream = new java.io.FileInputStream (this.file);
            return this.inputStream;
        } else {
            return this.inputStream;
        }
    }

    public java.io.File getFile() {
        return this.file;
    }
}
