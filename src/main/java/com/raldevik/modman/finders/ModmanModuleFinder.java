/*
 * Contract for module sources: a display name, and a method that adds the resources it finds to a
 * caller's collection.
 */
package com.raldevik.modman.finders;

import java.io.IOException;
import java.util.Collection;

public interface ModmanModuleFinder
{
    public String getSourceName();
    public void findModules(Collection found) throws IOException;
}
