package com.brimeria.pagestudio.components;

import com.brimeria.general.ResourceException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.FromXmlRuleSet;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 *  Retrieves the described components by processing supported
 *  component definition documents.
 */
public class ComponentFactory {

    /** The file extension name of the Component files. */
    public static final String COMPONENT_FILE_EXTENSION = ".psc";

    /** Component location Context parameter. */
    public static final String COMPONENT_LOCATION_DIR = "components-dir";

    /** Component rule file Context parameter. */
    public static final String COMPONENT_RULES_FILE = "component-rules";

    /** Component validation parameter. */
    private static final String COMPONENT_VALIDATION = "validate-components";

    /** Used to retrieve only markup components. */
    private static final String TYPE_MARKUP = "markup";
    /** The path to the directory to look for the Page Studio components. */
    private String path;

    /** The directory to search for component files. */
    private File directory;

    /** Stores the map of Component Definitions. */
    private volatile Map<String, ComponentHandler> components;

    /** The digester used to process XML Component Definiton files. */
    private Digester digester;

    /** The servlet context. */
    private ServletContext servletContext;

    /** The context path. */
    private String contextPath;

    /** The unique instance of the component factory. */
    private static volatile ComponentFactory instance;

    /** Component DTD location Context parameter. */
    private static final String COMPONENT_DTD_LOCATION = "component-DTD-location";

    /** Object used to synchronise retrieval of unique instance. */
    private static final Object lock = new Object();

    /** The logger. */
    private static final Log log = LogFactory
            .getLog(ComponentFactory.class);

    /** The ComponentFactory constructor.
     * @param servletContext the servlet context
     * @param contextPath the context path as requested by the current web request.
     */
    private ComponentFactory(ServletContext servletContext, String contextPath) {
        // Setup failures are logged as errors, and the instance is still created. The components map
        // stays null, so getComponent finds no component, and the next getComponents call processes
        // the files again, and that throws if the directory was never set.
        this.servletContext = servletContext;
        setContextPath(contextPath);
        try {
            // Configure the rules that are used to create the bean and set the beans properties.
            setupDigester();
            processComponentFiles();
        } catch (Exception re) {
            log.error("Could not create Component Factory: "
                    + re.getMessage());
        }
    }

    /**
     * Sets the context path.
     * If the path ends with '/' then remove it.
     * This implies that this is the default context path.
     * @param contextPath the context path
     */
    private void setContextPath(final String contextPath) {
        // Drops one trailing slash so paths can be joined with a leading "/". For example, "/app/"
        // becomes "/app" and the root "/" becomes "".
        if (contextPath.endsWith("/")) {
            if (contextPath.length() == 1) {
                this.contextPath = "";
            } else {
                this.contextPath =
                        contextPath.substring(0, contextPath.length() - 1);
            }
        } else {
            this.contextPath = contextPath;
        }
    }

