/*
 * Lets the host allow runtime module checks and add module finders to a loader.
 */
package com.raldevik.modman;

import com.raldevik.util.xmlaccess.utils.ErrorList;

public interface ModmanContainer {
  public boolean allowRuntimeModuleChecks();

  public void addContainerModuleFinders(ModelLoader loader, ErrorList errs);
}
