/*
 * Loads backplane configuration XML files into a model of environments, features, modules and
 * global constraints, then narrows that model through selections and constraint checks.
 * loadModuleFiles drives loading: the finders collect resources, and readModulesFile dispatches
 * each root child to a reader. Selection elements are queued as DeferredEvaluation objects and
 * resolved only after every file is read, so they can name items from a later file. Each module
 * then finishes its XML, and a graph of all modules is tested for cycles. The m_all* fields hold
 * everything read, while m_envs, m_features and m_modules hold the selected model, which the check
 * and generate methods use and write back out.
 */
package com.raldevik.modman;

import com.raldevik.modman.constraints.Constraint;
import com.raldevik.modman.constraints.ModulesConstraint;
import com.raldevik.modman.expr.Test;
import com.raldevik.modman.finders.ModmanModuleFinder;
import com.raldevik.modman.model.EnvironmentDesc;
import com.raldevik.modman.model.FeatureDesc;
import com.raldevik.modman.model.Graph;
import com.raldevik.modman.model.ModelEntity;
import com.raldevik.modman.model.ModuleDesc;
import com.raldevik.modman.model.Version;
import com.raldevik.modman.resources.LocatableResource;
import com.raldevik.modman.resources.Resource;
import com.raldevik.util.DirectedGraph;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.DOMError;
import com.raldevik.util.xml.NamespaceContext;
import com.raldevik.util.xml.QName;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.ParserFeatures;
import com.raldevik.util.xmlaccess.utils.ErrorList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads and maintains the data for the backplane configuration model.
 *
 * This is the main class for the Modular Backplane mechanism.  It defines a data model for describing
 * backplane configurations, loads actual files to populate the configuration, and facilitates
 * selection and validation of those configurations.
 *
 * The data model is expressed in terms of {@link ModuleDesc modules}, which correspond to individual
 * pieces of the overall backplane (per-container) configuration.  {@link ModuleDesc Modules} are then
 * collected into {@link FeatureDesc features}, which represent the logical capabilities of the backplane
 * to be provided in a particular run-time environment.  Those environments, together with their
 * {@link FeatureDesc feature} collections, are described by
 * {@link EnvironmentDesc environment} rules.
 *
 * <p>Once files have been loaded, various queries are facilitated to allow selection among available
 * environments and validation to ensure that the available modules can be used together.  The selection of
 * a particular environment definition causes the selection of candidate features inside that environment.
 * The selection of one or more features in turn limits the set of usable modules to those the features
 * require.</p>
 */

public class ModelLoader {
    /**
     * Default resource name to scan for modules.
     */
    public final static String RESOURCE_NAME = "com.raldevik.modules.xml";
	
	private static final String CLASS_NAME = "com.raldevik.modman.ModelLoader";	
	private static final Logger logger = APLogManager.getLogger(CLASS_NAME);

	/**
	 * Source of the localized message texts used in error reports and exception messages, looked
	 * up by key.
	 */
	private static TextManager errors = Package.errors;	

    //===========================================================================================================
    // Per-JVM data

	private ModmanBackplane m_backplane;
	
    /**
     * Sources queried in insertion order by loadModuleFiles; each appends the resources it finds
     * to a shared list.
     */
    private ArrayList/*ModmanModuleFinder*/ m_finders;
    
    /**
     * Each node's value is a Test built as hasCapability('type'). Edges follow the order in which
     * types are declared across all environmentTypes elements.
     */
    private DirectedGraph/*QName,Test*/ m_envTypes;			// QName for node is name of type
    
    /**
     * Last environment type read. It persists across environmentTypes elements and files, so the
     * first type of a later element gets an edge from the last type of the previous one.
     */
    private QName m_lastType;

	//=======================================================================================
	// Global data

	/** Map of all environments read from all files. */
	protected EnvironmentDesc m_allEnvs;

	/** Map of all features read from all files. */
	protected FeatureDesc m_allFeatures;

	/** List of all modules read from all files. */
	protected ArrayList/*ModuleDesc*/ m_allModules;
	/**
	 * Names that already have their per-name ModulesConstraint. A second module with the same name
	 * but another version does not add another constraint.
	 */
	protected HashSet/*QName*/ m_allModuleNames;

	/** List of all model constraints read from all files. */
	protected ArrayList/*Constraint*/ m_constraints;
	
	/** List of deferred selections as <code>ModelEntity</code> objects, or <code>null</code> */
	private ArrayList/*ModelEntity*/ m_deferredSelections;
	
	//=======================================================================================
	// Selected model

