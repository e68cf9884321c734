/*
 * Holds a run's output target either as a file or as a stream; InvokeJava redirects into the file
 * when getFile() is non-null and otherwise copies the process's output into getOutputStream().
 */
package pcms2.invoke.ni.nt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pcms2.services.invoke.OutputFile;

public class OutputFileImpl implements OutputFile {

    public java.io.File file;
    public java.io.OutputStream outputStream;

    public OutputFileImpl(java.io.File file) {
        this.file = file;

        this.outputStream = null;
    }

    public OutputFileImpl(java.io.OutputStream outputStream) {
        this.file = null;

        this.outputStream = outputStream;
    }

    public void setFile(java.io.File file) {
        this.file = file;
    }

    public void setOutputStream(java.io.OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Opens the file on the first call when no stream is set and keeps that stream, so later calls
     * return the same one; FileOutputStream replaces any existing content of the file.
     */
    public java.io.OutputStream getOutputStream() throws java.io.IOException {
        if (this.outputStream == null) {
            this.outputStream = new java.io.FileOutputStream (this.file);
            return this.outputStream;
        } else {
            return this.outputStream;
        }
    }

    public java.io.File getFile() {
        return this.file;
    }
}
