/*
 * Lets callers register local module files, by path or by File, each wrapped in a FileResource and
 * reported under the source name "local files".
 */
package com.raldevik.modman.finders;

import com.raldevik.modman.resources.FileResource;

import java.io.File;

public class FileModuleFinder extends AbstractModmanModuleFinder
{
    public FileModuleFinder()
    {
        super("local files");
    }
    
    public void addModuleFile(String filename)
    {
        m_resources.add(new FileResource(new File(filename)));
    }
    
    public void addModuleFile(File file)
    {
        m_resources.add(new FileResource(file));
    }

}
