package com.raldevik.modman.model;

import com.raldevik.util.text.TextManager;

public final class Package
{
  /**
   * This strips ".Package" (8 characters) from the class name, giving
   * "com.raldevik.modman.model".
   */
  public static final String NAME=
      Package.class.getName().substring(0,Package.class.getName().length()-8);

  private Package() {}

  public static final TextManager errors =
      TextManager.getTextManager(NAME, "Error", null, Package.class);
}
