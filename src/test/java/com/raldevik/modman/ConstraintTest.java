/*
 * Checks how constraints are read from XML and how they trim a selection of modules. read parses
 * one constraint element outside any module or feature, so it is read as global, and createFromXML
 * gives null where set is missing or not allowed there. selectF loads declarations through
 * Fixtures, selects feature f into sel and lists the chosen modules, failing on any load or
 * selection error. JUnit makes a new instance for each test, so errs and sel start empty in each;
 * countErrors replaces errs inside its loop so that each fault is checked alone.
 */
package com.raldevik.modman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldevik.modman.constraints.Constraint;
import com.raldevik.modman.model.ModuleDesc;
import com.raldevik.modman.model.Version;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.ParserFeatures;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

public class ConstraintTest {
    private ErrorList errs = ErrorList.create();
    private Selection sel = new Selection(errs);

    /** A global constraint read from this element. */
    private Constraint read(String attrs) throws Exception {
        // The element takes the fixtures namespace, and parsing must be namespace-aware, which
        // AP_COMPLETE turns on, for the reader to recognise it.
        String xml = "<constraint xmlns='" + Fixtures.NS + "' " + attrs + "/>";
        Element el = DocumentInstanceFactory.create(new ByteArrayInputStream(xml.getBytes()), false, ParserFeatures.AP_COMPLETE)
            .getDOM().getDocumentElement();
        // A fresh loader, since the element belongs to no loaded file.
        return Constraint.createFromXML(new ModelLoader(), el, errs);
    }

    /** Selects the feature f of these declarations and returns the selected modules as "name version". */
    private List selectF(String body) {
        ModelLoader loader = Fixtures.load(errs, body);
        loader.findFeature(Fixtures.name("f"), new Version()).select(true, sel);
        // Any error from loading or selecting fails the test here, with the whole list as its
        // message.
        assertFalse(errs.toString(true), errs.hasErrors());
        ArrayList out = new ArrayList();
        for (Iterator iter = loader.getSelectedModules().iterator(); iter.hasNext();) {
            ModuleDesc mod = (ModuleDesc)iter.next();
            out.add(mod.getName() + " " + mod.getVersion());
        }
        return out;
    }

    @Test
    public void countForms() throws Exception {
        // Each pair is an attribute and the count it reads as: no count and "+" both mean {1,},
        // "*" means {0,}, a bare number n means exactly {n}, and a braced form is kept as written.
        String[][] forms = {{"", "{1,}"}, {"count='+'", "{1,}"}, {"count='*'", "{0,}"}, {"count='3'", "{3}"},
                            {"count='{2}'", "{2}"}, {"count='{0,4}'", "{0,4}"}};
        for (int i = 0; i < forms.length; i++) {
            assertEquals(forms[i][0], forms[i][1], read("set='modules' test=\"hasName('m')\" " + forms[i][0]).getCount());
        }
        assertFalse(errs.toString(true), errs.hasErrors());
    }

    @Test
    public void countErrors() throws Exception {
        // The first three are form errors; from index 3 the bounds are negative, which is reported
        // and clamped to 0.
        String[][] faults = {{"{1,3", "no closing brace"}, {"{a,2}", "Invalid count {a,2}: a is not a number."},
                             {"x", "Invalid count x: expected"}, {"-2", "Invalid count -2: the minimum is negative."},
                             {"{0,-1}", "the maximum is negative"}};
        for (int i = 0; i < faults.length; i++) {
            errs = ErrorList.create();
            Constraint c = read("set='modules' test=\"hasName('m')\" count='" + faults[i][0] + "'");
            assertTrue(errs.toString(true), errs.toString(true).contains(faults[i][1]));
            // For "-2" both bounds are -2 and for "{0,-1}" the maximum is -1; each negative bound
            // becomes 0, so min plus max is 0 in both cases.
            if (i >= 3) assertEquals("negative bounds become 0", 0, c.getMin() + c.getMax());
        }
    }

    @Test
    public void setErrors() throws Exception {
        // A missing or wrong set gives null with its own message; a global constraint may use
        // neither children, which needs a module, nor included, which needs a feature.
        assertNull(read("test=\"hasName('m')\""));
        assertNull(read("set='children' test=\"hasName('m')\""));
        assertNull(read("set='included' test=\"hasName('m')\""));
        assertNull(read("set='planets' test=\"hasName('m')\""));
        String text = errs.toString(true);
        assertTrue(text, text.contains("missing the required attribute [set]"));
        assertTrue(text, text.contains("[children] set is only allowed in a module"));
        assertTrue(text, text.contains("[included] set is only allowed in a feature"));
        assertTrue(text, text.contains("Unknown constraint set [planets]"));
    }

    @Test
    public void tooManyMatchesLeaveOutTheLowerPriority() {
        // Both versions of m are included but only one stays; priority 20 outranks the 2.0 module,
        // which sets none, even though 2.0 is newer.
        assertEquals(Arrays.asList(new String[] {"m 1.0"}), selectF(
            "<module name='m' version='1.0' priority='20'/><module name='m' version='2.0'/>"
            + "<feature name='f'><module include='m' version='1.0'/><module include='m' version='2.0'/></feature>"));
    }

