/*
 * Base type for functions callable from a Test expression; invoke receives the test, the current
 * entity and the argument tokens.
 */
package com.raldevik.modman.expr;

import com.raldevik.modman.model.NamedEntity;

import java.util.ArrayList;

public abstract class Predicate
{
    protected Predicate()
    {
    }
    
    abstract public boolean invoke(Test test, NamedEntity ent, ArrayList args);
    
}
