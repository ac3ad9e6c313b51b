/*
 * Registers input streams that are already open as modules, each wrapped in a StreamResource under
 * a name the caller chooses.
 */
package com.raldevik.modman.finders;

import com.raldevik.modman.resources.StreamResource;

import java.io.InputStream;

public class StreamModuleFinder extends AbstractModmanModuleFinder
{
    public StreamModuleFinder()
    {
        super("open streams");
    }
    
    public void addModuleStream(String name, InputStream stream)
    {
        m_resources.add(new StreamResource(name, stream));
    }
}
