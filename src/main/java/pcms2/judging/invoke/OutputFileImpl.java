/*
 * Gives the native invoker a destination backed by one fixed file; each getOutputStream call opens
 * a new FileOutputStream, which creates or truncates that file.
 */
package pcms2.judging.invoke;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pcms2.services.invoke.OutputFile;

final public class OutputFileImpl implements OutputFile {
  
  // FIELDS

  final public File file;

  // CONSTRUCTOR
  
  public OutputFileImpl(File file) {
    this.file = file;
  }
  
  // IMPLEMENTATION

  public OutputStream getOutputStream() throws IOException {
    return new FileOutputStream(file);
  }
  
  public File getFile() {
    return file;
  }
  
}
