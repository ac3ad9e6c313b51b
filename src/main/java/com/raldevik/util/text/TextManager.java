package com.raldevik.util.text;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks texts up by key in one resource bundle.
 */
public class TextManager {
    private ResourceBundle m_bundle;

    private TextManager(ResourceBundle bundle) {
        m_bundle = bundle;
    }

    /**
     * Loads the bundle <code>name.bundle</code> through the class loader of <code>context</code>;
     * a null locale stands for the default one.
     */
    public static TextManager getTextManager(String name, String bundle, Locale locale, Class context) {
        if (locale == null) locale = Locale.getDefault();
        return new TextManager(ResourceBundle.getBundle(name + "." + bundle, locale, context.getClassLoader()));
    }

    /** Returns the pattern as written, for the caller to format. */
    public String getText(String key) {
        return m_bundle.getString(key);
    }

    public String getText(String key, Object[] args) {
        return MessageFormat.format(getText(key), args);
    }
}
