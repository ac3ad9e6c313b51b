/*
 * Looks up modules each time findModules is called instead of collecting them in advance. It asks
 * Resources.getServicesResources for the stored resource name and class, and wraps every returned
 * ResourceURL in a URLResource added to the caller's collection.
 */
package com.raldevik.modman.finders;

import com.raldevik.modman.resources.URLResource;
import com.raldevik.util.ResourceURL;
import com.raldevik.util.Resources;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ServicesResourceModuleFinder implements ModmanModuleFinder
{
    private String m_resourceName;
    private Class m_resourceClass;

    public ServicesResourceModuleFinder(String resourceName, Class resourceClass)
    {
        m_resourceName = resourceName;
        m_resourceClass = resourceClass;
    }
    
    public String getSourceName()
    {
        return "services resources";
    }


    public void findModules(Collection found) throws IOException
    {
        List moduleURLs = Resources.getServicesResources(m_resourceName, m_resourceClass);
        
        Iterator iter = moduleURLs.iterator();
        while (iter.hasNext()) 
        {
            // Each list element is cast to ResourceURL, so the returned list must hold only that
            // type.
            ResourceURL url = (ResourceURL) iter.next();
            found.add(new URLResource(url));
        }
    }
}
