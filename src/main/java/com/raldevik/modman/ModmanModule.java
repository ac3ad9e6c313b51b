package com.raldevik.modman;

/**
 * A module class named by the <code>class</code> element of a module description. It needs a
 * public no-argument constructor, because the backplane creates it by name.
 */
public interface ModmanModule {
  /**
   * Called once for each module, in loading order, before any module gets
   * initializationComplete().
   */
  public void initialize(IModmanBackplane backplane);

  /**
   * Called once every module of the backplane has been initialized.
   */
  public void initializationComplete(IModmanBackplane backplane);

  public void destroy(IModmanBackplane backplane);
}
