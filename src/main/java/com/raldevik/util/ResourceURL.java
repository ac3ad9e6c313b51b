package com.raldevik.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A resource found on the class path, by its URL.
 */
public class ResourceURL {
    private URL m_url;

    public ResourceURL(URL url) {
        m_url = url;
    }

    public InputStream openStream() throws IOException {
        return m_url.openStream();
    }

    public String toString() {
        return m_url.toString();
    }
}
