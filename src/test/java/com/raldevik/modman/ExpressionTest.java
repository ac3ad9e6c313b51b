/*
 * Evaluates test expressions over three modules and checks how versions are parsed and compared.
 * The loader field reads a, with capability c at 1.5, b at 2.0, and p:a in namespace urn:p; a and
 * p:a take the default version 1.0. matching resolves prefixes at the p:a element, so p: means
 * urn:p there while q: is undeclared. assertReported replaces errs before each faulty expression
 * so that its check sees only that expression's messages.
 */
package com.raldevik.modman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldevik.modman.model.ModuleDesc;
import com.raldevik.modman.model.Version;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.Test;

/** The test expressions of constraints and module references, and the versions they compare. */
public class ExpressionTest {
    private ErrorList errs = ErrorList.create();
    private ModelLoader loader = Fixtures.load(errs,
        "<module name='a'><capability name='c' version='1.5'/></module><module name='b' version='2.0'/>"
        + "<module xmlns:p='urn:p' name='p:a'/>");

    /** The names of the modules that pass the expression, sorted. */
    private String matching(String expr) {
        // The third module, p:a, supplies the element whose namespace declarations resolve
        // prefixes in the expression.
        ModuleDesc scope = (ModuleDesc)loader.getAllModules().get(2);
        com.raldevik.modman.expr.Test test = new com.raldevik.modman.expr.Test(expr, loader.getSavedLocation(scope.getSourceElement(), errs));
        HashSet out = new HashSet();
        test.evaluate(loader.getAllModules().iterator(), out);
        ArrayList names = new ArrayList();
        // A namespaced name prints as {urn:p}a; names are sorted so that set order does not
        // matter.
        for (Iterator iter = out.iterator(); iter.hasNext();) names.add(((ModuleDesc)iter.next()).getName().toString());
        Collections.sort(names);
        return names.toString();
    }

    private void assertReported(String expr, String message) {
        errs = ErrorList.create();
        // A faulty expression matches no module instead of throwing.
        assertEquals("[]", matching(expr));
        assertTrue(errs.toString(true), errs.toString(true).contains(message));
    }

    @Test
    public void predicates() {
        assertEquals("[a]", matching("hasName('a')"));
        assertEquals("[{urn:p}a]", matching("hasName('p:a')"));
        // Two versions form a range that includes the lower and excludes the upper, so a and p:a
        // at 1.0 match and b at 2.0 does not.
        assertEquals("[a, {urn:p}a]", matching("hasVersion('1.0', '2.0')"));
        assertEquals("[b]", matching("hasVersion('2.0')"));
        assertEquals("[a]", matching("hasCapability('c', '1.5')"));
        // The upper bound 1.5 is excluded, so a's c at 1.5 fails this range while it passes the
        // single version '1.5'.
        assertEquals("[]", matching("hasCapability('c', '1.0', '1.5')"));
        assertFalse(errs.toString(true), errs.hasErrors());
    }

    @Test
    public void operators() {
        assertEquals("[b, {urn:p}a]", matching("!hasCapability('c')"));
        // && binds tighter than ||: this is a || (b && in range), and b at 2.0 is out of range,
        // leaving only a.
        assertEquals("[a]", matching("hasName('a') || hasName('b') && hasVersion('1.0', '2.0')"));
        assertEquals("[b]", matching(" ( hasName('a')||hasName('b') ) && !hasVersion('1.0', '2.0')"));
        assertFalse(errs.toString(true), errs.hasErrors());
    }

    @Test
    public void faultsAreReported() {
        // Columns count from 1: "hasName('a') &&" is 15 characters, so its end is reported at
        // column 16.
        assertReported("nosuch('x')", "Error in expression \"nosuch('x')\": Unknown function nosuch at column 1");
        assertReported("hasName('a'", "Expected ')' at column 12");
        assertReported("hasName('a') &&", "Unexpected end at column 16");
        assertReported("hasName('a) ", "Unterminated string");
        assertReported("hasName('a') hasName('b')", "Unexpected text at column 14");
        assertReported("hasName('q:a')", "The prefix of name q:a is not a declared namespace prefix.");
        assertReported("hasName()", "Missing required name argument to hasName");
        assertReported("'true'", "Expected a truth value, not a string, at column 1");
        assertReported("!'x'", "Expected a truth value, not a string, at column 2");
        assertReported("hasName('a') && 'x'", "Expected a truth value, not a string, at column 17");
    }

    @Test
    public void versions() {
        assertEquals(new Version(2, 1, 0, 0), Version.createFromString("2.1", errs));
        assertEquals("1.2.3.4", Version.createFromString("1.2.3.4.5", errs).toString());
        // Parts compare as numbers, not text, so 9 sorts below 10.
        assertTrue(new Version(1, 9).compareTo(new Version(1, 10)) < 0);
        // matches takes a lower and an upper bound, null meaning open; the lower is inclusive and
        // the upper exclusive, so 2.0 fails an upper bound of 2.0.
        assertTrue(new Version(1, 10).matches(new Version(1, 10), null));
        assertFalse(new Version(2, 0).matches(null, new Version(2, 0)));
        assertFalse(errs.toString(true), errs.hasErrors());

        // A part that does not parse becomes 0 and is reported, so "1.x.2" gives 1.0.2.
        assertEquals("1.0.2", Version.createFromString("1.x.2", errs).toString());
        assertTrue(errs.toString(true), errs.toString(true).contains("Invalid version string (1.x.2).  [minor] part could not be parsed"));
        Fixtures.load(errs, "<module name='m' version=''/>");
        assertTrue(errs.toString(true), errs.toString(true).contains("Attribute [version] of element <module> is empty."));
    }
}
