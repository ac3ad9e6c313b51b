/*
 * Builds the module files and loaders the tests of this package use. file wraps a body in the
 * backplaneConfiguration root, load reads such a body through a StreamModuleFinder into a new
 * loader, and write, toXML and names turn contents, DOM documents and entity collections into
 * files and values the tests can compare.
 */
package com.raldevik.modman;

import com.raldevik.modman.finders.StreamModuleFinder;
import com.raldevik.modman.model.NamedEntity;
import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Module files as the tests write them. */
final class Fixtures {
    static final String NS = "http://namespace.raldevik.com/amf";

    /**
     * The root declares NS as its default namespace, so unprefixed child elements take it; a body
     * may still declare prefixes of its own.
     */
    static String file(String body) {
        return "<backplaneConfiguration xmlns='" + NS + "'>" + body + "</backplaneConfiguration>";
    }

    /** A loader that has read the module file with this body from a stream. */
    static ModelLoader load(ErrorList errs, String body) {
        ModelLoader loader = new ModelLoader();
        StreamModuleFinder finder = new StreamModuleFinder();
        finder.addModuleStream("test", new ByteArrayInputStream(file(body).getBytes()));
        loader.addModuleFinder(finder);
        // Load errors go to the caller's list; the loader is returned even when there are some.
        loader.loadModuleFiles(errs);
        return loader;
    }

    static File write(File dir, String name, String content) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    static String toXML(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        // An identity transformer serialises the document as it stands, so generated selections or
        // a merged configuration can be written out and loaded again.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    static QName name(String localName) {
        // Unprefixed name attributes in the files are found under a null namespace, not under NS.
        return new QName(null, localName);
    }

    /** The local names of the entities, in their order. */
    static ArrayList names(Collection entities) {
        ArrayList out = new ArrayList();
        for (Iterator iter = entities.iterator(); iter.hasNext();) {
            // Only local names are kept, so a module p:m in urn:p lists as m.
            out.add(((NamedEntity)iter.next()).getName().getLocalName());
        }
        return out;
    }
}