    /**
     * Create an instance of the ComponentFactory.
     *
     * @param servletContext
     *            the ServletContext that was created when the Page Studio
     *            Component was loaded.
     * @param contextPath the context path as requested by the current web request.
     * @return a singleton instance of this factory
     */
    public static ComponentFactory createInstance(
            ServletContext servletContext, final String contextPath) {

        // Only create the instance if it has not already been done.
        if (instance == null) {
            // Make sure the instance is only created once.
            synchronized (lock) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited. The field is volatile, so the published instance
                // is seen fully built.
                if (instance == null) {
                    instance = new ComponentFactory(servletContext, contextPath);
                }
            }
        }
        // Once an instance exists, later calls ignore their arguments, including a different
        // context path.
        return instance;
    }

    /**
     * Get an instance of the ComponentFactory.
     *
     * @return a singleton instance of this factory
     */
    public static ComponentFactory getInstance() {
        // Returns null until createInstance has been called.
        return instance;
    }

    /**
     * Retrieves all the registered components.
     *
     * @param type
     *            type of component to retrieve, null retrieve all
     * @return the components map.
     * @throws ResourceException
     *             error processing the component files
     */
    public Map<String, ComponentHandler> getComponents(final String type)
            throws ResourceException {
        return getComponents(type, false);
    }

    /**
     * @param refreshComponents
     *            Need to reprocess all the Component files.
     * @return the components map.
     * @throws ResourceException
     *             error processing the component files
     * @param type
     *            type of component to retrieve, null retrieve all
     */
    public Map<String, ComponentHandler> getComponents(
            final String type, final boolean refreshComponents)
            throws ResourceException {
        Map<String, ComponentHandler> componentMap = null;
        // Reprocessing replaces the whole map, so a map returned earlier keeps the old entries.
        if ((refreshComponents) || (components == null)) {
            processComponentFiles();
        }
        if ((type != null) && type.equals(TYPE_MARKUP)) {
            componentMap = new HashMap<String, ComponentHandler>();
            for (Map.Entry<String, ComponentHandler> me : components.entrySet()) {
                // parseBoolean accepts "true" in any case, and a missing markup attribute counts
                // as false.
                if ((Boolean.parseBoolean(me.getValue().getMarkup()))) {
                    componentMap.put(me.getKey(), me.getValue());
                }
            }
        } else {
            // This is the shared map itself, not a copy; only the markup filter builds a new map.
            componentMap = components;
        }
        return componentMap;
    }

    /**
     * Returns a registered handler of the given name.
     *
     * @param name
     *            name of the requested component.
     * @return the Component Handler.
     */
    public ComponentHandler getComponent(final String name) {
        // No map is held when the setup failed.
        return components == null ? null : components.get(name);
    }

    /**
     * Setup the Digester used to process the Component xml document.
     * @throws ResourceException
     *             error resource not found
     */
    private void setupDigester() throws ResourceException {

        // getRealPath gives the file system path of the configured web directory. The web-relative
        // parameter is read again in processComponent to build URLs.
        path = servletContext.getRealPath(servletContext.
                getInitParameter(COMPONENT_LOCATION_DIR));

        String componentRulesFileName =
                servletContext.getInitParameter(COMPONENT_RULES_FILE);
        String dtd =
                servletContext.getInitParameter(COMPONENT_DTD_LOCATION);

        if (path == null) {
            log.error(
                    "PageStudio cannot load components as the "
                    + COMPONENT_LOCATION_DIR
                    + " context parameter has not be configured.");
            throw new ResourceException(
                    "Error retrieving components.\n"
                    + "The "
                    + COMPONENT_LOCATION_DIR
                    + " context parameter has not been configured.");
        }
        if (componentRulesFileName == null) {
            log.error(
                    "PageStudio cannot load components as the "
                    + COMPONENT_RULES_FILE + " context parameter has not be configured.");
            throw new ResourceException(
                    "Error retrieving components.\n"
                    + "The "
                    + COMPONENT_RULES_FILE
                    + " context parameter has not been configured.");
        }
        if (servletContext == null) {
            log.error(
                    "PageStudio cannot load components as the "
                    + COMPONENT_DTD_LOCATION + " context parameter has not be configured.");
            throw new ResourceException(
                    "Error retrieving components.\n"
                    + "The "
                    + COMPONENT_DTD_LOCATION
                    + " context parameter has not been configured.");
        }
        // Only "true", ignoring case, turns validation on; an absent parameter leaves it off.
        boolean validate = Boolean.parseBoolean(
                servletContext.getInitParameter(COMPONENT_VALIDATION));

        if (log.isDebugEnabled()) {
            log.debug(
                    "\nComponent factory using these values: \n"
                    + "Components Directory Name - " + path + "\n"
                    + "Component Rules File - " + componentRulesFileName + "\n"
                    + "Component DTD File - " + dtd + "\n"
                    + "Validate Components - " + validate + "\n");
        }
        // A validating parse needs the DTD, so its location is required only when validation is
        // on.
        if (validate) {
            if ((dtd == null)
                    || (dtd.equals(""))) {
                throw new ResourceException(
                        "A ps-component.dtd location must be provided to allow use of Page Studio components.");
            }
        }

        File componentRules =
            new File(servletContext.getRealPath(componentRulesFileName));

        if (componentRules.exists()) {
            FromXmlRuleSet rules;
            try {
                rules = new FromXmlRuleSet(componentRules.toURL());
            } catch (MalformedURLException e1) {
                throw new ResourceException("Could not locate the Page Studio components rules file.\n" + e1.getMessage());
            }
            // The directory is set only when the rules file exists; without it
            // retrieveComponentFiles refuses to run.
            this.directory = new File(path);

            digester = new Digester();
            // Maps the DTD public identifier used in component files to the configured location,
            // so the parser reads that file for the DOCTYPE.
            digester.register("-//Mediasurface//DTD Page Studio Components//EN",
                    dtd);
            digester.setValidating(validate);
            digester.setUseContextClassLoader(true);

            // The object-create rule must come before the property rules so the attributes are set
            // on the new handler. The rules from the rules file are added after these.
            digester.addObjectCreate("ps-component", ComponentHandler.class);
            digester.addSetProperties("ps-component", "componentType",
                    "componentType");
            digester.addSetProperties("ps-component", "inclusionType",
                    "inclusionType");
            digester.addSetProperties("ps-component", "category", "category");
            digester.addSetProperties("ps-component", "id", "id");
            digester.addSetProperties("ps-component", "autoConfigure",
                    "autoConfigure");
            digester.addSetProperties("ps-component", "template", "template");
            digester.addSetProperties("ps-component", "markup",
                    "markup");
            digester.addRuleSet(rules);
        } else {
            throw new ResourceException("Could not locate the Page Studio components rules file.\n");
        }
    }

    /**
     * Process the specified Component file.
     *
     * @param file
     *            the Component file
     * @return the ComponentHandler or null
     */
    private ComponentHandler processComponent(File file) {
        try {
            // The web-relative directory from the init parameter; the path field holds its real
            // path.
            String componentsDir =
                servletContext
                        .getInitParameter(COMPONENT_LOCATION_DIR);

            // A parse that failed leaves its objects on the digester's stack; clear them first.
            digester.clear();
            ComponentHandler comp = (ComponentHandler) digester.parse(file);
            // trim off the extra stuff before the path
            String location =
                file.getParentFile().getPath().replace('\\', '/');
            // Backslashes were turned into '/' above so Windows paths can match the parameter.
            // Example: parameter "/components" and parent "C:\webapps\app\components\nav" give
            // location "/nav", and with context path "/app", pscLocation "/app/components/nav".
            int index = location.indexOf(componentsDir);
            // if there is a path then remove components path
            if (index != -1) {
                // Runs only when the parameter appears in the parent path; otherwise all paths
                // stay as written in the file.
                location = location.substring(index + componentsDir.length());
                IPageStudioComponent component = comp.getComponent();
                String pscLocation = contextPath + componentsDir + location;
                String cLocation = component.getLocation();
                String icon = component.getIcon();
                String thumbnail = component.getThumbnail();

                component.setPSCLocation(pscLocation);

                // adjusts the relative path to the .psc file location
                if (!cLocation.startsWith("/")) {
                    // A relative location is made relative to the web application root and gets no
                    // context path, unlike the icon and thumbnail below, which include it.
                    component.setLocation(componentsDir + location + "/"
                            + component.getLocation());
                }
                if ((icon != null) && (!icon.startsWith("/"))) {
                    component.setIcon(pscLocation + "/" + icon);
                }
                if ((thumbnail != null) && (!thumbnail.startsWith("/"))) {
                    component.setThumbnail(pscLocation + "/" + thumbnail);
                }
            }
            // return the configuration details
            return comp;
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not process the component description: "
                        + file.getAbsolutePath() + "\n" + e);
            }
        } catch (SAXException e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not process the component description: "
                        + file.getAbsolutePath() + "\n" + e);
            }
        }
        // Parse and I/O failures give null so one bad file does not stop the others; other
        // exceptions propagate.
        return null;
    }

    /**
     * Processes all the component files.
     * @throws ResourceException
     *             error resource not found
     */
    private synchronized void processComponentFiles() throws ResourceException {

        // Retrieve all the component files.
        // The Component directory is set in the context parameters
        List<File> componentsList = retrieveComponentFiles();

        // Use a synchronized map of suitable capacity. It replaces the held map only once filled,
        // so other threads never see it empty or part filled.
        Map<String, ComponentHandler> loaded =
            Collections
                    .synchronizedMap(new HashMap<String, ComponentHandler>(11));

        // For each component file process the xml definition.
        for (File component : componentsList) {

            // If successful the xml file will be a ComponentHandler.
            ComponentHandler compHandler = processComponent(component);
            // If the file could not be processed then ignore the definition.
            if (compHandler != null) {
                // A handler whose definition produced no component is skipped rather than
                // registered.
                if (compHandler.getComponent() == null) {
                	log.debug("Component specification [" + compHandler.getId() + "] contains an invalid component definition");
                	continue;
                }

                if (log.isDebugEnabled()) {
                    // info about component overwriting an existing one
                    if (loaded.containsKey(compHandler.getId())) {
                    	log.debug("Replacing component [" + compHandler.getId() + "] named: "
                                + loaded.get(compHandler.getId())
                                        .getComponent().getName()
                                + " with component named: "
                                + compHandler.getComponent().getName());
                    }
                    else {
                    	log.debug("Registering component [" + compHandler.getId() + "] named: "
                                + compHandler.getComponent().getName());
                    }
                }

                // Ids are the keys, so a later file with the same id replaces an earlier one; file
                // order follows the directory walk.
                loaded.put(compHandler.getId(), compHandler);
            }
        }
        components = loaded;

    }

    /**
     * Explores the specified directory to find all Component files.
     *
     * @return a list of component files.
     * @throws ResourceException
     *             error resource not found
     * @see ResourceException
     */
    private List<File> retrieveComponentFiles() throws ResourceException {

        // The directories that need to be searched.
        List<File> directories = new ArrayList<File>();
        // The list of component files located.
        List<File> componentFiles = new ArrayList<File>();

        if (directory == null) {
            throw new ResourceException("Could not retrieve component files. Component directory not defined.");
        }
        // Breadth-first walk. Subdirectories are appended to this list while it is being read,
        // hence the index loop below instead of an iterator, which would throw
        // ConcurrentModificationException.
        directories.add(directory);
        // Define a FileFilter to select only component files that end with the defined file extension.
        FileFilter pscFilter = new FileFilter() {
            public boolean accept(File file) {
                // Accepts only regular files ending in ".psc"; a directory with that suffix is
                // walked, not parsed.
                return file.isFile()
                        && file.getName().endsWith(COMPONENT_FILE_EXTENSION);
            }
        };

        FileFilter directoryFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        // Search through all the directories and the child directories within for component files.
        for (int i = 0; i < directories.size(); i++) {
            File directory = directories.get(i);
            File[] directoryList = directory.listFiles(directoryFilter);
            // Get all the component files in this directory and add them to the component list.
            File[] pscList = directory.listFiles(pscFilter);
            // listFiles gives null for a directory that is missing or cannot be read; it is skipped.
            if ((pscList == null) || (directoryList == null)) {
                continue;
            }
            for (File psc : pscList) {
                componentFiles.add(psc);
            }
            // Add all the child directories to the directory list for processing.
            for (File subdirectory : directoryList) {
                directories.add(subdirectory);
            }
        }

        return componentFiles;
    }
}