	protected EnvironmentDesc m_envs;			// likely no more than one
	/**
	 * Holder for the selected features. checkModulePossibilities collects its modules and applies
	 * its constraints.
	 */
	protected FeatureDesc m_features;
	/**
	 * Rebuilt by checkModulePossibilities with the possible modules in the order returned by the
	 * graph's reverse topological sort.
	 */
	protected ArrayList/*ModuleDesc*/ m_modules;

	/**
	 * Location of the resource being read, or null for a non-locatable resource. readModule stamps
	 * it onto each module.
	 */
	private String m_currentLocation;
	/**
	 * Set from the root's targetNamespace attribute while one file is read, and cleared
	 * afterwards. readName uses it to qualify names.
	 */
	private String m_targetNamespace;
    /**
     * Drained in FIFO order by loadModuleFiles after all files are read.
     */
    private LinkedList/*DeferredEvaluation*/ m_deferred;			// deferred for dependency ordering

	/**
	 * Creates the finder list and deferred queue before resetting the model. Because it replaces
	 * m_finders, any finders added earlier are dropped.
	 */
	private void init() {
		m_finders = new ArrayList();
		m_deferred = new LinkedList();

		dataInit();
	}

	/**
	 * Resets every model collection to empty. The selected-model holders become fresh descriptors
	 * with no content.
	 */
	private void dataInit() {
		m_envTypes = new DirectedGraph();
		m_lastType = null;

		m_allEnvs = new EnvironmentDesc(this);
		m_allFeatures = new FeatureDesc(this);
		m_allModules = new ArrayList();
		m_allModuleNames = new HashSet();
		m_constraints = new ArrayList();
		m_deferredSelections = null;

		// For now, only one of each selected type is allowed
		m_envs = new EnvironmentDesc(this);
		m_features = new FeatureDesc(this);
		m_modules = new ArrayList();
		
		m_targetNamespace = null;
	}
	
	/**
	 * Leaves m_backplane null, so getBackplane returns null and allowRuntimeModuleChecks needs the
	 * other constructor.
	 */
	public ModelLoader() {
		init();
	}
	
    /**
     * Keeps the backplane, which allowRuntimeModuleChecks reads through its basic container.
     */
    public ModelLoader(ModmanBackplane bp) {
		m_backplane = bp;
		init();
	}

    public ModmanBackplane getBackplane() {
		return m_backplane;
	}
	
	public String getTargetNamespace() {return m_targetNamespace;}

    public boolean allowRuntimeModuleChecks() {
		return m_backplane.m_basicContainer.allowRuntimeModuleChecks();
	}

    /** Add a source of module files to the loader. */
    public void addModuleFinder(ModmanModuleFinder finder) {
		// Re-creates the list if it is null. This keeps adding working even though init already
		// builds it.
		if (m_finders == null) m_finders = new ArrayList();
		m_finders.add(finder);
	}

	/**
	 * Joins finder source names with ", " for error text. For example, finders named A and B give
	 * "A, B". An empty list gives a fixed phrase instead.
	 */
	protected String getFinderSourceNames() {
		if (m_finders.size() == 0) return "no sources were available";

		StringBuffer buf = new StringBuffer();
		buf.append(((ModmanModuleFinder)m_finders.get(0)).getSourceName());
		for (int i=1; i<m_finders.size(); i++) {
				buf.append(", ");
                buf.append(((ModmanModuleFinder)m_finders.get(i)).getSourceName());
		}
		return buf.toString();
	}