    @Test
    public void tooManyMatchesOfOnePriorityLeaveOutTheOlderVersion() {
        // With equal priority the newer version stays, even though the feature lists 2.0 before
        // 1.0.
        assertEquals(Arrays.asList(new String[] {"m 2.0"}), selectF(
            "<module name='m' version='1.0'/><module name='m' version='2.0'/>"
            + "<feature name='f'><module include='m' version='2.0'/><module include='m' version='1.0'/></feature>"));
    }

    @Test
    public void aModuleWithoutCapabilitiesRanksWithoutFailing() {
        // Only 2.0 declares a capability; ranking the two must not fail on the one without any,
        // and the newer 3.0 stays.
        assertEquals(Arrays.asList(new String[] {"m 3.0"}), selectF(
            "<module name='m' version='2.0'><capability name='c'/></module><module name='m' version='3.0'/>"
            + "<feature name='f'><module include='m' version='2.0'/><module include='m' version='3.0'/></feature>"));
    }

    @Test
    public void tooManyMatchesOfAGlobalConstraintLeaveOutTheOlderCapability() {
        // Both a and b have capability c against a global count of 1; a declares c at 2.0 while
        // b's c has no version, so a stays and b goes.
        assertEquals(Arrays.asList(new String[] {"a 1.0"}), selectF(
            "<module name='a'><capability name='c' version='2.0'/></module><module name='b'><capability name='c'/></module>"
            + "<constraints><constraint set='modules' test=\"hasCapability('c')\" count='1'/></constraints>"
            + "<feature name='f'><module include='a'/><module include='b'/></feature>"));
    }

    @Test
    public void childrenConstraintDropsTheWorstChildOrItsOwner() {
        String plugins = "<module name='p1' priority='20'><capability name='plugin'/></module>"
                         + "<module name='p2'><capability name='plugin'/></module><feature name='f'><module include='app'/></feature>";
        // p1 outranks p2 by priority, so the children constraint of count 1 keeps p1 and drops p2;
        // the list shows p1 ahead of app.
        assertEquals(Arrays.asList(new String[] {"p1 1.0", "app 1.0"}), selectF(plugins
            + "<module name='app'><module child='*' test=\"hasCapability('plugin')\"/>"
            + "<constraint set='children' test=\"hasCapability('plugin')\" count='1'/></module>"));
        // too few children: the owner goes
        assertEquals(Arrays.asList(new String[] {"p2 1.0", "p1 1.0"}), selectF(plugins
            + "<module name='app'><module child='*' test=\"hasCapability('plugin')\"/>"
            + "<constraint set='children' test=\"hasCapability('plugin')\" count='3'/></module>"));
    }

    @Test
    public void aParentReferenceMakesThisModuleAChildOfTheParent() {
        // plugin names web as its parent, so selecting plugin alone brings web in, and web's
        // children constraint of exactly one plugin is met by it.
        assertEquals(Arrays.asList(new String[] {"plugin 1.0", "web 1.0"}), selectF(
            "<module name='web'><constraint set='children' test=\"hasName('plugin')\" count='1'/></module>"
            + "<module name='plugin'><module parent='web'/></module><feature name='f'><module include='plugin'/></feature>"));
    }

    @Test
    public void aStarReferenceLeavesOutItsOwnModule() {
        // host has the plugin capability and its child='*' test matches it, yet it is not counted
        // as its own child; only p1 is pulled in.
        assertEquals(Arrays.asList(new String[] {"p1 1.0", "host 1.0"}), selectF(
            "<module name='host'><capability name='plugin'/><module child='*' test=\"hasCapability('plugin')\"/></module>"
            + "<module name='p1'><capability name='plugin'/></module><feature name='f'><module include='host'/></feature>"));
    }

    @Test
    public void includedConstraintThatFailsMakesAConflict() {
        // The included set holds only a, so hasName('b') matches nothing against the default count
        // of at least one.
        selectF("<module name='a'/><feature name='f'><module include='a'/>"
                + "<constraint set='included' test=\"hasName('b')\"/></feature>");
        assertTrue(sel.hasConflicts());
    }

    @Test
    public void globalEnvironmentConstraintWithTooManyMatchesMakesAConflict() {
        // count='0' allows no environment with the server capability, so selecting e makes a
        // conflict whose description gives the bound and the test expression.
        ModelLoader loader = Fixtures.load(errs, "<environment name='e'><capability name='server'/></environment>"
            + "<feature name='f'/><constraints><constraint set='environment' test=\"hasCapability('server')\" count='0'/></constraints>");
        loader.findEnvironment(Fixtures.name("e"), new Version()).select(true, sel);
        Conflict c = (Conflict)sel.getConflicts().iterator().next();
        assertEquals("There can be at most 0 environments that match hasCapability('server').", c.getDescription());
    }
}
