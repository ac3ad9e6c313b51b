/*
 * Tests how environment and feature selection decides which modules a ModelLoader reports as
 * selected. Each test loads an XML fixture of environments, modules and features, then selects
 * directly or replays saved selections. It checks the resulting module order, any conflicts and
 * the error list. One ErrorList is shared with the Selection, so loading errors and selection
 * errors are both checked in the same place.
 */
package com.raldevik.modman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldevik.modman.finders.FileModuleFinder;
import com.raldevik.modman.model.Version;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelectionTest {
    /** web needs a server environment; needsWeb cannot be had without web. */
    static final String SHOP =
        "<environment name='prod'><capability name='server'/></environment><environment name='desk'/>"
        + "<module name='db'/>"
        + "<module name='web'><module child='db'/><constraint set='environment' test=\"hasCapability('server')\" count='1'/></module>"
        + "<feature name='site'><module include='web'/></feature>"
        + "<feature name='needsWeb'><module include='web'/><constraint set='modules' test=\"hasName('web')\" count='1'/></feature>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test object for each test, so every test starts with an empty error list
     * and a fresh Selection.
     */
    private ErrorList errs = ErrorList.create();
    private Selection sel = new Selection(errs);

    /**
     * Selects the environment before the feature, each at a default Version, and returns the names
     * of the selected modules in the order the loader gives them.
     */
    private List select(ModelLoader loader, String env, String feature) {
        loader.findEnvironment(Fixtures.name(env), new Version()).select(true, sel);
        loader.findFeature(Fixtures.name(feature), new Version()).select(true, sel);
        return Fixtures.names(loader.getSelectedModules());
    }

    @Test
    public void selectingAnEnvironmentAndAFeatureSelectsItsModulesChildrenFirst() {
        // web lists db as a child, and db is expected ahead of web.
        assertEquals(Arrays.asList(new String[] {"db", "web"}), select(Fixtures.load(errs, SHOP), "prod", "site"));
        assertFalse(sel.hasConflicts());
        assertFalse(errs.hasErrors());
    }

    @Test
    public void aModuleWhoseEnvironmentConstraintFailsIsLeftOut() {
        // desk has no server capability, so web's environment constraint fails and web is dropped,
        // while db is still expected.
        assertEquals(Arrays.asList(new String[] {"db"}), select(Fixtures.load(errs, SHOP), "desk", "site"));
        assertFalse(sel.hasConflicts());
    }

    @Test
    public void aFeatureThatCannotBeHadIsAConflictAndDumpsAsOne() {
        // needsWeb requires a module named web, and in desk web is dropped, so the feature's own
        // constraint cannot be met.
        select(Fixtures.load(errs, SHOP), "desk", "needsWeb");
        assertTrue(sel.hasConflicts());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sel.dump("", new PrintStream(out, true));
        // The expected dump text uses the platform line separator, so the comparison holds on any
        // operating system.
        String nl = System.getProperty("line.separator");
        assertEquals("selection caused 1 conflicts: " + nl + "  conflict: Feature conflict" + nl
                     + "    feature needsWeb 1.0 (s, !p, i1)" + nl, out.toString());
    }

    @Test
    public void onlyRealEnvironmentsAreTestedNotTheirCollector() {
        // Module m is expected to be selected only if both of its environment constraints hold
        // against rack.
        ModelLoader loader = Fixtures.load(errs, "<environment name='rack'><capability name='server'/></environment>"
            + "<module name='m'><constraint set='environment' test=\"hasName('rack')\" count='1'/>"
            + "<constraint set='environment' test=\"!hasCapability('desktop')\" count='1'/></module>"
            + "<feature name='f'><module include='m'/></feature>");
        assertEquals(Arrays.asList(new String[] {"m"}), select(loader, "rack", "f"));
    }

    @Test
    public void aFeatureSelectedBeforeItsEnvironmentGetsTheModulesThatNeedIt() {
        // The saved feature selection comes before the environment selection, so replay must still
        // pick up web once prod is selected.
        ModelLoader loader = Fixtures.load(errs, SHOP + "<featureSelection name='site'/><environmentSelection name='prod'/>");
        loader.replaySelections(sel);
        assertEquals(Arrays.asList(new String[] {"db", "web"}), Fixtures.names(loader.getSelectedModules()));
    }

    @Test
    public void savedSelectionsReplayOverTheModuleFiles() throws Exception {
        ModelLoader loader = Fixtures.load(errs, SHOP);
        select(loader, "prod", "site");
        // The generated selections are written as a file of their own, next to the module
        // definitions.
        File saved = Fixtures.write(tmp.getRoot(), "selections.xml", Fixtures.toXML(loader.generateSelections()));

        ModelLoader again = new ModelLoader();
        FileModuleFinder files = new FileModuleFinder();
        files.addModuleFile(Fixtures.write(tmp.getRoot(), "shop.xml", Fixtures.file(SHOP)));
        files.addModuleFile(saved);
        again.addModuleFinder(files);
        again.loadModuleFiles(errs);
        Selection replayed = new Selection(errs);
        again.replaySelections(replayed);
        // The error list text serves as the failure message.
        assertFalse(errs.toString(true), errs.hasErrors() || replayed.hasConflicts());
        assertEquals(Arrays.asList(new String[] {"db", "web"}), Fixtures.names(again.getSelectedModules()));
        // prod must be found selected beneath the loader's selected environment.
        assertTrue(again.getSelectedEnvironment().findEnvironment(Fixtures.name("prod"), new Version()).isSelected());
    }
}
