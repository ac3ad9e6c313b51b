package com.raldevik.modman.resources;

import com.raldevik.util.ResourceURL;

import java.io.IOException;
import java.io.InputStream;

/** A resource accessed as a URL. */
public class URLResource implements Resource {
   /** The URL for the resource. */
   ResourceURL m_url;

   /** Construct a URL-based resource.
    *  @param url The URL for the resource.
    */
   public URLResource (ResourceURL url) {
      m_url = url;
   }

   /** Provide a printable name for the resource.
    *  The name returned is the string form of the URL.
    */
   public String getName () {
      // The name is only the URL's string form and is used only in messages.
      return m_url.toString();
   }

   /** Open the URL and return an input stream to read its content.
    *  @throws IOException if problems were encountered opening the URL.
    */
   public InputStream getContent () throws IOException {
      // Each call opens a new stream that the caller must close, because close() does nothing
      // here.
      return m_url.openStream();
   }

   /** Close this resource.
    *  @throws IOException If the close operation failed.
    */
   public void close () throws IOException {
   }
}
