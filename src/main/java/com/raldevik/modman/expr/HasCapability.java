/*
 * Implements the hasCapability test function: for the entity being evaluated, it reads a
 * capability name and optional lower and upper version bounds from the call's arguments and asks
 * the entity whether it has that capability. If the entity is not a CapableEntity, or the call has
 * no arguments, the error is reported at the test's saved location and the result is false.
 */
package com.raldevik.modman.expr;

import com.raldevik.modman.SavedLocation;
import com.raldevik.modman.model.CapableEntity;
import com.raldevik.modman.model.NamedEntity;
import com.raldevik.modman.model.Version;
import com.raldevik.util.expression.OperandToken;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xml.QName;

import java.util.ArrayList;

public class HasCapability extends Predicate
{
    public static final String FUNC_NAME = "hasCapability";
    
    private static TextManager errors = Package.errors;
    
    public HasCapability()
    {
    }
    

    public boolean invoke(Test test, NamedEntity ent, ArrayList args)
    {
        boolean val = false;

        // Names are resolved, and errors reported, against the test's saved location.
        SavedLocation loc = test.getLocation();

        if(ent instanceof CapableEntity)
        {
            CapableEntity capent = (CapableEntity)ent;
            if(args.size() >= 1)
            {
                String n = ((OperandToken)args.get(0)).getAsString();
                // If no name can be created, the entity is never asked and val stays false.
                QName name = loc.createName(n);
        
                Version low = null;
                Version high = null;
                
                // Arguments are positional, as in hasCapability(name, low, high). A bound that is
                // not given stays null, and any argument after the third is ignored.
                if(args.size() > 1)
                {
                    String v = ((OperandToken)args.get(1)).getAsString();
                    low = new Version();
                    low.readString(v, loc);
                }
                if(args.size() > 2)
                {
                    String v = ((OperandToken)args.get(2)).getAsString();
                    high = new Version();
                    high.readString(v, loc);
                }
                
                if (name != null)
                {
                    val = capent.hasCapability(name, low, high);
                }
            }
            else
            {
                loc.reportError(SavedLocation.ERROR, null, null, errors.getText("Hac-reportError"), new Object[] { "capability name", FUNC_NAME });
            }
        }
        else
        {
            loc.reportError(SavedLocation.ERROR, null, null, "Can''t take {0} of object \"{1}\"", new Object[] { FUNC_NAME, ent });
        }
        return val;
    }

}
