package com.raldevik.modman.resources;

/** A resource that has and exposes a configuration dependent location name.
 */
public interface LocatableResource extends Resource {
   /**
    * A configuration-dependent location, separate from the printable name.
    */
   public String getLocation ();
}
