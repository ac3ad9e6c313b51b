/*
 * Registers jar files as JarFileResource entries, either one at a time or every readable .jar in a
 * directory. Each entry points at the service entry under META-INF/services/ named by the
 * constructor argument. All registered jars share that entry path, and the base class's
 * findModules hands all of them out.
 */
package com.raldevik.modman.finders;

import com.raldevik.modman.resources.JarFileResource;

import java.io.File;
import java.io.FileFilter;

public class JarFileModuleFinder extends AbstractModmanModuleFinder
{
    private static final class JarFilter implements FileFilter {
        public boolean accept(File pathname)
        {
            // Accepts only readable regular files whose name ends in .jar, in any letter case.
            // Only the last four characters are compared: "lib.JAR" gives ".JAR" and passes, while
            // a two-character name such as "ar" is compared whole and fails.
            if (pathname.isFile() && pathname.canRead()) {
                String name = pathname.getName();
                int len = Math.min(name.length(), 4);
                name = name.substring(name.length() - len, name.length());
                return name.equalsIgnoreCase(".jar");
            }
            return false;
        }
    }

    //  ---   Members 
    
    private static final String SERVICE_PREFIX = "META-INF/services/";
    
    private String m_resourceName;
    
    
    public JarFileModuleFinder(String resourceName) { 
        super("local jar files");
        m_resourceName = resourceName;
    }
    
    public void addJarFile(String filename)
    {
        addJarFile(new File(filename));
    }
    
    public void addJarFile(File file)
    {
        m_resources.add(new JarFileResource(file, SERVICE_PREFIX + m_resourceName));
    }
    
    public int addJarFilesInDirectory(String dirname) {
        return addJarFilesInDirectory(new File(dirname));
    }
    
    /**
     * Returns the number of jars added. A path that is not a directory, or a directory that
     * cannot be listed, adds none and returns 0; the order follows listFiles.
     */
    public int addJarFilesInDirectory(File dir) {
        int count = 0;
        if (dir.isDirectory()) {
            File[] jars = dir.listFiles(new JarFilter());
            for (int i = 0; jars != null && i < jars.length; i++) {
                count++;
                m_resources.add(new JarFileResource(jars[i], SERVICE_PREFIX + m_resourceName));
            }
        }
        return count;
    }
}
