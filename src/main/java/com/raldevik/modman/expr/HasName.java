/*
 * Implements the hasName test function. It is true when the evaluated entity's name equals the
 * QName that the test's location builds from the first argument. A call without arguments is
 * reported as an error and yields false, and arguments after the first are ignored.
 */
package com.raldevik.modman.expr;

import com.raldevik.modman.SavedLocation;
import com.raldevik.modman.model.NamedEntity;
import com.raldevik.util.expression.OperandToken;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xml.QName;

import java.util.ArrayList;

public class HasName extends Predicate
{
    public static final String FUNC_NAME = "hasName";
    private static TextManager errors = Package.errors;   
    
    public HasName()
    {
    }


    public boolean invoke(Test test, NamedEntity ent, ArrayList args)
    {
        boolean val = false;

        SavedLocation loc = test.getLocation();

        if(args.size() >= 1)
        {
            String n = ((OperandToken)args.get(0)).getAsString();
            QName name = loc.createName(n);
            
            // If the location cannot create a name, the result stays false.
            if (name != null)
            {
                val = ent.getName().equals(name);
            }

        }
        else
        {
            loc.reportError(SavedLocation.ERROR, null, null, errors.getText("Missing-required"), new Object[] { "name", FUNC_NAME });
        }
        
        
        return val;
    }

}
