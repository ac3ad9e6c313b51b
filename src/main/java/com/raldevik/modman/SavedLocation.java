/*
 * Resolves name strings against the bound element, using the loader's target namespace, while
 * reporting errors to the bound error list.
 */
package com.raldevik.modman;

import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.utils.BoundErrorList;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import org.w3c.dom.Element;

public class SavedLocation extends BoundErrorList
   {
   private ModelLoader m_loader;
   private String m_targetNamespace;
   private String m_lastName;
   private QName m_lastResolvedName;

   public SavedLocation(ModelLoader loader, Element el, ErrorList errs)
      {
      setContext(el);
      setTarget(errs);
      m_loader = loader;
      // The namespace is read once here, so later loader changes are not seen.
      m_targetNamespace = loader.getTargetNamespace();
      }

   public QName createName(String nameString)
      {
      // Only the most recent string is cached: "a", "b", "a" resolves three times. A null
      // nameString throws NullPointerException.
      if (!nameString.equals(m_lastName))
         {
         m_lastName = nameString;
         m_lastResolvedName = QName.create(nameString, (Element)getContext(), m_targetNamespace, this);
         }
      return m_lastResolvedName;
      }
   }
