/*
 * Implements the hasVersion test function. It checks the evaluated entity's version against a
 * required lower bound from the first argument and an optional upper bound from the second, and
 * leaves the range check itself to Version.matches.
 */
package com.raldevik.modman.expr;

import com.raldevik.modman.SavedLocation;
import com.raldevik.modman.model.NamedEntity;
import com.raldevik.modman.model.Version;
import com.raldevik.util.expression.OperandToken;

import java.util.ArrayList;

public class HasVersion extends Predicate
{
    public static final String FUNC_NAME = "hasVersion";
    
    
    public HasVersion()
    {
    }


    public boolean invoke(Test test, NamedEntity ent, ArrayList args)
    {
        SavedLocation loc = test.getLocation();

        if(args.size() >= 1)
        {
            Version low = null;
            Version high = null;
            
            String v = ((OperandToken)args.get(0)).getAsString();
            low = new Version();
            low.readString(v, loc);
            
            if(args.size() > 1)
            {
                v = ((OperandToken)args.get(1)).getAsString();
                high = new Version();
                high.readString(v, loc);
            }

            // With one argument, high stays null, so matches gets only a lower bound. A call with
            // no arguments is reported and yields false.
            return ent.getVersion().matches(low, high);
        }
        else
        {
            loc.reportError(SavedLocation.ERROR, null, null, "Missing required {0} argument to {1}", new Object[] { "minimum version number", FUNC_NAME });
            return false;
        }
    }

}
