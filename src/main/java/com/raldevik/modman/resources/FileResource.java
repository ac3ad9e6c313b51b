package com.raldevik.modman.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A resource in a globally named file. */
public class FileResource implements Resource {
   /** The file containing the resource.
    */
   File m_file;

   /** Construct a file-based resource.
    *  @param file The file in which the resource is stored.
    */
   public FileResource (File file) {
      m_file = file;
   }

   /** Provide a printable name for the resource.
    *  The name returned is the full path name of the file.
    */
   public String getName () {
      // File.toString() gives the path as constructed, so a relative file yields a relative name.
      return m_file.toString();
   }

   /** Open the file and return an input stream to read its content.
    *  @throws IOException if problems were encountered opening the file.
    */
   public InputStream getContent () throws IOException {
      // Each call opens a new stream that the caller must close, because close() does nothing
      // here.
      return new FileInputStream (m_file);
   }

   /** Close this resource.  This method has no effect for a file
    *  source.
    *  @throws IOException If the close operation failed.
    */
   public void close () throws IOException {
   }
}
