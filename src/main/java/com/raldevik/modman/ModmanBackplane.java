package com.raldevik.modman;

import com.raldevik.modman.finders.FileModuleFinder;
import com.raldevik.modman.model.ModuleDesc;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.StackTrace;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ModmanBackplane hosts the Modman environment in a particular application
 * container.
 * <p>
 * The ModmanContainer passed to the constructor provides access to the
 * containing host and contributes the module finders used to locate module
 * descriptions.
 *
 * @public
 */
@SuppressWarnings("unchecked")
public class ModmanBackplane implements IModmanBackplane {
  // trace support
  private static final String CLASS_NAME = "com.raldevik.modman.ModmanBackplane";
  private static final Logger logger = APLogManager.getLogger(ModmanBackplane.CLASS_NAME);

  /**
   * Static, so the test files are shared by every backplane in the JVM until clear() is called.
   */
  private static FileModuleFinder m_testFiles;

  /**
   * Clears the list of testfiles to scan so that no module files are found.
   *
   * @public
   */
  public static void clear() {
    m_testFiles = null;
  }

  /**
   * Causes the indicated file to be searched for modules when loading modules
   * for unit testing. Multiple files may be added.
   *
   * @param filename
   * @see #addTestModules(ModmanModule[])
   * @public
   */
  public static void addTestModuleFile(String filename) {
    if (m_testFiles == null)
      m_testFiles = new FileModuleFinder();
    m_testFiles.addModuleFile(filename);
  }

  /**
   * Adds an array of modules onto the end of the test module list, which is
   * appended to the loaded modules when the modules are created.
   * <p>
   * If the modules of this backplane have already been initialized, the added
   * modules are initialized and notified of initialization completion right
   * away.
   *
   * @param mods the additional modules being added.
   * @see #addTestModuleFile(String)
   *
   */
  public void addTestModules(ModmanModule[] mods) {
    // Already-running backplane: every new module gets initialize() before any gets
    // initializationComplete(), matching the startup order.
    if (m_modulesInitialized) {
      for (int i = 0; i < mods.length; i++) {
        mods[i].initialize(this);
        m_modules.add(mods[i]);
      }
      for (int i = 0; i < mods.length; i++)
        mods[i].initializationComplete(this);
    }
    // Modules are recorded even when initialized above, so a later createModules() appends them
    // again.
    if (m_testModules == null)
      m_testModules = new ArrayList();
    m_testModules.ensureCapacity(mods.length + m_testModules.size());
    int imax = mods.length;
    for (int i = 0; i < imax; i++)
      m_testModules.add(mods[i]);
  }

  /** The container that hosts this backplane instance. */
  protected ModmanContainer m_basicContainer;
  protected boolean m_modulesInitialized;

  protected ArrayList m_modules;
  protected ArrayList m_testModules;

  /**
   * Must run before createModules(), which reads m_loader and then releases it.
   */
  protected void loadDescriptions(ErrorList errs) {
    m_loader = new ModelLoader(this);
    this.m_basicContainer.addContainerModuleFinders(m_loader, errs);
    // Test files are searched after the container's own finders.
    if (m_testFiles != null)
      m_loader.addModuleFinder(m_testFiles);
    m_loader.loadModuleFiles(errs);

  }

  protected void createModules(ErrorList errs) {
    createModules(errs, true);
  }

  protected void createModules(ErrorList errs, boolean defaultSelectAll) {
    Selection sel = new Selection(errs);
    m_loader.replaySelections(sel);
    m_moduleDescs = new ArrayList();
    List selectedModules = m_loader.getSelectedModules();
    // An explicit selection wins; with none, either every module is used or, if defaultSelectAll
    // is false, none is.
    if (selectedModules.size() > 0) {
      m_moduleDescs.addAll(m_loader.getSelectedModules());
    } else if (defaultSelectAll) {
      m_moduleDescs.addAll(m_loader.getAllModules());
    }
    // The loader is dropped here, so calling createModules() again requires another
    // loadDescriptions().
    m_loader = null;

    m_modules = new ArrayList();
    for (Iterator iter = m_moduleDescs.iterator(); iter.hasNext();) {
      ModuleDesc desc = (ModuleDesc) iter.next();
      ModmanModule mod = desc.load(errs);
      // Descriptions whose load returns null are skipped rather than added.
      if (mod != null)
        m_modules.add(mod);
    }
    // Test modules go after the loaded ones, so they initialize and are destroyed last.
    if (m_testModules != null)
      m_modules.addAll(m_testModules);
  }

  /**
   * Initializes all loaded modules in loading-order.
   */
  protected void initializeModules() {
    boolean trace = logger.isLoggable(Level.FINEST);

    for (Iterator iter = m_modules.iterator(); iter.hasNext();) {
      ModmanModule m = (ModmanModule) iter.next();
      if (trace)
        logger.log(Level.FINEST, "Initializing module {0}", new Object[] {m.getClass().getName()});
      m.initialize(this);
    }

    // Set only after every initialize() call; from then on addTestModules() initializes new
    // modules immediately.
    m_modulesInitialized = true;
  }

  /**
   * Notifies all modules of the completion of the overall
   * set of calls to {@link ModmanModule#initialize}.
   */
  protected void initializeModulesComplete() {
    for (Iterator iter = m_modules.iterator(); iter.hasNext();) {
      ModmanModule m = (ModmanModule) iter.next();
      m.initializationComplete(this);
    }
    // Descriptions are kept only until startup finishes.
    m_moduleDescs = null;
  }

  /** Destroys all loaded modules in loading order. */
  protected void destroyModules() {
    boolean trace = logger.isLoggable(Level.FINEST);

    for (Iterator iter = m_modules.iterator(); iter.hasNext();) {
      ModmanModule m = (ModmanModule) iter.next();
      if (trace)
        logger.log(Level.FINEST, "Destroying module {0}", new Object[] {m.getClass().getName()});
      // A failure in one module is logged and does not stop the remaining modules from being
      // destroyed.
      try {
        m.destroy(this);
      } catch (Throwable t) {
        logger.log(
          Level.SEVERE,
          "Error destroying module {0} because of exception {1} @ {2}",
          new Object[] {m.getClass().getName(), t, StackTrace.getStackTrace(t)}
        );
      }
    }
    m_modulesInitialized = false;
    m_modules.clear();
  }

  private ModelLoader m_loader;
  private ArrayList m_moduleDescs;

  public ModmanBackplane(ModmanContainer container) {
    ObjectUtil.ensureJavaIsLoaded();
    m_basicContainer = container;
  }

  // ================== IModmanBackplane interface ================

  /**
   * @see IModmanBackplane#getModules()
   * @public
   */
  public List getModules() {
    // Returns a copy, so callers cannot alter the backplane's list. Valid only after
    // createModules() has set m_modules.
    ArrayList ret = new ArrayList();
    ret.addAll(m_modules);
    return ret;
  }
}
