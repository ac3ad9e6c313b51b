package com.raldevik.modman;

import com.raldevik.modman.finders.ModmanModuleFinder;
import com.raldevik.modman.finders.ServicesResourceModuleFinder;
import com.raldevik.util.xmlaccess.utils.ErrorList;

/**
A simple implementation of a modman backplane designed to make simple
unit testing of modules consistent and easy. Exceptions are thrown if 
initialization fails for any reason.
**/
public class SimpleModmanBackplane extends ModmanBackplane
   {
   private SimpleContainer container;
   /** 
   The ErrorList instance created during initialization. This is null
   until initialize() is called.
   **/
   private ErrorList errors;

   public SimpleModmanBackplane(Class loadContext)
      {
      super(new SimpleContainer());
      // The cast holds because the constructor always passes a SimpleContainer.
      container = (SimpleContainer)m_basicContainer;
      container.loadContext = loadContext;
      }

   /**
    * Each call starts a fresh ErrorList. Errors are checked only after all modules have been
    * initialized and notified, so modules run even when the call then throws.
    */
   public SimpleModmanBackplane initialize()
      {
      errors = ErrorList.create();
      loadDescriptions(errors);
      createModules(errors);
      initializeModules();
      initializeModulesComplete();
      if (errors.hasErrors())
         {
         String errString = "Modman has encountered errors while initializing: " + 
            System.getProperty("line.separator") + errors.toString(true);
         System.err.println(errString);
         throw new IllegalStateException(errString);
         }
      return this;
      }

   public SimpleModmanBackplane initialize(boolean allowChecks)
      {
      // Set before initialize() so the container reports it during startup.
      container.allowChecks = allowChecks;
      return initialize();
      }
   
   /**
   Returns the ErrorList used during initialize(). <b>Note</b>: this will be null
   before any call is made to initialize().
   @see #initialize()
   **/
   public ErrorList getErrorList()
      {
      return errors;
      }


   private final static class SimpleContainer implements ModmanContainer
      {
      Class loadContext;
      /**
       * False unless initialize(true) is used.
       */
      boolean allowChecks;

      public boolean allowRuntimeModuleChecks()
         {
         return allowChecks;
         }

      public void addContainerModuleFinders(ModelLoader loader, ErrorList errs)
         {
         // Module descriptions come from the named resources visible to loadContext.
         ModmanModuleFinder finder = new ServicesResourceModuleFinder(ModelLoader.RESOURCE_NAME, loadContext);
         loader.addModuleFinder(finder);
         }
      }
   }
