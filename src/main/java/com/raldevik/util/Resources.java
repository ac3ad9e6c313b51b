package com.raldevik.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class Resources {
    private static final String SERVICES_PREFIX = "META-INF/services/";

    private Resources() {
    }

    /**
     * Returns a <code>ResourceURL</code> for every <code>META-INF/services/</code> resource of the
     * given name that the context class's loader sees, in the loader's order.
     */
    public static List getServicesResources(String name, Class context) throws IOException {
        ClassLoader cl = context.getClassLoader();
        if (cl == null) cl = ClassLoader.getSystemClassLoader();
        ArrayList out = new ArrayList();
        Enumeration urls = cl.getResources(SERVICES_PREFIX + name);
        while (urls.hasMoreElements()) {
            out.add(new ResourceURL((URL)urls.nextElement()));
        }
        return out;
    }
}
