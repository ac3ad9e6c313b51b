/*
 * Holds the package name and the shared error-text manager that the predicates and Test take their
 * messages from.
 */
package com.raldevik.modman.expr;

import com.raldevik.util.text.TextManager;

public final class Package
{
  public static final String NAME = "com.raldevik.modman.expr";
  
  private Package()
  {
  }
  
  public static final TextManager errors = TextManager.getTextManager(NAME, "Error", null, Package.class);

}
