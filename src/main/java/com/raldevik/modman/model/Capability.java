/*
 * Represents a named, versioned capability entry; the second constructor builds its Version from
 * three numbers, and toString prefixes the inherited text with "capability".
 */
package com.raldevik.modman.model;

import com.raldevik.modman.ModelLoader;
import com.raldevik.util.xml.QName;

public class Capability extends NamedEntity {
    public Capability(ModelLoader loader) {
        setLoader(loader);
    }

    public Capability(ModelLoader loader, QName name, int major, int minor, int tiny) {
        super(loader, name, new Version(major, minor, tiny));
    }

    public String toString() {
        return "capability " + super.toString();
    }
}