    /** Locate all modules files using registered finders and load them into the
     *  module loader. */
    public void loadModuleFiles(ErrorList errs) {
		// find resources
		ArrayList files = new ArrayList();
		// An IOException from one finder is reported and the remaining finders are still searched.
		Iterator iter = m_finders.iterator();
		while (iter.hasNext()) {
            ModmanModuleFinder finder = (ModmanModuleFinder)iter.next();
			try {
				finder.findModules(files);
			} catch (IOException ex) {
				errs.reportError(ErrorList.ERROR, null, ex, "Search for modules in {0} failed: {1}", new Object[] {finder.getSourceName(), ex.getMessage()});
			}
		}

		// load resources
		iter = files.iterator();
		try {
			// Finding no resources at all is reported naming the searched sources. The method then
			// returns before any deferred evaluation or cycle test.
			if (!iter.hasNext()) {
				errs.reportError(ErrorList.ERROR, null, null, errors.getText("ModelLoder-report-Error"), new Object[] {getFinderSourceNames()});
				return;
			}
			while (iter.hasNext()) {
				Resource f = (Resource)iter.next();
				// Only a LocatableResource supplies a location. Otherwise it is reset to null so
				// the previous file's location is not reused.
				if (f instanceof LocatableResource) m_currentLocation = ((LocatableResource)f).getLocation();
				else m_currentLocation = null;

                logger.log(Level.FINEST, "loading: {0}", f.getName() );

				InputStream modStream = null;
				try {
					modStream = f.getContent();
					// A resource with no content is skipped, but the finally block still closes
					// the resource itself.
					if (modStream == null) continue;
					DocumentInstance modulesFile = DocumentInstanceFactory.create(modStream, false, ParserFeatures.AP_COMPLETE);
					readModulesFile(modulesFile, errs);
				} finally {
					// Close failures are ignored so one bad resource cannot stop the rest from
					// loading.
					if (modStream != null) try {  modStream.close(); } catch (IOException ex) {}
					if (f != null) try { f.close(); } catch (IOException ex) {}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(errors.getText("ModelLoder-Runtime-Exception", new Object[] {ex.toString()}));
		}

		// resolve deferred selections
		while (!m_deferred.isEmpty()) {
			DeferredEvaluation def = (DeferredEvaluation)m_deferred.removeFirst();
			def.evaluate(errs);
		}

		// finish up
		iter = m_allModules.iterator();
		while (iter.hasNext()) {
			ModuleDesc mod = (ModuleDesc)iter.next();
			mod.finishXML(errs);
		}
		
		// last, but not least, test that graph has no cycles
		Graph g = buildAllGraph(errs);
		if (g.testContainsCycles(errs)) {
			// remove any bad info
			init();
		}
	}

	/**
	 * Holds a name and version read from an environmentSelection element. After loading, it
	 * resolves them against all environments and queues the match for replaySelections.
	 */
	private class EnvironmentSelection implements DeferredEvaluation {
		QName m_name;
		Version m_version;
		Element m_context;

		/**
		 * Must run while readModulesFile has m_targetNamespace set, because readName qualifies the
		 * name with it.
		 */
		public void readXML(Element el, ErrorList errs) {
			m_context = el;

			m_name = readName("name", el, errs);
			m_version = Version.createFromXML(el, errs);
		}
		
		/**
		 * Only valid selections are deferred, so evaluate never sees a null name or version.
		 */
		public boolean isValid() {
			return (m_name != null) && (m_version != null);
		}

		/**
		 * An unknown environment is reported against the original element. A found one is appended
		 * to m_deferredSelections, which is created on first use.
		 */
		public void evaluate(ErrorList errs) {
			EnvironmentDesc desc = findEnvironment(m_name, m_version);
			if (desc == null) {
				errs.reportError(ErrorList.ERROR, m_context, null, errors.getText("ModelLoder-report-Error2"), new Object[] {m_name, m_version});
			} else {
				if (m_deferredSelections == null) m_deferredSelections = new ArrayList();
				m_deferredSelections.add(desc);
			}
		}
	}
	
	/**
	 * Same lifecycle as EnvironmentSelection, but it resolves against all features read from all
	 * files.
	 */
	private class FeatureSelection implements DeferredEvaluation {
		QName m_name;
		Version m_version;
		Element m_context;

		public void readXML(Element el, ErrorList errs) {
			m_context = el;

			m_name = readName("name", el, errs);
			m_version = Version.createFromXML(el, errs);
		}
		
		public boolean isValid() {
			return (m_name != null) && (m_version != null);
		}

		/**
		 * A feature not found by name and version is reported against the saved element. Otherwise
		 * it joins the shared deferred-selection list after any earlier selections.
		 */
		public void evaluate(ErrorList errs) {
			FeatureDesc desc = findFeature(m_name, m_version);
			if (desc == null) {
				errs.reportError(ErrorList.ERROR, m_context, null, errors.getText("ModelLoder-report-Error5"), new Object[] {m_name, m_version});
			} else {
				if (m_deferredSelections == null) m_deferredSelections = new ArrayList();
				m_deferredSelections.add(desc);
			}
		}
	}
	
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
    // Setup routines
	
    private static final String MOD_FILE_ROOT = "backplaneConfiguration";
	
	/**
	 * Rejects a file whose root is not backplaneConfiguration in the amf namespace, reporting it
	 * and reading nothing. Otherwise each root child is handled by its element name, and unknown
	 * children are reported and skipped.
	 */
	protected void readModulesFile(DocumentInstance doc, ErrorList errs)
	{
		Element root = doc.getDOM().getDocumentElement();

		if (!DOM.isNodeNamed(root, "http://namespace.raldevik.com/amf", MOD_FILE_ROOT)) {
			DOMError.unexpectedElement(root, "http://namespace.raldevik.com/amf", MOD_FILE_ROOT, errs);
			return;
		}
    	
		// Read before the children, because every name read in this file is qualified with it.
		m_targetNamespace = DOM.getTrimmed(DOM.getAttr(root, null, "targetNamespace"));
		
    	for (Element child=DOM.getFirstChildElement(root, null); child!=null; child=DOM.getNextElement(child, null)) {
			if (DOM.isNodeNamed(child, "http://namespace.raldevik.com/amf", "environment")) {
				// Each environment is built with the selected-environment holder and kept only if
				// it reads as valid.
				EnvironmentDesc env = new EnvironmentDesc(this, m_envs);
				env.readXML(child, errs);
				if (env.isValid()) m_allEnvs.include(env);
			}
			else if (DOM.isNodeNamed(child, "http://namespace.raldevik.com/amf", "module"))
				readModule(child, errs);
			else if (DOM.isNodeNamed(child, "http://namespace.raldevik.com/amf", "constraints"))
				readGlobalConstraints(m_constraints, child, errs);
			else if (DOM.isNodeNamed(child, "http://namespace.raldevik.com/amf", "environmentTypes"))
				readGlobalEnvTypes(child, errs);
			else if (DOM.isNodeNamed(child, "http://namespace.raldevik.com/amf", "feature")) {
				// Features follow the same pattern: built with the selected-feature holder and
				// included only when valid.
				FeatureDesc f = new FeatureDesc(this, m_features);
				f.readXML(child, errs);
				if (f.isValid()) m_allFeatures.include(f);
			}
			else if (DOM.isNodeNamed(child, "http://namespace.raldevik.com/amf", "environmentSelection")) {
				EnvironmentSelection sel = new EnvironmentSelection();
				sel.readXML(child, errs);
				if (sel.isValid()) defer(sel);
			}
			else if (DOM.isNodeNamed(child, "http://namespace.raldevik.com/amf", "featureSelection")) {
				FeatureSelection sel = new FeatureSelection();
				sel.readXML(child, errs);
				if (sel.isValid()) defer(sel);
			}
			else DOMError.unrecognizedElement(child, errs);
		}
		
		// Cleared so a following file without the attribute does not inherit this namespace.
		m_targetNamespace = null;
	}
	
    private static final String DEFAULT_MODULE_DESC = "com.raldevik.modman.model.ModuleDesc";
    /**
     * The optional desc attribute names a ModuleDesc class to instantiate reflectively. The
     * default ModuleDesc class is used otherwise.
     */
    private void readModule(Element el, ErrorList errs) {
    	String desc = DOM.getTrimmed(DOM.getAttr(el, null, "desc", null));
    	if (desc == null) desc = DEFAULT_MODULE_DESC;

    	logger.log(Level.FINEST, "About to load module description class {0}.", new Object[] {desc});
    	ModuleDesc mod;
    	try {
            mod = (ModuleDesc)ObjectUtil.instantiate(desc);
    	} catch (Throwable t) {
    		errs.reportError(ErrorList.ERROR, el, t, errors.getText("ModelLoder-report-Error3"), new Object[] {desc});
    		if (t instanceof ThreadDeath) throw (ThreadDeath)t;
    		return;
    	}

    	// setup runs before the location is set and the XML is read.
    	mod.setup(this, errs);

		if (m_currentLocation != null) mod.setLocation(m_currentLocation);

    	mod.readXML(el, errs);
    	// Invalid modules are dropped without adding a name constraint.
    	if (!mod.isValid()) return;
		
		m_allModules.add(mod);

		QName name = mod.getName();
		// The first module with a given name adds a ModulesConstraint on hasName('name') with the
		// arguments 0 and 1. Later versions with that name add nothing.
		if (!m_allModuleNames.contains(name)) {
			m_allModuleNames.add(name);
			m_constraints.add(new ModulesConstraint(this, getSavedLocation(el, errs), "hasName('" + name.getOriginalName() + "')",
                    0, 1 ));
		}
	}

    /**
     * Parses each constraint child into out. A null result from createFromXML is dropped, and
     * non-constraint children are reported.
     */
    private void readGlobalConstraints(Collection/*Constraint*/ out, Element el, ErrorList errs) {
		for (Element child=DOM.getFirstChildElement(el, null); child!=null; child=DOM.getNextElement(child, null)) {
			if (DOM.isNodeNamed(child, "http://namespace.raldevik.com/amf", "constraint")) {
				Constraint c = Constraint.createFromXML(this, child, errs);
				if (c != null) out.add(c);
			}
			else DOMError.unrecognizedElement(child, errs);
		}
	}

	/**
	 * Example: types A, B, C give edges A→B and B→C. A later element listing C then A adds C→A,
	 * closing a loop. The topological sort throws LoopException, which is reported as an error.
	 */
	private void readGlobalEnvTypes(Element el, ErrorList errs) {
		try {
			for (Element child=DOM.getFirstChildElement(el, null); child!=null; child=DOM.getNextElement(child, null)) {
				if (DOM.isNodeNamed(child, "http://namespace.raldevik.com/amf", "environmentType")) {
					QName type = readName("name", child, errs);
					if (type != null) {
						if (!m_envTypes.hasNode(type)) {
							m_envTypes.addNode(type, new Test("hasCapability('" + type.getOriginalName() + "')", getSavedLocation(child, errs)));
						}
						// Skips a self-edge when the same type repeats, and skips an edge that
						// already exists.
						if (m_lastType != null && !type.equals(m_lastType) && !m_envTypes.hasEdge(m_lastType, type)) {
							m_envTypes.addEdge(m_lastType, type);
						}
						m_lastType = type;
					}
				} else DOMError.unrecognizedElement(child, errs);
			}
			// Called only for its check: a loop makes it throw, and the result is not kept.
			m_envTypes.getTopologicalOrder();
		} catch (DirectedGraph.LoopException ex) {
			errs.reportError(ErrorList.ERROR, el, null, errors.getText("ModelLoder-report-Error4"), new Object[] {ex.getMessage()});
		} catch (DirectedGraph.DynamicGraphException ex) {
			// DynamicGraphException is turned into an IllegalStateException rather than reported.
			throw new IllegalStateException(errors.getText("ModelLoder-Illegal-Exception1"));
		}
	}

	/**
	 * Builds a new SavedLocation for the element on each call.
	 */
	public SavedLocation getSavedLocation(Element el, ErrorList errs) {
		return new SavedLocation(this, el, errs);
	}

	/**
	 * Returns null when the attribute is absent. DOMError.getAttr is given errs for reporting. A
	 * present value is trimmed and qualified against the current target namespace.
	 */
	public QName readName(String attrName, Element el, ErrorList errs) {
		String s = DOM.getTrimmed(DOMError.getAttr(el, null, attrName, errs));
		if (s == null) return null;

		return QName.create(s, el, m_targetNamespace, errs);
	}

	/**
	 * Appends to the queue; when called during loadModuleFiles' drain, the item still runs in that
	 * pass.
	 */
	public void defer(DeferredEvaluation def) {
		m_deferred.add(def);
	}

	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
    // Selection persistence

    public Document generateSelections() {
		// Builds a fresh document whose root has the amf namespace declaration. A NamespaceContext
		// on that root writes qualified names.
		Document doc = DocumentInstanceFactory.newDocument();
		Element root = buildRoot(doc);
		NamespaceContext ctx = new NamespaceContext(root);
		generateSelections(doc, root, ctx);
		return root.getOwnerDocument();
	}
	
	/**
	 * Same setup as generateSelections, but the content is the full merged model instead of only
	 * the selections.
	 */
	public Document generateMergedConfig() {
		Document doc = DocumentInstanceFactory.newDocument();
		Element root = buildRoot(doc);
		NamespaceContext ctx = new NamespaceContext(root);
		generateMergedConfig(doc, root, ctx);
		return root.getOwnerDocument();
	}
	
	/**
	 * Creates the backplaneConfiguration root with the ap prefix and appends it to the document. A
	 * newline text node keeps children on separate lines.
	 */
	public Element buildRoot(Document doc) {
        Element root = DOM.createElementWithNamespaceDecl(doc, "http://namespace.raldevik.com/amf", "ap", MOD_FILE_ROOT);
        doc.appendChild(root);
        root.appendChild(doc.createTextNode("\n"));
        return root;
    }

	/**
	 * Writes environmentSelection and featureSelection elements, the element names readModulesFile
	 * accepts, so the output can be read back as selections. Only selected items are written, in
	 * sorted order, each with a qualified name and a version string.
	 */
	private void generateSelections(Document doc, Element root, NamespaceContext ctx) {
        ArrayList list;
        Iterator iter;
        Element el;
		String value;
		
		// Copies the included set into a list so it can be sorted into a stable output order.
		list = new ArrayList(m_allEnvs.getIncluded());
		Collections.sort(list);
		iter = list.iterator();
		while (iter.hasNext()) {
			EnvironmentDesc node = (EnvironmentDesc)iter.next();
			if (node.isSelected()) {
				el = DOM.createChildElement(root, "http://namespace.raldevik.com/amf", "ap", "environmentSelection");
				value = ctx.createQValue(node.getName());
				el.setAttribute("name", value);
				value = node.getVersion().toString();
				el.setAttribute("version", value);
				root.appendChild(doc.createTextNode("\n"));
			}
		}
		
		list = new ArrayList(m_allFeatures.getIncluded());
		Collections.sort(list);
		iter = list.iterator();
		while (iter.hasNext()) {
			FeatureDesc node = (FeatureDesc)iter.next();
			if (node.isSelected()) {
				el = DOM.createChildElement(root, "http://namespace.raldevik.com/amf", "ap", "featureSelection");
				value = ctx.createQValue(node.getName());
				el.setAttribute("name", value);
				value = node.getVersion().toString();
				el.setAttribute("version", value);
				root.appendChild(doc.createTextNode("\n"));
			}
		}
	}
	
	/**
	 * Copies the source element of every included environment, every included feature and every
	 * module, whether selected or not. Each group is sorted, and elements are imported through
	 * ctx.
	 */
	private void generateMergedConfig(Document doc, Element root, NamespaceContext ctx) {
        ArrayList list;
        Iterator iter;
        Element el;
		
		list = new ArrayList(m_allEnvs.getIncluded());
		Collections.sort(list);
		iter = list.iterator();
		while (iter.hasNext()) {
			EnvironmentDesc node = (EnvironmentDesc)iter.next();
			el = node.getSourceElement();
			root.appendChild(ctx.importNode(el));
			root.appendChild(doc.createTextNode("\n"));
		}

		list = new ArrayList(m_allFeatures.getIncluded());
		Collections.sort(list);
		iter = list.iterator();
		while (iter.hasNext()) {
			FeatureDesc node = (FeatureDesc)iter.next();
			el = node.getSourceElement();
			root.appendChild(ctx.importNode(el));
			root.appendChild(doc.createTextNode("\n"));
		}

		list = new ArrayList(m_allModules);
		Collections.sort(list);
		iter = list.iterator();
		while (iter.hasNext()) {
			ModuleDesc node = (ModuleDesc)iter.next();
			el = node.getSourceElement();
			root.appendChild(ctx.importNode(el));
			root.appendChild(doc.createTextNode("\n"));
		}
	}

	/**
	 * Applies the saved selections in queue order, stopping at the first conflict. The list is
	 * cleared afterwards either way, so any remaining selections are dropped and later calls do
	 * nothing.
	 */
	public void replaySelections(Selection sel) {
		if (m_deferredSelections != null) {
			Iterator iter = m_deferredSelections.iterator();
			while (iter.hasNext() && !sel.hasConflicts()) {
				ModelEntity node = (ModelEntity)iter.next();
				node.select(true, sel);
			}
			m_deferredSelections = null;	// only run once
		}
	}

	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	// Evaluation

	public List/*QName*/ getEnvironmentTypes() {
		// A loop in the type graph surfaces here as an IllegalStateException.
		try {
			return m_envTypes.getTopologicalOrderKeys();
		} catch (DirectedGraph.LoopException ex) {
			throw new IllegalStateException(errors.getText("ModelLoder-Illegal-Exception2"));
		}
	}

	public Collection/*EnvironmentDesc*/ getEnvironmentsOfType(QName type) {
		// Collects all environments matching the type's hasCapability Test into a set. An unknown
		// type becomes an IllegalArgumentException.
		try {
			Test t = (Test)m_envTypes.getNodeValue(type);
			HashSet/*EnvironmentDesc*/ out = new HashSet();
			m_allEnvs.findMatching(t, out);
			return out;
		} catch (DirectedGraph.UnknownKeyException ex) {
			throw new IllegalArgumentException(errors.getText("ModelLoder-Illegal-Exception3", new Object[] {type}));
		}
	}
	
	/**
	 * Checks each included feature on its own, with a graph built from just that feature's
	 * modules. The ordered lists are discarded; the results show only through sel and the
	 * descriptors' state.
	 */
	public void checkFeaturePossibilities(Selection sel) {
		sel.clearConflicts();
		
		HashSet/*ModuleDesc*/ included = new HashSet();
		Set/*FeatureDesc*/ features = m_allFeatures.getIncluded();
		Iterator fiter = features.iterator();
		while (fiter.hasNext()) {
			// The set is reused, so it must be cleared before each feature's modules are added.
			included.clear();

			FeatureDesc node = (FeatureDesc)fiter.next();
			node.addIncludedModules(included);
			Graph g = buildGraph(included, sel.getErrorList());
			applyConstraints(g, sel);
		}
	}
	
	/**
	 * Builds a graph from the selected features' modules and rebuilds m_modules from the resulting
	 * order. If applyConstraints returns null, m_modules stays empty.
	 */
	public void checkModulePossibilities(Selection sel) {
		sel.clearConflicts();
		HashSet/*ModuleDesc*/ included = new HashSet();
		m_features.addIncludedModules(included);
		Graph g = buildGraph(included, sel.getErrorList());
		List/*ModuleDesc*/ topOrdered = applyConstraints(g, sel);
		m_modules.clear();
		if (topOrdered != null) {
			Iterator iter = topOrdered.iterator();
			while (iter.hasNext()) {
				ModuleDesc node = (ModuleDesc)iter.next();
				// Modules ruled out by constraints stay in the ordered list, so they are filtered
				// out here.
				if (!node.isPossible()) continue;
				m_modules.add(node);
			}
		}
	}
	
	/** Construct a module graph from modules in the included set. */
	private Graph buildGraph(Set/*ModuleDesc*/ included, ErrorList errs) {
		// Uses featureApplyToGraph for each module, then resets the possible flags of the selected
		// features.
		Graph g = new Graph();
		Iterator iter = included.iterator();
		while (iter.hasNext()) {
			ModuleDesc mod = (ModuleDesc)iter.next();
			mod.featureApplyToGraph(g, errs);
		}
		m_features.resetPossible();
		return g;
	}

	/** Construct a module graph from the list of all modules. */
	private Graph buildAllGraph(ErrorList errs) {
		// Uses applyToGraph for every module read, then resets the possible flags across all
		// features.
		Graph g = new Graph();
		Iterator iter = m_allModules.iterator();
		while (iter.hasNext()) {
			ModuleDesc mod = (ModuleDesc)iter.next();
			mod.applyToGraph(g, errs);
		}
		m_allFeatures.resetPossible();
		return g;
	}

	/**
	 * Repeats module, feature and global passes while violations are nonzero and still changing,
	 * and while there is no conflict. The -2/-1 start forces a first pass. Example: passes giving
	 * 3, 1, 1 stop at the repeat and return null. A pass giving 0 returns the order.
	 */
	private List/*ModuleDesc*/ applyConstraints(Graph g, Selection sel) {
		if (sel.hasConflicts()) return null;
		int lastViolations = -2;
		int violations = -1;
		// Computed once before the loop; later passes reuse the same order.
		List/*ModuleDesc*/ topOrdered = g.getReverseTopologicalOrder();
        while (violations != 0 && violations != lastViolations && !sel.hasConflicts()) {		// only run if things are improving
			lastViolations = violations;
			violations = 0;
			
			// apply module constraints
			Iterator iter = topOrdered.iterator();
			sel.trace("applying module constraints");
			// The value from nest is handed back to reset after the pass, restoring sel's prior
			// nesting.
			int old = sel.nest();
			while (iter.hasNext()) {
				ModuleDesc node = (ModuleDesc)iter.next();
				// Modules already marked impossible add no further violations.
				if (!node.isPossible()) continue;
				violations += node.applyConstraints(g, sel);
			}
			sel.reset(old);

			// apply feature constraints
			violations += applyFeatureConstraints(g, sel);

			// apply global module constraints
			violations += applyGlobalConstraints(g, sel);
		}
		if (sel.hasConflicts() || violations != 0) return null;
		return topOrdered;
	}

	/**
	 * Applies only the selected features' constraints; returns 0 without work when sel already has
	 * conflicts.
	 */
	private int applyFeatureConstraints(Graph g, Selection sel) {
		if (sel.hasConflicts()) return 0;
		int violations = 0;
		sel.trace("applying feature constraints");
		int old = sel.nest();
		violations = m_features.applyConstraints(g, sel);
		sel.reset(old);
		return violations;
	}

	/**
	 * Like applyFeatureConstraints but over every feature read, not only the selected ones.
	 */
	private int applyAllFeatureConstraints(Graph g, Selection sel) {
		if (sel.hasConflicts()) return 0;
		int violations = 0;
		sel.trace("applying all possible feature constraints");
		int old = sel.nest();
		violations = m_allFeatures.applyConstraints(g, sel);
		sel.reset(old);
		return violations;
	}

	/**
	 * Each global constraint is applied with a null entity and a cleared candidate set. Any status
	 * other than SATISFIED counts as one violation.
	 */
	private int applyGlobalConstraints(Graph g, Selection sel) {
		if (sel.hasConflicts()) return 0;
		int violations = 0;
		HashSet/*ModuleDesc*/ candidates = new HashSet();
		Iterator citer = m_constraints.iterator();
		// The trace line is written only when there is at least one global constraint.
		if (citer.hasNext()) sel.trace("applying global constraints");
		int old = sel.nest();
		while (citer.hasNext()) {
     		candidates.clear();

			Constraint c = (Constraint)citer.next();
			Constraint.Status status = c.applyTo(null, g, candidates, sel);
			if (status != Constraint.SATISFIED) violations++;
		}
		sel.reset(old);
		return violations;
	}

	/**
	 * Calls reset on every module read, in load order.
	 */
	private void resetAllModules() {
		Iterator iter = m_allModules.iterator();
		while (iter.hasNext()) {
			ModuleDesc mod = (ModuleDesc)iter.next();
			mod.reset();
		}
	}

	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
    // Querying and reporting

	/** @return the <code>EnvironmentDesc</code> matching specification, or <code>null</code> if there is none. */
	public EnvironmentDesc findEnvironment(String ns, String name, String ver, ErrorList errs) {
		// The version string is parsed with parse problems reported to errs, then looked up among
		// all environments.
		QName qn = new QName(ns, name);
		Version v = Version.createFromString(ver, errs);
		return m_allEnvs.findEnvironment(qn, v);
	}

	/** @return the <code>EnvironmentDesc</code> matching specification, or <code>null</code> if there is none. */
	public EnvironmentDesc findEnvironment(QName name, Version version) {
		return m_allEnvs.findEnvironment(name, version);
	}

	/** @return the <code>FeatureDesc</code> matching specification, or <code>null</code> if there is none. */
	public FeatureDesc findFeature(QName name, Version version) {
		return m_allFeatures.findFeature(name, version);
	}

	/** @return the <code>ModuleDesc</code> matching specification, or <code>null</code> if there is none. */
	public ModuleDesc findModule(QName name, Version version) {
		// Linear scan in load order. When two modules match on name and version, the first one
		// read is returned.
		for (int i=0; i<m_allModules.size(); i++) {
			ModuleDesc mod = (ModuleDesc)m_allModules.get(i);
			if (mod.getName().equals(name) && mod.getVersion().equals(version)) return mod;
		}
		return null;
	}

	/**
	 * These getters return the fields themselves, so callers see later changes, such as m_modules
	 * being rebuilt.
	 */
	public EnvironmentDesc getSelectedEnvironment() { return m_envs; }
	public FeatureDesc getSelectedFeature() { return m_features; }
	public List/*ModuleDesc*/ getSelectedModules() { return m_modules; }

	/** Return a list of non-null module locations as deduplicated <code>String</code> objects. */
	public List/*String*/ getSelectedModuleLocations() {
		// The HashSet removes duplicate locations, so the returned list has no set order.
		HashSet/*String*/ locations = new HashSet();
		Iterator iter = m_modules.iterator();
		while (iter.hasNext()) {
			ModuleDesc mod = (ModuleDesc)iter.next();
			String loc = mod.getLocation();
			if (loc != null) locations.add(loc);
		}

		ArrayList/*String*/ out = new ArrayList(locations.size());
		out.addAll(locations);
		return out;
    }

	public List/*EnvironmentDesc*/ getAllEnvironments() {
        // Environments that are not visible are left out.
        ArrayList/*EnvironmentDesc*/ out = new ArrayList();
        Iterator iter = m_allEnvs.getIncluded().iterator();
        while (iter.hasNext()) {
            EnvironmentDesc env = (EnvironmentDesc)iter.next();
            if (env.isVisible()) out.add(env);
        }
        return out;
	}
    
	public List/*FeatureDesc*/ getAllFeatures() {
        // Features that are not visible are left out, as in getAllEnvironments.
        ArrayList/*FeatureDesc*/ out = new ArrayList();
        Iterator iter = m_allFeatures.getIncluded().iterator();
        while (iter.hasNext()) {
            FeatureDesc feat = (FeatureDesc)iter.next();
            if (feat.isVisible()) out.add(feat);
        }
        return out;
	}
    
	/**
	 * Returns the internal list itself, including modules of every version and selection state.
	 */
	public List/*ModuleDesc*/ getAllModules() { return m_allModules; }
}
