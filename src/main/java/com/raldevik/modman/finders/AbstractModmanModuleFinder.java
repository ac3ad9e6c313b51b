/*
 * Base for finders that collect their resources in advance. Subclasses add entries to m_resources,
 * and each findModules call passes the whole list to the caller's collection.
 */
package com.raldevik.modman.finders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractModmanModuleFinder implements ModmanModuleFinder
{
    protected String m_name;
    protected ArrayList m_resources = new ArrayList();

    protected AbstractModmanModuleFinder(String name)
    {
        m_name = name;
    }
    
    public String getSourceName()
    {
        return m_name;
    }
    
    public void findModules(Collection found)
        throws IOException
    {
        found.addAll(m_resources);
    }

}
