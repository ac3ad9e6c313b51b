package com.raldevik.modman.model;

import com.raldevik.modman.Selection;
import com.raldevik.util.StringUtil;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import org.w3c.dom.Element;

/**
 * Base for selectable entities. It tracks visibility, selection, possibility and how many selected
 * things include the entity.
 */
public abstract class ModelEntity extends NamedEntity {
    protected static final String SELECTED = "selected";
    protected static final String DESELECTED = "deselected";
    protected String m_release;

    /**
     * True if this entity is visible. Invisible entities can't be selected.
     */
    protected boolean m_visible;

    /**
     * True if the user marks this module they want it.
     */
    protected boolean m_selected;
    /**
     * True if it's a possible entity given the current selection
     */
    protected boolean m_possible = true;
    /**
     * This is the count of the number of things in the current selection that
     * have included this entity.
     */
    protected int m_includedCount;
    private static TextManager errors = Package.errors;

    protected ModelEntity() {
    }
    public String getRelease() {
        return m_release;
    }
    /**
     * Invisible entities are never possible, whatever the constraints decided.
     */
    public boolean isPossible() {
        return m_visible && m_possible;
    }
    public boolean isRequired() {
        // the node is always included once, by the initial selection.
        return m_includedCount > 1;
    }
    public boolean isSelected() {
        return m_selected;
    }
    public boolean isVisible() {
        return m_visible;
    }
    public abstract void select(boolean selected, Selection sel);

    /**
     * Mark this module as included an extra time. We need to keep
     * a count because a module may be included by more than one distinct set of modules.
     * @return true if the included count is greater than 0.
     */
    boolean markIncluded(boolean included) {
        // Each select must later be paired with a deselect to keep the count balanced. For
        // example, selected once and included by two others gives 3, so isRequired is true.
        m_includedCount += included ? 1 : -1;
        return m_includedCount > 0;
    }
    protected void markSelected(boolean selected, Selection sel) {
        // if the selection fails in the case of a disabled module, we wont
        // properly restore the state of the disabled module.
        sel.trace("{0} {1}", new Object[] { selected ? SELECTED : DESELECTED, this });
        // Tracing and recording happen before the checks, so a rejected selection has still been
        // traced and recorded.
        sel.setSelected(this);

        if(selected) {
            if(!m_possible) {
                throw new IllegalArgumentException(errors.getText("Model-Illegal-Exception", new Object[] { this }));
            }
            if(!m_visible) {
                throw new IllegalArgumentException(errors.getText("Model-Illegal-Exception2", new Object[] { this }));
            }
        }
        else {
            // It's only valid to de-select the root module in the tree
            if(m_includedCount > 1) {
                // Deselecting fails while anything besides the initial selection still includes
                // this entity, for example at a count of 2.
                throw new IllegalStateException(errors.getText("Model-Illegal-Exception3", new Object[] { this }));
            }
        }
        // State changes only after all the checks pass.
        m_selected = selected;
        markIncluded(selected);
    }
    /**
     * Shows the release when present, otherwise the version, then the flags. For example, "(s, p,
     * i1)" means selected, possible and included once.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(m_name);
        if(m_release != null) {
            buf.append(" ").append(m_release);
        }
        else {
            buf.append(" ").append(m_version);
        }
        buf.append(" (");
        buf.append(m_selected ? "s, " : "!s, ");
        buf.append(m_possible ? "p, " : "!p, ");
        buf.append("i");
        buf.append(m_includedCount);
        buf.append(")");
        return buf.toString();
    }
    protected void handleAttrs(Element el, ErrorList errs) {
        super.handleAttrs(el, errs);

        // release is optional. If it's missing, the release is null.
        m_release = DOM.getTrimmed(DOM.getAttr(el, null, "release"));

        String visible = DOM.getAttr(el, null, "visible");
        // A missing visible attribute means visible.
        m_visible = visible == null ? true : StringUtil.toBoolean(DOM.getTrimmed(visible));
    }
}
