/*
 * Holds the package name and the TextManager that classes here use to look up message texts by
 * key.
 */
package com.raldevik.modman.constraints;

import com.raldevik.util.text.TextManager;

public final class Package {
  private Package() {}

  public static final String NAME = "com.raldevik.modman.constraints";
  public static final TextManager errors = TextManager.getTextManager(NAME, "Error", null, Package.class);
}
