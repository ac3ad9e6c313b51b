package com.raldevik.modman.resources;

import java.io.IOException;
import java.io.InputStream;

/** An abstract source of resource content. */
public interface Resource {
   /** Provide a printable name for the resource.  This name is for use
    *  in messages that explain failures to access or process the resource.
    */
   public String getName ();

   /** Open a resource and return an input stream to read its content.
    *  @throws IOException If problems were encountered opening the resource.
    */
   public InputStream getContent () throws IOException;

   /** Close this resource.
    *  @throws IOException If the close operation failed.
    */
   public void close () throws IOException;
}
