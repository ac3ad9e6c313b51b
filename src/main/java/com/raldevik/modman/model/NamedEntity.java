/*
 * Base class for model entities identified by a qualified name plus a version; equality, hashing
 * and ordering all use that pair, so two entities with the same name and version are
 * interchangeable in sets and sorts. readXML records the source element, reads attributes through
 * handleAttrs, then offers each child element to handleElement, and subclasses extend those two
 * hooks. handleAttrs reads the name through the loader, so a loader must be set before readXML is
 * called.
 */
package com.raldevik.modman.model;

import com.raldevik.modman.ModelLoader;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.DOMError;
import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import org.w3c.dom.Element;

public abstract class NamedEntity
    implements Comparable
{
  protected ModelLoader m_loader;
  protected QName       m_name;
  protected Version     m_version;
  protected Element     m_element;

  protected NamedEntity()
  { ;
  }

  protected NamedEntity(ModelLoader loader, QName name, Version v)
  {
    m_loader = loader;
    m_name = name;
    m_version = v;
  }

  public boolean isValid()
  {
    return m_loader != null &&
           m_name != null &&
           m_version != null;
  }

  /**
   * Matches on both name and version, consistent with hashCode, which mixes the same two fields.
   */
  public boolean equals(Object o)
  {
    if (o == null || !(o instanceof NamedEntity)) return false;
    NamedEntity n = (NamedEntity)o;
    return ObjectUtil.equals2(m_name, n.m_name) &&
           ObjectUtil.equals2(m_version, n.m_version);
  }

  /**
   * Orders by name first and only then by version; for the same name, version 1.2 sorts before
   * 1.10 because parts compare as integers.
   */
  public int compareTo(Object o)
  {
    NamedEntity n = (NamedEntity)o;
    int val = m_name.compareTo(n.m_name);
    if (val != 0) return val;
    val = m_version.compareTo(n.m_version);
    return val;
  }

  public int hashCode()
  {
    int hash = ObjectUtil.hashCode(m_name, 0);
    hash = ObjectUtil.hashCode(m_version, hash);
    return hash;
  }

  public ModelLoader getLoader()
  {
    return m_loader;
  }
  public void setLoader(ModelLoader loader)
  {
    m_loader = loader;
  }

  public QName getName()
  {
    return m_name;
  }

  public Version getVersion()
  {
    return m_version;
  }

  public Element getSourceElement()
  {
    return m_element;
  }

  /**
   * The name must be equal; the version must then fall in the half-open range, low inclusive and
   * high exclusive.
   */
  public boolean matches(QName name, Version low, Version high)
  {
    if (!m_name.equals(name)) return false;
    return m_version.matches(low, high);
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(m_name).append(" ").append(m_version);
    return buf.toString();
  }

  public void readXML(Element el, ErrorList errs)
  {
    m_element = el;
    handleAttrs(el, errs);
    // Every child element is offered to handleElement; one it rejects is reported as unrecognized
    // and the loop carries on with the next sibling.
    for( Element child = DOM.getFirstChildElement( el, null);
              child != null;
              child = DOM.getNextElement( child, null))
    { if (!handleElement( child, errs))
      { DOMError.unrecognizedElement(child, errs);
      }
    }
  }

  protected boolean handleElement(Element el, ErrorList errs)
  {
    return false;
  }

  protected void handleAttrs(Element el, ErrorList errs)
  {
    // Depends on getLoader(), so the loader comes from the constructor or setLoader before
    // reading.
    m_name = getLoader().readName("name", el, errs);
    m_version = Version.createFromXML(el, errs);
  }
}
