package com.raldevik.modman.resources;

import java.io.IOException;
import java.io.InputStream;

/** Provide handle-like access to a resource stream.
 *  This is used to allow use of application resource streams that are
 *  handed to APIs.
 */
public class StreamResource implements Resource {
   /** The name of the resource for debugging and error reporting.
    *  This is provided as an additional check on what the API is doing and is
    *  never used for any resolution of the reference.
    */
   String m_name;

   /** The application-provided stream. */
   InputStream m_stream;

   /** Construct a stream resource.
    *  @param name The name of the resource, or null for a default name.
    *  @param stream The application-provided stream.
    */
   public StreamResource (String name, InputStream stream) {
      // A null name becomes a fixed label, so getName() never returns null.
      if (name == null) name = "stream source";
      m_name = name;
      m_stream = stream;
   }

   /** Return the name of the resource.
    */
   public String getName () {
      return m_name;
   }

   /** Return the underlying stream.
    *  @return The content of the stream handle.
    */
   public InputStream getContent () throws IOException {
      // The same stream object is returned on every call, so later callers continue from wherever
      // earlier reads stopped. close() leaves it open; the application closes it.
      return m_stream;
   }

   /** Close this resource.
    *  There is nothing to do here, as the stream is considered to be a
    *  transient device under application control.
    */
   public void close () throws IOException {
   }
}
