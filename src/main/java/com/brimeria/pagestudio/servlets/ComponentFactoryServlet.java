/*
 * Serves the page editor's component requests. doService reads the action parameter and hands each
 * request to one handler, which writes JSON or script text, or includes or forwards to a JSP.
 * Components are looked up through the ComponentFactory singleton. Each instance's stored property
 * values come from a PropertyPublisher held in the session, keyed by the request item's original
 * key, the component handler and the instance id. Configurable components get a configurator page
 * built from a header, a configurator and a footer, plus a store step that reports invalid
 * properties either as JSON or through a JSP. doInit must run first so componentsDirName is set
 * before any custom JSP path is built from it.
 */
package com.brimeria.pagestudio.servlets;

import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.client.InitException;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.Session;
import com.brimeria.pagestudio.components.ComponentFactory;
import com.brimeria.pagestudio.components.ComponentHandler;
import com.brimeria.pagestudio.components.IComponentProperty;
import com.brimeria.pagestudio.components.IConfigurableComponent;
import com.brimeria.pagestudio.components.configuration.IConfigurationEntry;
import com.brimeria.pagestudio.utils.PropertyPublisher;
import com.brimeria.pagestudio.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComponentFactoryServlet extends BasePageStudioServlet {
    
    private static final long serialVersionUID = 1L;
    /**
     * Values of the action parameter that doService compares with equals, so the match is exact
     * and case-sensitive; any other value, or no value, ends in a ServletException.
     */
    public final static String ACTION_GET_EXTERNAL_SCRIPT = "getExternalScript";
    public final static String ACTION_GET_COMPONENT_LIST_JSON = "getComponentListJSON";
    public final static String ACTION_GET_IMAGE_LIST_JSON = "getImageListJSON";
    public final static String ACTION_GET_COMPONENT = "getComponent";
    public final static String ACTION_COPY_COMPONENT = "copyComponent";
    
    /**
     * Request parameter names read by the action handlers; the instance id and cid are also copied
     * into request attributes for the JSPs.
     */
    public final static String URL_PARAM_URL = "url";
    public final static String URL_PARAM_COMPONENT_ID = "cid";
    public final static String URL_PARAM_COMPONENT_INSTANCE_ID = "cInstId";
    /**
     * The configuration parameter only matters for configurable components. Its value chooses the
     * configurator page, the configurator JSON or property storage; any other value falls back to
     * rendering the component.
     */
    public final static String URL_PARAM_COMPONENT_CONFIGURATION = "configuration";
    private final static String URL_PARAM_STORE_PROPERTIES = "storeProperties";
    private final static String URL_PARAM_DISPLAY_CONFIGURATOR = "displayConfigurator";
    private final static String URL_PARAM_GET_CONFIGURATOR_JSON = "getConfiguratorJSON";
    private final static String URL_PARAM_COPY_COMPONENT_ID = "copyTarget";
    
    /**
     * Passed to ComponentFactory.getComponents to choose which components are listed; it is null
     * when the request does not carry it.
     */
    private final static String TYPE_PARAMETER_NAME = "type";
    
    /**
     * Component type names; of these, this class only compares the configurable value, against
     * ComponentHandler.getComponentType.
     */
    public static final String BASIC_COMPONENT_TYPE_NAME = "basic";
    public static final String FIELD_COMPONENT_TYPE_NAME = "itemField";
    public static final String CONFIGURABLE_COMPONENT_TYPE_NAME = "configurable";
    
    /**
     * Format for one property entry in the configurator JSON, e.g. name title and type text give
     * "title" : { "name": "title", "type": "text", ... }. Argument 1 is used both as the key and
     * as the name; argument 10, the metadata, goes in unquoted, so it must already be a JSON
     * object; of the quoted values only argument 9 is escaped by the caller.
     */
    private static final String COMPONENT_PROPERTY_JSON = "\"%1$s\" : { \"name\": \"%1$s\", \"type\": \"%2$s\", \"range\": \"%3$s\", \"scope\": \"%4$s\", "
            + "\"size\": \"%5$s\", \"mandatory\": \"%6$s\", \"defaultValue\": \"%7$s\", \"accept\": \"%8$s\", \"value\": \"%9$s\", \"metadata\": %10$s }";
    
    /**
     * Context-relative directory prefixed to the custom JSP names (header, footer,
     * invalid-properties display); set once in doInit.
     */
    private String componentsDirName;
    
    /*
     * This method enables the Abstract Servlet to initialize its members
     */
    @Override
    void doInit() throws ServletException {
        // Read from the servlet context init parameter named by
        // ComponentFactory.COMPONENT_LOCATION_DIR, so it is the same for every request.
        componentsDirName = getServletContext().getInitParameter(ComponentFactory.COMPONENT_LOCATION_DIR);
    }
    
    /*
     * (non-Javadoc)
     *
     * @see
     * com.brimeria.pagestudio.servlets.BasePageStudioServlet#doService(
     * PageStudioRequest, javax.servlet.http.HttpServletResponse)
     *
     * This method enables the Abstract Servlet to execute its servlet duties
     */
    @Override
    void doService(PageStudioRequest req, HttpServletResponse res) throws ServletException, IOException, InitException, AuthorizationException, ResourceException {
        String action = req.getParameter(ACTION_PARAMETER_NAME);
        // Default content type set before dispatch; the JSON handlers replace it with
        // application/json, while getExternalScript keeps it for the proxied script.
        res.setContentType("text/plain");
        if (action != null) {
            if (action.equals(ACTION_GET_COMPONENT)) {
                handleComponent(req, res);
            } else if (action.equals(ACTION_GET_COMPONENT_LIST_JSON)) {
                returnComponentsJSON(req, res);
            } else if (action.equals(ACTION_GET_IMAGE_LIST_JSON)) {
                returnImagesJSON(req, res);
            } else if (action.equals(ACTION_GET_EXTERNAL_SCRIPT)) {
                getExternalScript(req, res);
            } else if (action.equals(ACTION_COPY_COMPONENT)) {
                copyComponent(req, res);
            } else {
                if (isLogging()) {
                    log("\nComponentFactory called with an unknown action parameter");
                }
                
                // The same message is logged only when logging is on, but the exception is thrown
                // either way.
                throw new ServletException("\nComponentFactory called with an unknown action parameter");
            }
        } else {
            if (isLogging()) {
                log("\nComponentFactory called with no action parameter");
            }
            
            throw new ServletException("\nComponentFactory called with no action parameter");
        }
    }
    
    // Servlet Action Methods
    /*
     * This method will extract the cid and the instance id parameters, look up
     * the component handler, and then forward the request to the component's
     * location (or to its configurator, depending on the configuration
     * parameter).
     */
    private void handleComponent(PageStudioRequest req, HttpServletResponse res) throws InitException, ServletException, IOException, AuthorizationException, ResourceException {
        // Either value may be null here; both are still stored as request attributes below so that
        // included or forwarded JSPs can read them.
        String cid = req.getParameter(URL_PARAM_COMPONENT_ID);
        String instId = req.getParameter(URL_PARAM_COMPONENT_INSTANCE_ID);
        
        req.setAttribute("instId", instId);
        req.setAttribute(URL_PARAM_COMPONENT_ID, cid);
        // When cid or instId is missing nothing is written to the response; the only result is the
        // log lines at the end.
        if ((cid != null) && (instId != null)) {
            
            // Handlers are looked up by cid, and a miss is logged unconditionally before the
            // ServletException.
            ComponentHandler compHandler = ComponentFactory.getInstance().getComponent(cid);
            
            if (compHandler == null) {
                
                log("No Component with the cid: " + cid + " has been loaded at initialization.");
                throw new ServletException("No component with ID [" + cid + "] exists.");
            }
            
            // Only handlers whose getType is exactly include are served; for any other type the
            // method falls through to the logging with no output.
            if (compHandler.getType().equals("include")) {
                String configurationParam = req.getParameter(URL_PARAM_COMPONENT_CONFIGURATION);
                
                // The configuration parameter is honored only for configurable components; for any
                // other component type it is ignored and the component is forwarded to.
                if (compHandler.getComponentType().equals(CONFIGURABLE_COMPONENT_TYPE_NAME) && (configurationParam != null)) {
                    // This request goes to the Component configurator
                    if (configurationParam.equals(URL_PARAM_DISPLAY_CONFIGURATOR)) {
                        constructComponentConfiguration(instId, compHandler, req, res);
                    } else if (configurationParam.equals(URL_PARAM_GET_CONFIGURATOR_JSON)) {
                        returnComponentConfigurationJSON(instId, compHandler, req, res);
                    } else if (configurationParam.equals(URL_PARAM_STORE_PROPERTIES)) {
                        
                        // Stores the submitted values for this instance; the result lists the
                        // properties that failed, or is null when no PropertyPublisher was found.
                        final List<IComponentProperty> invalidProperties = this.publishComponentProperties(instId, compHandler, req);
                        
                        // A null result is routed the same way as a non-empty list of invalid
                        // properties, so the component is rendered only when every property was
                        // accepted.
                        if ((invalidProperties == null) || !invalidProperties.isEmpty()) {
                            // getAutoConfigure is compared with equals("true"), which is
                            // case-sensitive, unlike the Boolean.parseBoolean check in
                            // returnComponentConfigurationJSON.
                            if (compHandler.getAutoConfigure().equals("true")) {
                                returnInvalidPropertiesJSON(req, res, instId, invalidProperties);
                            } else {
                                renderInvalidProperties(instId, invalidProperties, req, res);
                            }
                        } else {
                            this.forwardToComponent(instId, compHandler, req, res);
                        }
                        
                    } else {
                        // The request has a configuration parameter without a proper
                        // value so we are taking it as a request for the component
                        this.forwardToComponent(instId, compHandler, req, res);
                    }
                } else {
                    // The component is not of configurable type
                    // We process this component normally and forward the request.
                    this.forwardToComponent(instId, compHandler, req, res);
                }
            }
        }
        
        // Runs after every path, including a successful forward, and only reports missing
        // parameters.
        if (isLogging()) {
            if (cid == null) {
                log("A Component body was requested but no cid parameter was supplied.");
            }
            
            if (instId == null) {
                log("A Component instance id was not supplied.");
            }
        }
    }
    
    /**
     * Copies each configuration entry of instance copyTarget onto instance cInstId of component
     * cid, passing the values as strings. Both publishers come from the same session and request
     * item, keys present only on the target are not touched, and nothing is written to the
     * response.
     */
    private void copyComponent(final PageStudioRequest req, HttpServletResponse res) throws ResourceException, AuthorizationException {
        final String copiedComponentId = req.getParameter(URL_PARAM_COPY_COMPONENT_ID);
        final String cInstId = req.getParameter(URL_PARAM_COMPONENT_INSTANCE_ID);
        final String cid = req.getParameter(URL_PARAM_COMPONENT_ID);
        
        final ComponentHandler handler = ComponentFactory.getInstance().getComponent(cid);
        
        PropertyPublisher newPP = getPropertyPublisher(req, cInstId, handler);
        
        // The source publisher is looked up with the target's handler, so both instances are
        // treated as the same component.
        PropertyPublisher oldPP = getPropertyPublisher(req, copiedComponentId, handler);
        
        Map<String, IConfigurationEntry> configuration = oldPP.getConfiguration();
        
        // Each key is set with the value's string form, so the target receives the stored string,
        // not the entry object.
        for (Iterator<Entry<String, IConfigurationEntry>> i = configuration.entrySet().iterator(); i.hasNext();) {
            Entry<String, IConfigurationEntry> entry = i.next();
            newPP.setProperty(entry.getKey(), entry.getValue().getStringValue());
        }
    }
    
    /**
     * Places the invalid list in a request attribute for the custom JSP and includes it, so it
     * appends to the response rather than replacing it; failures are logged and rethrown.
     */
    private void renderInvalidProperties(final String instId, final List<IComponentProperty> invalidProperties, final HttpServletRequest req, final HttpServletResponse res)
            throws ServletException, IOException {
        req.setAttribute("invalidProperties", invalidProperties);
        final RequestDispatcher rd = this.getServletContext().getRequestDispatcher(componentsDirName + "/custom-invalid-properties-display.jsp");
        try {
            rd.include(req, res);
        } catch (final ServletException e) {
            this.log("The Custom Invalid Properties Display " + componentsDirName + "/custom-invalid-properties-display.jsp" + " is not available.\n" + e);
            throw e;
        } catch (final IOException e) {
            this.log("The Custom Invalid Properties Display " + componentsDirName + "/custom-invalid-properties-display.jsp" + " is not available.\n" + e);
            throw e;
        }
    }
    
    /**
     * Reports invalid properties as JSON with status 500, e.g. title and width give {
     * "invalidProperties": [ "title","width" ] }; names are quoted but not escaped.
     */
    private void returnInvalidPropertiesJSON(final HttpServletRequest req, final HttpServletResponse res, final String instId, final List<IComponentProperty> invalidProperties)
            throws IOException {
        final List<String> entries = new ArrayList<String>();
        
        for (final IComponentProperty property : invalidProperties) {
            entries.add("\"" + property.getName() + "\"");
        }
        
        // Status and content type are set before the writer is used, since they cannot change once
        // the response is committed.
        res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        res.setContentType("application/json;charset=UTF-8");
        
        try {
            final PrintWriter out = res.getWriter();
            out.print("{ \"invalidProperties\": [ " + StringUtils.join(entries, ",") + " ] }");
        } catch (final IOException e) {
            this.log("Could not get writer: " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Returns whatever PropertyPublisher.setProperties returns for this instance, or null after
     * logging when the session holds no publisher.
     */
    private List<IComponentProperty> publishComponentProperties(final String instId, final ComponentHandler compHandler, final PageStudioRequest req)
            throws AuthorizationException, ResourceException {
        final PropertyPublisher publisher = this.getPropertyPublisher(req, instId, compHandler);
        
        if (publisher != null) {
            return publisher.setProperties(req, instId);
        }
        this.log("Could not find the PropertyPublisher in the current session");
        return null;
    }
    
    /**
     * Forwards to the component's location, which hands the response over to that resource; the
     * caller must write nothing afterwards. The location is fetched again for the log messages.
     */
    private void forwardToComponent(final String instId, final ComponentHandler compHandler, final PageStudioRequest req, final HttpServletResponse res)
            throws InitException, ServletException, IOException {
        final RequestDispatcher rd = this.getServletContext().getRequestDispatcher(compHandler.getComponent().getLocation());
        
        try {
            rd.forward(req, res);
        } catch (final ServletException e) {
            this.log("The requested Component Location " + compHandler.getComponent().getLocation() + " is not available.\n" + e);
            throw e;
        } catch (final IOException e) {
            this.log("The requested Component Location " + compHandler.getComponent().getLocation() + " is not available.\n" + e);
            throw e;
        }
    }
    
    /**
     * Builds the configurator page as three includes into one response: header, configurator, then
     * footer. A failure in any of them is only logged (the configurator also sets status 500), so
     * the other parts still render.
     */
    private void constructComponentConfiguration(final String instId, final ComponentHandler compHandler, final HttpServletRequest req, final HttpServletResponse res) {
        this.renderConfiguratorForm(instId, compHandler, req, res);
        this.renderConfigurator(instId, compHandler, req, res);
        this.renderConfiguratorSubmission(instId, compHandler, req, res);
    }
    
    private PropertyPublisher getPropertyPublisher(PageStudioRequest request, String instId, ComponentHandler handler) throws AuthorizationException, ResourceException {
        // The publisher is keyed by the original key of the request item, so the same instance id
        // under a different item gets a separate publisher.
        return Session.instance(request.getSession()).getPropertyPublisher(request.getRequestItem().getOriginal().getKey().getKey(), handler, instId);
    }
    
    /**
     * When auto-configure parses as true, returns a JSON object holding every property of the
     * component with its current value; otherwise it includes the configurator JSP instead. Any
     * failure in the JSON path is logged and wrapped in a ServletException.
     */
    private void returnComponentConfigurationJSON(final String instId, final ComponentHandler compHandler, final PageStudioRequest req, final HttpServletResponse res)
            throws ServletException {
        if (Boolean.parseBoolean(compHandler.getAutoConfigure())) {
            
            try {
                // The cast relies on the handler's component being configurable, which
                // handleComponent checks through getComponentType before calling this.
                final IConfigurableComponent component = (IConfigurableComponent) compHandler.getComponent();
                final PropertyPublisher propertyPublisher = getPropertyPublisher(req, instId, compHandler);
                final List<IComponentProperty> properties = component.getProperties();
                final List<String> propertiesJSONEntries = new ArrayList<String>();
                for (final IComponentProperty property : properties) {
                    final String name = property.getName();
                    
                    final IConfigurationEntry entry = propertyPublisher.getConfigurationEntry(name);
                    String value = null;
                    String metadata = null;
                    // When the markup flag is true, a request parameter with the property's name
                    // takes precedence over the stored value; in that case the stored entry is
                    // skipped and the metadata stays {}.
                    if (Boolean.parseBoolean(compHandler.getMarkup())) {
                        value = req.getParameter(name);
                    }
                    if (value == null && entry != null) {
                        value = entry.getStringValue();
                        metadata = entry.getMetadata(req);
                    }
                    // Empty string and {} replace missing values, so the formatted entry never
                    // contains the text null.
                    if (value == null) {
                        value = "";
                    }
                    if (metadata == null) {
                        metadata = "{}";
                    }
                    // A missing default becomes an empty string; the other property attributes are
                    // formatted as returned, so a null one prints as null.
                    final String defaultValue = ((property.getDefaultValue() != null) ? property.getDefaultValue() : "");
                    final String JSONEntry = String.format(COMPONENT_PROPERTY_JSON, name, property.getType(), property.getRange(), property.getScope(), property.getSize(),
                            property.isMandatory(), defaultValue, property.getAccept(), StringUtils.escapeJSON(value), metadata);
                    propertiesJSONEntries.add(JSONEntry);
                }
                
                // Wraps the entries in one object, e.g. properties a and b give {"a" : {...},"b" :
                // {...}}, and no properties give {}.
                final String propertiesJSON = "{" + StringUtils.join(propertiesJSONEntries, ",") + "}";
                res.setContentType("application/json;charset=UTF-8");
                res.getWriter().println(propertiesJSON);
            } catch (final Exception e) {
                this.log("\nCould not retrieve component configuration JSON: " + e);
                throw new ServletException("Could not retrieve component configuration JSON", e);
            }
            
        } else {
            this.renderConfigurator(instId, compHandler, req, res);
        }
    }
    
    private void renderConfiguratorSubmission(final String instId, final ComponentHandler compHandler, final HttpServletRequest req, final HttpServletResponse res) {
        final RequestDispatcher rd = this.getServletContext().getRequestDispatcher(componentsDirName + "/custom-property-capture-footer.jsp");
        try {
            rd.include(req, res);
        } catch (final ServletException e) {
            this.log("The Custom Component Configurator Footer " + componentsDirName + "/custom-property-capture-footer.jsp" + " is not available.\n" + e);
        } catch (final IOException e) {
            this.log("The Custom Component Configurator Footer " + componentsDirName + "/custom-property-capture-footer.jsp" + " is not available.\n" + e);
        }
    }
    
    private void renderConfigurator(final String instId, final ComponentHandler compHandler, final HttpServletRequest req, final HttpServletResponse res) {
        final IConfigurableComponent component = (IConfigurableComponent) compHandler.getComponent();
        String configurator = component.getConfigurator();
        // A relative configurator path is resolved against the component's PSC location, e.g.
        // config.jsp with location /components/x becomes /components/x/config.jsp; a path starting
        // with / is used as it is.
        if (!configurator.startsWith("/")) {
            configurator = component.getPSCLocation() + "/" + configurator;
        }
        final RequestDispatcher rd = this.getServletContext().getRequestDispatcher(configurator);
        
        try {
            rd.include(req, res);
        } catch (final ServletException e) {
            this.log("The requested Component Configurator " + component.getConfigurator() + " is not available.\n" + e);
            // A ServletException also has its details written into the response through
            // outputException, while an IOException only sets status 500.
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            outputException(e, res);
        } catch (final IOException e) {
            this.log("The requested Component Configurator " + component.getConfigurator() + " is not available.\n" + e);
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    private void renderConfiguratorForm(final String instId, final ComponentHandler compHandler, final HttpServletRequest req, final HttpServletResponse res) {
        // Attributes read by the header JSP, which renders the start of the configurator form.
        req.setAttribute("instId", instId);
        req.setAttribute("compHandlerId", compHandler.getId());
        final RequestDispatcher rd = this.getServletContext().getRequestDispatcher(componentsDirName + "/custom-property-capture-header.jsp");
        try {
            rd.include(req, res);
        } catch (final ServletException e) {
            this.log("The Custom Component Configurator Header " + componentsDirName + "/custom-property-capture-header.jsp" + " is not available.\n" + e);
        } catch (final IOException e) {
            this.log("The Custom Component Configurator Header " + componentsDirName + "/custom-property-capture-header.jsp" + " is not available.\n" + e);
        }
    }
    
    /**
     * Lists the request item's inline children whose media type starts with image/, as a JSON
     * object keyed by each child's original key. An exception during the scan is logged and stops
     * it, but the images gathered so far are still returned inside the braces, so the response is
     * always an object.
     */
    private void returnImagesJSON(PageStudioRequest req, HttpServletResponse res) throws IOException, ServletException {
        PrintWriter out = res.getWriter();
        
        List<String> images = new ArrayList<String>();
        
        StringBuilder imageJSON = new StringBuilder();
        imageJSON.append("{");
        
        try {
            
            // find image items
            ILink[] inlines = req.getRequestItem().getInlines();
            
            for (int i = 0; i < inlines.length; i++) {
                
                IItem inline = inlines[i].getChildItem();
                
                String mediaType = inline.getType().getMediaType();
                
                if (mediaType.startsWith("image/")) {
                    
                    // find alt field
                    String altText = null;
                    
                    // The first field whose name starts with alt supplies the alt text, in the
                    // order getFieldNames returns the names; if there is none the alt text is
                    // empty.
                    for (String name : inline.getFieldNames()) {
                        if (name.startsWith("alt")) {
                            altText = inline.getFieldValue(name);
                            break;
                        }
                    }
                    
                    if (altText == null) {
                        altText = "";
                    }
                    
                    // Only the name is URI-encoded and the alt text JSON-escaped; the key, URL and
                    // media type are inserted as they are.
                    String JSONEntry = String.format(
                            "\"%1$s\" : { \"id\": \"%1$s\", \"name\": \"%2$s\", \"src\": \"%3$s\", \"type\": \"Image\", \"mediatype\": \"%4$s\", \"alt\": \"%5$s\" }", inline.getOriginal().getKey(),
                            StringUtils.encodeURIComponent(inline.getFullName()), inline.getUrl(), mediaType, StringUtils.escapeJSON(altText));
                    
                    images.add(JSONEntry);
                }
            }
            
        } catch (Exception e) {
            log("\nCould not retrieve image JSON: " + e);
        }
        
        imageJSON.append(StringUtils.join(images, ","));
        
        imageJSON.append("}");
        
        if (isLogging()) {
            log("\nImage JSON :\n" + imageJSON.toString() + "\n");
        }
        
        res.setContentType("application/json;charset=UTF-8");
        
        out.print(imageJSON.toString());
    }
    
    /**
     * Maps null to the JSON literal null and any other value to a quoted string, without escaping;
     * used for the icon so a missing icon yields null instead of "null".
     */
    private String getJSONValue(String value) {
        if (value == null) {
            return "null";
        } else {
            return "\"" + value + "\"";
        }
    }
    /**
     * Lists the components returned for the optional type parameter as JSON entries keyed by
     * component id; a ResourceException from the factory is wrapped in a ServletException.
     */
    private void returnComponentsJSON(PageStudioRequest req, HttpServletResponse res) throws IOException, ServletException {
        String type = req.getParameter(TYPE_PARAMETER_NAME);
        
        PrintWriter out = res.getWriter();
        
        Map<String, ComponentHandler> components;
        
        try {
            components = ComponentFactory.getInstance().getComponents(type);
        } catch (ResourceException e) {
            throw new ServletException(e);
        }
        
        List<String> values = new ArrayList<String>();
        
        for (ComponentHandler ch : components.values()) {
            // The icon goes through getJSONValue and the markup flag, argument 10, is inserted
            // unquoted; the other values are quoted without escaping.
            String jsonEntry = String.format(
                    "\"%1$s\" : { \"type\": \"Component\", \"id\": \"%1$s\", \"inclusionType\": \"%2$s\", \"componentType\": \"%3$s\", "
                            + "\"category\": \"%4$s\", \"name\": \"%5$s\", \"description\": \"%6$s\", \"location\": \"%7$s\", \"icon\": %8$s, \"thumbnail\": \"%9$s\", \"markup\": %10$s }",
                    ch.getId(), ch.getInclusionType(), ch.getComponentType(), ch.getCategory(), ch.getComponent().getName(), ch.getComponent().getDescription(),
                    ch.getComponent().getLocation(), getJSONValue(ch.getComponent().getIcon()), ch.getComponent().getThumbnail(), ch.getMarkup());
            
            values.add(jsonEntry);
        }
        
        final String json = StringUtils.joinJSON(values);
        
        if (isLogging()) {
            log("\nComponent JSON :\n" + json + "\n");
        }
        
        res.setContentType("application/json;charset=UTF-8");
        
        out.print(json);
    }
    
    /**
     * Fetches the script at the url parameter and copies it line by line into the response. A
     * missing or malformed URL, a rejected address, a redirect or a read failure all end as a
     * logged ServletException.
     */
    private void getExternalScript(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String url = request.getParameter(URL_PARAM_URL);
        
        HttpURLConnection con = null;
        BufferedReader br = null;
        
        // The output stream is taken before the fetch, so no writer can be used on this response
        // afterwards.
        ServletOutputStream outStream = response.getOutputStream();
        
        try {
            URL target = new URL(url);
            // The address check runs before any connection is opened, so a rejected host is never
            // contacted.
            if (!isExternalWebAddress(target)) {
                throw new IOException("only http and https URLs of outside hosts are fetched");
            }
            con = (HttpURLConnection) target.openConnection();
            
            if (con != null) {
                // A redirect is not followed, as its target would not be checked.
                con.setInstanceFollowRedirects(false);
                con.connect();
                // Any 3xx response is refused: e.g. 302 / 100 is 3. The redirect target is only
                // reported in the exception.
                if (con.getResponseCode() / 100 == 3) {
                    throw new IOException("redirected to " + con.getHeaderField("Location"));
                }
                
                InputStream in = con.getInputStream();
                
                // Decoded with the platform default charset and written back with println, so the
                // original line endings are replaced.
                br = new BufferedReader(new InputStreamReader(in));
                
                String line = null;
                
                while ((line = br.readLine()) != null) {
                    outStream.println(line);
                }
            }
            
        } catch (IOException e) {
            this.log("Could not retrieve the external script: " + url + " - " + e);
            
            throw new ServletException("Could not retrieve the external script");
            
        } finally {
            // The finally block closes the reader and the connection whether or not the copy
            // succeeded.
            if (br != null) {
                br.close();
            }
            
            if (con != null) {
                con.disconnect();
            }
        }
        
        // Reached only on success; on failure the ServletException leaves the stream open and
        // unflushed.
        outStream.flush();
        outStream.close();
    }
    
    /*
     * True for an http or https URL whose host is outside this machine and its private networks:
     * not loopback, wildcard, link-local, site-local, unique local or multicast.
     */
    private static boolean isExternalWebAddress(URL url) throws UnknownHostException {
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
            return false;
        }
        // Every address the host resolves to must pass, so one private address rejects the URL; an
        // unresolvable host throws UnknownHostException, which the caller turns into a
        // ServletException.
        for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
            byte[] bytes = address.getAddress();
            if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || address.isMulticastAddress() || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc)) {
                return false;
            }
        }
        return true;
    }
    
}
