/*
 * Holds this package's name and the error-text manager built from that name.
 */
package com.raldevik.modman;

import com.raldevik.util.text.TextManager;

public final class Package {
  public static final String NAME = "com.raldevik.modman";

  private Package() {
  }

  public static final TextManager errors = TextManager.getTextManager(NAME, "Error", null, Package.class);
}
