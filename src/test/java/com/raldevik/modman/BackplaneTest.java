/*
 * Runs the backplane through start, late additions and stop, and checks which modules it creates
 * and in what order their lifecycle calls come. Each module class below records "init", "complete"
 * or "destroy" with its simple class name in the shared LOG, so a test reads the call order
 * straight from that list. LOG and the test module files registered with ModmanBackplane are
 * static, so reset clears both around every test. Without any added file or test module, the class
 * path description yields Store, Web and Extra in that order.
 */
package com.raldevik.modman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldevik.modman.finders.ServicesResourceModuleFinder;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts and stops the modules of the class path's META-INF/services/com.raldevik.modules.xml:
 * store, web (store's parent) and extra, and the feature site with web.
 */
public class BackplaneTest {
    /**
     * Static so that modules the backplane builds from class names in a description, not only
     * instances a test passes in, all log to the same list.
     */
    static final ArrayList LOG = new ArrayList();

    /**
     * Logs with the simple name of the runtime class, so Web, Extra and Failing log under their
     * own names without overriding anything.
     */
    public static class Store implements ModmanModule {
        public void initialize(IModmanBackplane backplane) {
            LOG.add("init " + getClass().getSimpleName());
        }

        public void initializationComplete(IModmanBackplane backplane) {
            LOG.add("complete " + getClass().getSimpleName());
        }

        public void destroy(IModmanBackplane backplane) {
            LOG.add("destroy " + getClass().getSimpleName());
        }
    }

    public static class Web extends Store {
    }

    public static class Extra extends Store {
    }

    /**
     * Its destroy throws and logs nothing, which lets a test check that stopping goes on past a
     * module that fails.
     */
    public static class Failing extends Store {
        public void destroy(IModmanBackplane backplane) {
            throw new IllegalStateException("destroy failed");
        }
    }

    /** A host's backplane, which stops its modules. */
    static class Host extends SimpleModmanBackplane {
        Host() {
            super(BackplaneTest.class);
        }

        /**
         * Gives the tests a way to call destroyModules, the step that stops the host's modules.
         */
        void stop() {
            destroyModules();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs both before and after each test, since a file added with addTestModuleFile or a
     * leftover log entry would otherwise change the next test's module list.
     */
    @Before
    @After
    public void reset() {
        LOG.clear();
        ModmanBackplane.clear();
    }

    /**
     * Simple class names in the order getModules returns them; a class present twice, such as Web
     * in a later test, appears twice.
     */
    private static ArrayList classNames(IModmanBackplane bp) {
        ArrayList out = new ArrayList();
        for (int i = 0; i < bp.getModules().size(); i++) out.add(bp.getModules().get(i).getClass().getSimpleName());
        return out;
    }

    @Test
    public void startsEveryModuleOfTheClassPathDescriptionsWhenNothingIsSelected() {
        // With nothing selected, all three class path modules start, and every init comes before
        // any complete.
        SimpleModmanBackplane bp = new SimpleModmanBackplane(BackplaneTest.class).initialize();

        assertEquals(Arrays.asList(new String[] {"Store", "Web", "Extra"}), classNames(bp));
        assertEquals(Arrays.asList(new String[] {"init Store", "init Web", "init Extra",
                                                 "complete Store", "complete Web", "complete Extra"}), LOG);
        assertFalse(bp.getErrorList().hasErrors());
    }

    @Test
    public void aDescriptionWithAnErrorFailsTheStart() throws Exception {
        // The added file's root is <bogus> rather than <backplaneConfiguration>; initialize must
        // throw IllegalStateException with the element named in its message instead of starting
        // anyway.
        ModmanBackplane.addTestModuleFile(Fixtures.write(tmp.getRoot(), "bad.xml", Fixtures.file("<bogus/>")).getPath());
        try {
            new SimpleModmanBackplane(BackplaneTest.class).initialize();
            fail();
        } catch (IllegalStateException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("<bogus>"));
        }
    }

    @Test
    public void testModuleFilesAndTestModulesJoinTheStart() throws Exception {
        // The class is given by its binary name with $, as a nested class needs.
        File more = Fixtures.write(tmp.getRoot(), "more.xml", Fixtures.file(
            "<module name='failing'><class>com.raldevik.modman.BackplaneTest$Failing</class></module>"));
        ModmanBackplane.addTestModuleFile(more.getPath());
        SimpleModmanBackplane bp = new SimpleModmanBackplane(BackplaneTest.class);
        bp.addTestModules(new ModmanModule[] {new Web()});
        bp.initialize();
        // Class path modules come first, then the test module file's Failing, then the modules
        // passed to addTestModules; the added Web is fifth, so its init is LOG entry 4.
        assertEquals(Arrays.asList(new String[] {"Store", "Web", "Extra", "Failing", "Web"}), classNames(bp));
        assertEquals("init Web", LOG.get(4));

        // after the start, an added module is initialized and completed at once
        LOG.clear();
        // After initialize, adding a module calls init and complete right away, and the module
        // goes at the end of the list, index 5.
        bp.addTestModules(new ModmanModule[] {new Extra()});
        assertEquals(Arrays.asList(new String[] {"init Extra", "complete Extra"}), LOG);
        assertEquals("Extra", classNames(bp).get(5));

        // Once cleared, the file added above no longer joins the start: a fresh backplane has only
        // the three class path modules again.
        ModmanBackplane.clear();
        assertEquals(3, new SimpleModmanBackplane(BackplaneTest.class).initialize().getModules().size());
    }

    @Test
    public void stoppingDestroysEveryModuleEvenAfterOneFails() {
        Host host = new Host();
        host.addTestModules(new ModmanModule[] {new Failing(), new Web()});
        host.initialize();
        LOG.clear();

        // Five modules are destroyed in list order; Failing throws and logs nothing, yet the Web
        // after it is still destroyed, so four entries appear and the list ends empty.
        host.stop();
        assertEquals(Arrays.asList(new String[] {"destroy Store", "destroy Web", "destroy Extra", "destroy Web"}), LOG);
        assertTrue(host.getModules().isEmpty());
    }

    @Test
    public void aStoppedBackplaneInitializesAddedModulesOnlyWhenItStartsAgain() {
        Host host = new Host();
        host.initialize();
        host.stop();
        LOG.clear();
        // After stop, an added module gets no init or complete call, so LOG stays empty.
        host.addTestModules(new ModmanModule[] {new Extra()});
        assertTrue(LOG.toString(), LOG.isEmpty());
    }

    @Test
    public void aBackplaneStartedOverSavedSelectionsCreatesOnlyTheSelectedModules() throws Exception {
        ErrorList errs = ErrorList.create();
        ModelLoader loader = new ModelLoader();
        loader.addModuleFinder(new ServicesResourceModuleFinder(ModelLoader.RESOURCE_NAME, BackplaneTest.class));
        loader.loadModuleFiles(errs);
        // Selecting site picks store and web; the selections generated from that, written as a
        // test module file, make the backplane create only those two and leave out extra.
        loader.findFeature(Fixtures.name("site"), new com.raldevik.modman.model.Version()).select(true, new Selection(errs));
        File saved = Fixtures.write(tmp.getRoot(), "selections.xml", Fixtures.toXML(loader.generateSelections()));

        ModmanBackplane.addTestModuleFile(saved.getPath());
        SimpleModmanBackplane bp = new SimpleModmanBackplane(BackplaneTest.class).initialize();
        assertEquals(Arrays.asList(new String[] {"Store", "Web"}), classNames(bp));
        assertFalse(errs.hasErrors());
    }
}
