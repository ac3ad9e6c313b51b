/*
 * Compiles a filter expression once, then evaluates it against entities and collects those for
 * which it is true into an output set. During evaluation the compiled Expression calls back into
 * this object. funcValue looks up a Predicate in a static table and hands it the entity that
 * evaluate stored in m_evalEntity, so predicates see an entity only while evaluate is running.
 * Compile and evaluation errors are reported to the saved location rather than thrown.
 */
package com.raldevik.modman.expr;

import com.raldevik.modman.SavedLocation;
import com.raldevik.modman.model.NamedEntity;
import com.raldevik.util.expression.CallBack;
import com.raldevik.util.expression.ExEval;
import com.raldevik.util.expression.ExNoValue;
import com.raldevik.util.expression.ExSyntax;
import com.raldevik.util.expression.Expression;
import com.raldevik.util.expression.OperandToken;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Test implements CallBack
{
    SavedLocation m_loc;
    Expression m_expr;
    /**
     * Set to false when compilation fails; the object is still constructed in that case.
     */
    boolean m_valid;
    
    private NamedEntity m_evalEntity;   // a way to pass the current item to evaluate to the callback
    private static TextManager errors = Package.errors;
    
    public Test(String expr, SavedLocation loc)
    {
        if(expr != null && loc != null)
        {
            m_valid = true;
            m_loc = loc;
    
            m_expr = new Expression(expr, this);
            try
            {
                m_expr.compile();
            }
            catch(ExSyntax ex)
            {
                m_loc.reportError(SavedLocation.ERROR, null, null, errors.getText("Test-report-Error"), new Object[] { expr, ex.getMessage() });
                m_valid = false;
            }
            catch(ExEval ex)
            {
                m_loc.reportError(SavedLocation.ERROR, null, null, errors.getText("Test-report-Error"), new Object[] { expr, ex.getMessage() });
                m_valid = false;
            }
        }
        else
        {
            // Both arguments are required; a null for either throws instead of creating a test.
            throw new NullPointerException("null argments");
        }
    }
    
    public String toString()
    {
        return m_expr.toString();
    }
    
    public SavedLocation getLocation()
    {
        return m_loc;
    }
    
    public ErrorList getErrorList()
    {
        return m_loc;
    }
    
    /**
     * Stops at the first entity whose evaluation fails and returns false. Entities that matched
     * before that point stay in out.
     */
    public boolean evaluate(Iterator iter, Set out)
    {
        while(iter.hasNext())
        {
            if(!evaluate((NamedEntity)iter.next(), out))
            {
                return false;
            }
        }
        return true;
    }
        
    public boolean evaluate(NamedEntity ent, Set out)
    {
        boolean match;
        try
        {
            // Stored for funcValue, because the expression's callbacks receive only the token and
            // the arguments, not the entity.
            m_evalEntity = ent;
       
            match = m_expr.evaluate().getAsBoolean();
            
            if(match)
            {
                out.add(m_evalEntity);
            }
            // True means the evaluation succeeded, not that the entity matched; an entity that
            // does not match simply leaves out unchanged.
            return true;
        }
        catch(ExNoValue ex)
        {
            m_loc.reportError(SavedLocation.ERROR, null, null, errors.getText("Test-report-Error"), new Object[] { m_expr, ex.getMessage() });
            return false;
        }
        catch(ExEval ex)
        {
            m_loc.reportError(SavedLocation.ERROR, null, null, errors.getText("Test-report-Error"), new Object[] { m_expr, ex.getMessage() });
            return false;
        }
        catch(ExSyntax ex)
        {
            m_loc.reportError(SavedLocation.ERROR, null, null, errors.getText("Test-report-Error"), new Object[] { m_expr, ex.getMessage() });
            return false;
        }
        finally
        {
            // Cleared on every exit, so a callback made outside evaluate passes null to the
            // predicate.
            m_evalEntity = null;
        }
    }
    
    /**
     * Shared by all Test instances and filled once in the static initializer, keyed by each
     * predicate's FUNC_NAME.
     */
    private static HashMap preds = new HashMap();
    
    static
    {
        preds.put(HasCapability.FUNC_NAME, new HasCapability());
        preds.put(HasName.FUNC_NAME, new HasName());
        preds.put(HasVersion.FUNC_NAME, new HasVersion());
    }
    
    /**
     * No variables are defined: varValue returns null and varExists is always false.
     */
    public OperandToken varValue(OperandToken t)
    {
        return null;
    }
    
    public OperandToken funcValue(OperandToken t, ArrayList args)
    {
        // the function token ends with one extra character that is not part of the name
        String name = t.getAsString();
        name = name.substring(0, name.length()-1);
        
        Predicate p = (Predicate)preds.get(name);
        // An unknown name throws IllegalStateException, with the full token text in the message,
        // instead of being reported to the location.
        if (p != null) {
            // Predicates report their own argument errors and return false, so a known function
            // always yields a BOOLEAN token at the call's column.
            boolean val = p.invoke(this, m_evalEntity, args);
            return new OperandToken(t.getColumn(), OperandToken.BOOLEAN, val);
            
        } else throw new IllegalStateException (errors.getText("Test-Illegal-Exception", new Object[] { t.getAsString() }));
    }
    
    public boolean varExists(String name)
    {
        return false;
    }
    
    public boolean funcExists(String name)
    {
        return preds.containsKey(name);
    }
}
