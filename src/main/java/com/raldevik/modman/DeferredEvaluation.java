package com.raldevik.modman;

import com.raldevik.util.xmlaccess.utils.ErrorList;

/**
This interface is used to signal an instance that the Modman model
is fully loaded, and that the instance can now complete its analysis.<p>
Classes that implement this interface are expected to defer their
calculation to the evaluate() method, until such time as the Modman
model has been fully loaded from the Modules that contribute to it. <p>

A class that implements this interface should also make 
sure that other methods that rely on the results of evaluate()
are not called until after evaluate() is called.
**/
public interface DeferredEvaluation
   {
   /**
   Causes this instance to complete its processing upon finding that
   the entire model is fully loaded.
   
   @param errors the error consumer that should collect any
   errors found during evaluation.
   **/
   void evaluate(ErrorList errors);
   }
