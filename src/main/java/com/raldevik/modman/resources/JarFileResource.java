package com.raldevik.modman.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** A resource contained in a JAR file. */
public class JarFileResource implements LocatableResource {
   /** The file containing the resource. */
   File m_file;

   /** The resource's label in the file. */
   String m_resource;

   /** The JAR file opened to read the resource. */
   JarFile m_jar;

   /** Construct a JAR-based resource.
    *  @param file The file in which the resource is stored.
    *  @param resource The internal string label for the resource.
    */
   public JarFileResource (File file, String resource) {
      m_file = file;
      m_resource = resource;
   }

   /** Provide a printable name for the resource.
    *  The name returned is the full path name of the file.
    */
   public String getName () {
      return m_file.toString();
   }

   /** Provide a printable name for the resource.
    *  The name returned is the full path name of the file.
    */
   public String getLocation () {
      return m_file.toString();
   }

   /** Open the file and return an input stream to read its content.
    *  @return The entry's content, or null if the JAR has no such entry.
    *  @throws IOException if problems were encountered opening the file.
    */
   public InputStream getContent () throws IOException {
      // The opened JAR is kept in m_jar so close() can release it; each call closes the JAR of
      // the call before, with any stream it returned, and replaces it.
      if (m_jar != null) m_jar.close();
      m_jar = new JarFile (m_file);
      JarEntry ent = m_jar.getJarEntry (m_resource);
      // A missing entry yields null rather than an exception, and the JAR stays open until
      // close().
      if (ent == null) return null;
      // Closing the JarFile also closes this stream, so call close() only after reading is done.
      return m_jar.getInputStream (ent);
   }

   /** Close this resource.
    *  @throws IOException If the close operation failed.
    */
   public void close () throws IOException {
      // m_jar is still null if getContent() was never called.
      if (m_jar != null) m_jar.close();
   }
}
