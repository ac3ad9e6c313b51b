package com.raldevik.modman;

import java.util.List;

/**
 * The backplane as its modules see it.
 */
public interface IModmanBackplane {
  /**
   * Returns the started modules as <code>ModmanModule</code> objects, in loading order.
   */
  public List getModules();
}
