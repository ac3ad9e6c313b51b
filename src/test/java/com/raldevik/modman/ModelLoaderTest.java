/*
 * Loads module files through each kind of finder and checks what the loader builds from them and
 * what it reports. Each test makes its own loader; errs starts empty for every test and is
 * replaced where a test checks a second load on its own. Whenever a ServicesResourceModuleFinder
 * reads the class path description, store, web, extra and site join whatever else is loaded.
 */
package com.raldevik.modman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raldevik.modman.finders.FileModuleFinder;
import com.raldevik.modman.finders.JarFileModuleFinder;
import com.raldevik.modman.finders.ServicesResourceModuleFinder;
import com.raldevik.modman.finders.StreamModuleFinder;
import com.raldevik.modman.model.Version;
import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ErrorList errs = ErrorList.create();

    /**
     * Sorts in place and returns the same list, so results that come in no fixed order can be
     * compared.
     */
    private static List sorted(List l) {
        Collections.sort(l);
        return l;
    }

    @Test
    public void loadsThroughEveryFinder() throws Exception {
        File dir = tmp.newFolder("jars");
        File jar = new File(dir, "m2.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // The jar carries the description under the services resource name that
        // JarFileModuleFinder is told to look for.
        out.putNextEntry(new ZipEntry("META-INF/services/" + ModelLoader.RESOURCE_NAME));
        out.write(Fixtures.file("<module name='m2'/><feature name='f2'><module include='m2'/></feature>").getBytes());
        out.close();
        Fixtures.write(dir, "notes.txt", "not a jar");

        ModelLoader loader = new ModelLoader();
        FileModuleFinder files = new FileModuleFinder();
        files.addModuleFile(Fixtures.write(tmp.getRoot(), "m1.xml",
            Fixtures.file("<environment name='e1'/><feature name='f1'/><module name='m1' version='1.5'/>")));
        loader.addModuleFinder(files);
        JarFileModuleFinder jars = new JarFileModuleFinder(ModelLoader.RESOURCE_NAME);
        // notes.txt is skipped, so only the one jar counts.
        assertEquals(1, jars.addJarFilesInDirectory(dir));
        // listFiles returns null here, as File does on an I/O error; adding the jars of such a
        // directory gives 0 instead of failing.
        File unlistable = new File(dir.getPath()) {
            public File[] listFiles(FileFilter filter) { return null; }
        };
        assertEquals(0, jars.addJarFilesInDirectory(unlistable));
        loader.addModuleFinder(jars);
        StreamModuleFinder streams = new StreamModuleFinder();
        streams.addModuleStream("m3", new ByteArrayInputStream(Fixtures.file("<module name='m3'/>").getBytes()));
        loader.addModuleFinder(streams);
        loader.addModuleFinder(new ServicesResourceModuleFinder(ModelLoader.RESOURCE_NAME, getClass()));
        loader.loadModuleFiles(errs);

        assertFalse(errs.toString(true), errs.hasErrors());
        assertEquals(Arrays.asList(new String[] {"e1"}), Fixtures.names(loader.getAllEnvironments()));
        assertEquals(Arrays.asList(new String[] {"f1", "f2", "site"}), sorted(Fixtures.names(loader.getAllFeatures())));
        // m1, m2 and m3 come from the file, jar and stream finders, and store, web and extra from
        // the class path description.
        assertEquals(Arrays.asList(new String[] {"extra", "m1", "m2", "m3", "store", "web"}),
                     sorted(Fixtures.names(loader.getAllModules())));
        // e1 declares no version yet is found as "1.0", the default version.
        assertNotNull(loader.findEnvironment(null, "e1", "1.0", errs));
        assertNotNull(loader.findModule(Fixtures.name("m1"), new Version(1, 5)));

        // the jar's module carries the jar as its location
        loader.findFeature(Fixtures.name("f2"), new Version()).select(true, new Selection(errs));
        // A module loaded from a jar has that jar's path as its location.
        assertEquals(Arrays.asList(new String[] {jar.toString()}), loader.getSelectedModuleLocations());
    }

    @Test
    public void findingNoFilesIsReported() {
        ModelLoader loader = new ModelLoader();
        loader.addModuleFinder(new FileModuleFinder());
        loader.loadModuleFiles(errs);
        // Finding no file at all is an error, and the message names where the finder looked.
        assertTrue(errs.toString(true), errs.toString(true).contains("No module files were found in local files"));
    }

    @Test
    public void reportsFaultsOfTheFiles() {
        // One body holds three faults, each reported separately; the missing feature is reported
        // at the default version 1.0.
        Fixtures.load(errs, "<bogus/><module/><feature name='f'><feature include='missing'/></feature>");
        String text = errs.toString(true);
        assertTrue(text, text.contains("Unrecognized element <bogus>"));
        assertTrue(text, text.contains("<module> is missing the required attribute [name]"));
        assertTrue(text, text.contains("Could not find missing 1.0, included by f 1.0"));

        errs = ErrorList.create();
        ModelLoader wrongRoot = new ModelLoader();
        StreamModuleFinder finder = new StreamModuleFinder();
        // The stream gets a null name; a root other than <backplaneConfiguration> is reported with
        // the expected root named.
        finder.addModuleStream(null, new ByteArrayInputStream("<modules/>".getBytes()));
        wrongRoot.addModuleFinder(finder);
        wrongRoot.loadModuleFiles(errs);
        assertTrue(errs.toString(true), errs.toString(true).contains("where <backplaneConfiguration>"));
    }

    @Test
    public void aModuleCycleIsReportedAndClearsTheModel() {
        // a, b and c form a loop through child references; the loop is reported and no module is
        // kept.
        ModelLoader loader = Fixtures.load(errs, "<module name='a'><module child='b'/></module>"
                                                 + "<module name='b'><module child='c'/></module><module name='c'><module child='a'/></module>");
        assertTrue(errs.toString(true), errs.toString(true).contains("The modules form a loop: "));
        assertTrue(loader.getAllModules().isEmpty());

        errs = ErrorList.create();
        // Parent references can form a loop as well, here between two modules.
        loader = Fixtures.load(errs, "<module name='a'><module parent='b'/></module><module name='b'><module parent='a'/></module>");
        assertTrue(errs.toString(true), errs.toString(true).contains("The modules form a loop: "));
    }

    @Test
    public void environmentTypesKeepTheirDeclaredOrder() {
        // Types keep their declared order, server then client; hidden has server but is left out
        // because visible='false', and an undeclared type throws IllegalArgumentException.
        ModelLoader loader = Fixtures.load(errs,
            "<environmentTypes><environmentType name='server'/><environmentType name='client'/></environmentTypes>"
            + "<environment name='prod'><capability name='server'/></environment>"
            + "<environment name='desk'><capability name='client'/></environment>"
            + "<environment name='hidden' visible='false'><capability name='server'/></environment>");
        assertEquals(Arrays.asList(new Object[] {Fixtures.name("server"), Fixtures.name("client")}), loader.getEnvironmentTypes());
        assertEquals(Arrays.asList(new String[] {"prod"}), Fixtures.names(loader.getEnvironmentsOfType(Fixtures.name("server"))));
        try {
            loader.getEnvironmentsOfType(Fixtures.name("phone"));
            throw new AssertionError();
        } catch (IllegalArgumentException ex) {
            assertEquals("Unknown environment type phone.", ex.getMessage());
        }
    }

    @Test
    public void anEnvironmentTypeNameResolvesAtItsOwnElement() {
        // Each p: prefix is resolved with the declaration on its own element, so both names become
        // {urn:p}server.
        ModelLoader loader = Fixtures.load(errs, "<environmentTypes><environmentType xmlns:p='urn:p' name='p:server'/></environmentTypes>"
            + "<environment name='prod'><capability xmlns:p='urn:p' name='p:server'/></environment>");
        assertEquals(Arrays.asList(new String[] {"prod"}), Fixtures.names(loader.getEnvironmentsOfType(new QName("urn:p", "server"))));
        assertFalse(errs.toString(true), errs.hasErrors());
    }

    @Test
    public void contradictoryEnvironmentTypeOrdersAreReported() {
        // The two lists disagree, and the loader reports it rather than picking one.
        Fixtures.load(errs, "<environmentTypes><environmentType name='a'/><environmentType name='b'/></environmentTypes>"
                            + "<environmentTypes><environmentType name='a'/></environmentTypes>");
        assertTrue(errs.toString(true), errs.toString(true).contains("contradictory orders"));
    }

    @Test
    public void mergedConfigurationHoldsEveryElementAndLoadsAgain() throws Exception {
        ModelLoader loader = Fixtures.load(errs, "<feature name='f'><module xmlns:p='urn:p' include='p:m'/></feature>"
                                                 + "<module name='p:m' xmlns:p='urn:p'/><module name='n'/><environment name='e'/>");
        // The merged configuration is serialised, loaded again through a stream, and must bring
        // back each environment, feature and module.
        String merged = Fixtures.toXML(loader.generateMergedConfig());

        ErrorList again = ErrorList.create();
        ModelLoader reloaded = new ModelLoader();
        StreamModuleFinder finder = new StreamModuleFinder();
        finder.addModuleStream("merged", new ByteArrayInputStream(merged.getBytes("UTF-8")));
        reloaded.addModuleFinder(finder);
        reloaded.loadModuleFiles(again);
        // An error from either load fails the test, with the merged XML in the message to show
        // what was read.
        assertFalse(merged + again.toString(true), again.hasErrors() || errs.hasErrors());
        assertEquals(Arrays.asList(new String[] {"e"}), Fixtures.names(reloaded.getAllEnvironments()));
        assertEquals(Arrays.asList(new String[] {"f"}), Fixtures.names(reloaded.getAllFeatures()));
        // The reload lists n before p:m although p:m was declared first; names keeps only the
        // local part m.
        assertEquals(Arrays.asList(new String[] {"n", "m"}), Fixtures.names(reloaded.getAllModules()));
    }
}
