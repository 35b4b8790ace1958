package com.brimeria.pagestudio;

import com.brimeria.client.IGroup;
import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.IType;
import com.brimeria.client.IUser;
import com.brimeria.client.IView;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.SiteKey;
import com.brimeria.general.AlreadyLockedException;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.SerializableObjectCache;
import com.brimeria.pagestudio.components.ComponentFactory;
import com.brimeria.pagestudio.components.configuration.IConfigurationEntry;
import com.brimeria.pagestudio.layouts.ILayout;
import com.brimeria.pagestudio.layouts.LayoutLibrary;
import com.brimeria.pagestudio.layouts.LayoutLoader;
import com.brimeria.pagestudio.layouts.LayoutTransformer;
import com.brimeria.pagestudio.utils.ConfigurationLoader;
import com.brimeria.pagestudio.utils.ConfigurationMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Page Studio main module class. Handles layout and component lifecycle and
 * management on the server side.
 *
 */
public class PageStudio implements IPageStudio {

	public static final String TEMP_SUFFIX = "_temp";

	public final static Object viewCacheApplicationLock = new Object();
	public final static Object pageStudioApplicationLock = new Object();

	public static final String REQUEST_ITEM_ATTRIBUTE_NAME = "requestItem";

	////////////////////////////// Component styling

	public static final String STYLE_PAGEAREA = "padding: 0; width: 100%; position: relative; z-index: 1;";
	public static final String STYLE_CELL =  "float: left; word-wrap: break-word;";
	public static final String STYLE_CELL_ITEM =  "";
	public static final String STYLE_CELL_IMAGE =  "max-width: 100%;";
	public static final String STYLE_FIELD = "background: none; float: left; width: 100%;";

	public static final String LAYOUTS_PATH = "/pageStudio/layouts";
	
	////////////////////////////// LOGGING

	private final static Log log = LogFactory.getLog(PageStudio.class);

	////////////////////////////// TYPES (Default)

	private static final String TYPE_LAYOUT = "ps-layout-by-type-key-";
	private static final String ITEM_LAYOUT = "ps-layout-by-item-key-";
	private static final String VIEW_LAYOUT = "ps-layout-by-view-key-";
	private static final String CONTAINED_LAYOUT_NAME = "page-studio-layout";

	////////////////////////////// MEMBERS

	private Mediasurface ms;

	private Map<String, SerializableObjectCache> allViewNameCaches;
	private final Map<SiteKey, LayoutLibrary> layoutLibraries = Collections.synchronizedMap(new HashMap<SiteKey, LayoutLibrary>());

	private String groupName, layoutsFolder, layoutFilesFolder;

	////////////////////////////// LIFECYCLE

	/**
	 * Constructor
	 *
	 * Instantiates the Page Studio object, using ms client the connection to
	 * the server.
	 *
	 * NB: This class should be only be instantiated once per application using
	 * the server, as it maintains the layouts and its configuration data.
	 *
	 * @param ms Client Connection to the server
	 */
	public PageStudio(Mediasurface ms, ServletContext servletContext, String contextPath) {

		// The component factory is set up before any other part of the constructor runs.
		ComponentFactory.createInstance(servletContext, contextPath);

		groupName = getInitParameter(servletContext, USER_GROUP_PARAM, null);
		layoutsFolder = getLayoutsFolder(servletContext);
		layoutFilesFolder = getLayoutFilesFolder(servletContext);
		
		this.ms = ms;
		allViewNameCaches = getViewNameCache(servletContext);
		
		// Registering under PAGE_STUDIO_SESSION_OBJ_NAME is what makes getInstance find this object.
		servletContext.setAttribute(PAGE_STUDIO_SESSION_OBJ_NAME, this); 

		log.info("PageStudio object created");
	}

	public static PageStudio getInstance(ServletContext context) {
		Object psObj = context.getAttribute(PAGE_STUDIO_SESSION_OBJ_NAME);
		if (psObj instanceof PageStudio) {
			return (PageStudio) psObj;
		}
		
		// Null when no instance has been registered yet or the attribute holds some other object.
		return null;
	}
	
	private String getLayoutFilesFolder(ServletContext servletContext) {
		return servletContext.getRealPath(LAYOUTS_PATH);
	}

	private String getLayoutsFolder(ServletContext servletContext) {
		String layoutsFolder = getInitParameter(servletContext, LAYOUTS_FOLDER_PARAM, LAYOUTS_FOLDER_DEFAULT_VALUE);

		// A trailing slash is enforced because layout names are appended directly.
		// "page-studio-layouts" becomes "page-studio-layouts/", so layout "x" resolves to
		// "page-studio-layouts/x".
		if (layoutsFolder.endsWith("/")) return layoutsFolder;
		
		return layoutsFolder + "/";
	}

	public String getLayoutsFolderName() {
		return layoutsFolder;
	}

	private String getInitParameter(ServletContext context, String parameter, String defaultValue) {
		String value = context.getInitParameter(parameter);
		if (value == null) {
			return defaultValue;
		}
		else {
			return value;
		}
	}

	////////////////////////////// CONTEXT

	private SecurityContextHandle getSecurityContext(PageContext pageContext) {
		// The handle comes from the "ctx" session attribute and is null when the session has none.
		return (SecurityContextHandle)pageContext.getSession().getAttribute("ctx");
	}
	
	public boolean hasToolAccess(PageContext pageContext) {
		
		String insitu = pageContext.getRequest().getParameter("ms-in-situ-editing");
		
		// Tool access requires the request parameter to be exactly "true". A missing or different
		// value always denies access.
		if (insitu != null && insitu.equals("true")) {
			// With no group configured, every in-situ request is granted. With a group, the user
			// must belong to a group whose name matches exactly, including case.
			if (groupName != null) {
				try {
					IUser user = ms.getUser(getSecurityContext(pageContext));
					IGroup[] groups = user.getGroups();
					for (int i = 0; i < groups.length; i++) {
						if (groups[i].getName().equals(groupName)) {
							return true;
						}
					}
					return false;
				} catch (ResourceException e) {
					//unable to get the current user
					if (log.isDebugEnabled()) log.debug("Resource Exception while checking group permissions: " + e.getMessage());
					return false;
				} catch (AuthorizationException e) {
					//unable to get the current user
					if (log.isDebugEnabled()) log.debug("Auth Exception while checking group permissions: " + e.getMessage());
					return false;
				}
			} else {
				return true;
			}
		}
		
		return false;
		
	}

	////////////////////////////// CACHING


	@SuppressWarnings("unchecked")
	private Map<String, SerializableObjectCache> getViewNameCache(ServletContext servletContext) {

		// The map is shared through the servlet context, so it outlives this object and is reused
		// by later instances. It is synchronized because requests read and write it concurrently.
		Object cacheObj = servletContext.getAttribute(VIEW_NAME_TO_ID_CACHE_NAME);

		if (cacheObj instanceof Map) {
			return (Map<String, SerializableObjectCache>)cacheObj;
		} else {
			//first time requesting the cache, and there is no ViewNameToIdCache
			//create the cache instance
			Map<String, SerializableObjectCache> cache = Collections.synchronizedMap(new HashMap<String, SerializableObjectCache>());
			servletContext.setAttribute(VIEW_NAME_TO_ID_CACHE_NAME, cache);
			return cache;
		}
	}

	/**
	 * Refreshes the view name cache. In particular, it will
	 * repopulate the cache (likely as the cache expired).
	 *
	 * @param currCache SerializableObjectCache for a particular site
	 * @param view View name that has been requested
	 * @param site site to get views from
	 *
	 * @throws AuthorizationException
	 * @throws ResourceException
	 */
	private synchronized void refreshViewNameCache(
			SerializableObjectCache currCache, String view, ISite site)
	throws AuthorizationException, ResourceException  {

		String viewID = (String)currCache.get(view);
		if (viewID == null) {
			//view not in the cache, probably because the cache
			//has expired (or view name was misspelled)
			//refresh the cache
			IView[] allViews = site.getAllViews();
			for (int i = 0; i < allViews.length; ) {
				if (log.isDebugEnabled()) {
					log.debug("populating view name to id cache, with view (" +
							allViews[i].getName() + ") and its id, "  +
							Integer.toString(allViews[i].getKey().getIntKey()));
				}
				// The index advances only inside this put call, so the debug message above reads
				// the same view that gets stored. Moving or dropping the increment would either
				// skip entries or loop forever.
				currCache.put(allViews[i].getName(), Integer.toString(allViews[i++].getKey().getIntKey()));
			}
		}

	}


	/**
	 * Looks up the view id from the site-related cache
	 *
	 * returns viewID if found. if not found, then null
	 * is returned
	 *
	 * @param view View name to lookup
	 * @param site ISite to retrieve cache for
	 */
	public String lookupViewID(String view, ISite site) {

		String siteName = null;
		SerializableObjectCache currCache;
		String viewID = null;

		try {
			siteName = site.getName();
			currCache = allViewNameCaches.get(siteName);
			// Each site gets its own cache, keyed by site name. Two sites with the same name would
			// share one.
			if (currCache == null) {

				//current site not known by Page Studio, create a 
				//new cache for the site
				allViewNameCaches.put(siteName, new SerializableObjectCache(20));
				currCache = allViewNameCaches.get(siteName);

				if (log.isDebugEnabled()) {
					log.debug("New site " + siteName + ", setup the viewNameCache");
				}
			}

			//cache exists for the site, so
			//do lookup in the cache
			viewID = (String)currCache.get(view);

			if (viewID == null) {
				//view not in the cache, probably because the cache has expired (or is a new view)
				//so, repopulate the cache, and attempt tolookup ViewID again

				refreshViewNameCache(currCache, view, site);

				//second attempt to lookup the viewID
				viewID = (String)currCache.get(view);

				// Still missing after a full reload means the site has no view with this name.
				if (viewID == null) {
					log.debug("ERROR: The ms.getItem(ctx, url, true) has indicated that the view (" + view +
							") exists, but it has not been returned from the refeshViewNameCache() method.");
					return null;
				}
			}

		} //end try

		catch (AuthorizationException ae){
			log.debug("AuthorizationException: during lookup of view " + view + " from the site (" + siteName + ") : " + ae);
		}
		catch (ResourceException re)
		{
			log.debug("ResourceException: during lookup of view " + view + " from the site (" + siteName + ") : " + re);
		}

		if (log.isDebugEnabled()) {
			log.debug("Found " + view + " in the viewNameCache with id " + viewID);
		}

		return viewID;

	}


	/**
	 * Check to see whether the 'Page Studio' module access has
	 * been licensed for this Mediasurface installation.
	 *
	 * If this method returns false, then the Page Studio functionality
	 * will not be available either to the end user, nor to any client
	 * application.
	 */
	public boolean isLicenced() {

		try{
			// A null connection or any exception from the check counts as unlicensed.
			if ((ms != null)  && ms.hasModuleAccess(22)) {
				return true;
			}
		}catch (Exception e){
			// Do Nothing
		}

		if (log.isDebugEnabled()) {
			log.debug("The PageStudio functionality is not Licensed for use.");
		}

		return false;

	}

	////////////////////////////// CONFIGURATION

	private Map<String, IConfigurationEntry> mergeComponentConfigurations(Map<String, IConfigurationEntry> values, Map<String, IConfigurationEntry> pageValues) {

		if (values == null) {
			values = new HashMap<>();
		}

		if (pageValues != null) {
			values.putAll(pageValues);
		}

		return values;
	}

	private void setComponentConfigurations(IItem layoutItem, ConfigurationMap values, String xml)
	throws AuthorizationException, ResourceException, IOException {
		String layoutItemName = "";
		try {
			layoutItemName = layoutItem.getFullName();
			String[] fieldNames = layoutItem.getFieldNames();
			boolean fieldPresent = false;
			for (int i = 0; fieldNames != null && i < fieldNames.length; i++) {
				// The configuration is written only when the item's type has a
				// "componentConfigurations" field. Otherwise the call silently does nothing.
				if (fieldNames[i].equals(COMPONENT_CONFIGURATION_FIELD_NAME)) {
					fieldPresent = true;
					break;
				}
			}
			if (fieldPresent) {

				String configurationField = createConfigurationField(values, xml);

				if (log.isDebugEnabled()) {
					log.debug("Setting component properties: \n" + configurationField);
				}

				layoutItem.setFieldValue(COMPONENT_CONFIGURATION_FIELD_NAME, configurationField);
			}
		} catch (AuthorizationException e) {
			log.error("Could not save component configurations for item " +
					layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
			throw new AuthorizationException("Could not save component configurations for item " +
					layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
		} catch (ResourceException e) {
			log.error("Could not save component configurations for item " +
					layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
			throw new ResourceException("Could not save component configurations for item " +
					layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
		} catch (LockException e) {
			log.error("Could not save component configurations for item " +
					layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
			// A lock failure is reported to callers as an AuthorizationException, since this
			// method does not declare LockException.
			throw new AuthorizationException("Could not save component configurations for item " +
					layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
		}
	}

	/**
	 * Generates the xml to be stored in the item custom field from the
	 * component properties map.
	 *
	 * @param propertyValues a map with the component properties
	 * @return the xml to be stored in the item custom field
	 */
	private String createConfigurationField(ConfigurationMap propertyValues, String xml) {
		StringBuilder sb = new StringBuilder();
		sb.append("<component-configurations>\n");

		Iterator<Map.Entry<String, Map<String, IConfigurationEntry>>> compIt = propertyValues.entrySet().iterator();

		while (compIt.hasNext()) {
			Map.Entry<String, Map<String, IConfigurationEntry>> component = compIt.next();

			String instId = component.getKey();

			// This is a plain substring test on the whole layout xml, so only components whose
			// instance id appears somewhere in it are written. An id "c1" is also kept when the
			// xml contains only "c12".
			if (xml.indexOf(instId) > -1) {
				Iterator<IConfigurationEntry> propIt = component.getValue().values().iterator();
				while (propIt.hasNext()) {
					IConfigurationEntry entry = propIt.next();
					sb.append(entry.getXMLEntry());
				}
			}
		}
		sb.append("</component-configurations>");

		return sb.toString();
	}

	////////////////////////////// LAYOUT

	private String getXMLName(IItem requestItem, SAVE_METHOD method, String viewKey)
		throws AuthorizationException, ResourceException {

		String xmlName = null;

		switch(method){
		case VIEW:
			// If the original's key renders as 101, view key "5" and version 3 give
			// "ps-layout-by-view-key-101-5-3". Any method other than VIEW or TYPE leaves the name
			// null.
			xmlName = VIEW_LAYOUT + requestItem.getOriginal().getKey().toString() + "-" + viewKey + "-" + requestItem.getVersion();
			break;

		case TYPE:
			// This name matches what getTypeViewLayout looks up, so a TYPE save is found again for
			// the same type and view.
			xmlName = TYPE_LAYOUT + requestItem.getType().getKey().toString() + "-" + viewKey;
			break;

		default:
			break;
		}

		return xmlName;

	}

	private IItem getContainedItem(IItem requestItem, String linkName) {
		try {
    	return requestItem.getContainedItem(linkName);
    }
    catch (ResourceException e) {}
    catch (Exception e) {
	    log.debug("Exception while retreiving contained layout item: " + e.getMessage());
    }
    return null;
	}

	/**
	 * Attempts to get an existing PSLayout item from Page Studio
	 * layout storage folder. If it doesn't exist, null is returned.
	 *
	 * @param requestItem IItem the requested item/page that this call is for
	 * @param xmlName String the name (filename) of the XML layout xml item to retrieve
	 * @return an existing PSLayout item, or null
	 */
	private IItem getLayoutItem(IItem requestItem, String xmlName) {
		IItem item = null;
		try {
    	// Any failure, including a missing item, is treated as "no layout" and returns null.
    	item = requestItem.getHost().getItem(layoutsFolder + xmlName);
    } catch (Exception e) {
    	// a missing layout item yields null
    }
		return item;
	}

	public void saveLayoutDetails(SecurityContextHandle ctx, SAVE_METHOD method, String viewKey, IItem requestItem, String xml, ConfigurationMap values)
	throws AuthorizationException, ResourceException, IllegalArgumentException, UnsupportedEncodingException, LockException {

		//Nothing to save if the request item is not found
		if ( requestItem == null )
			return;

		String xmlName = getXMLName(requestItem, method, viewKey);

		if (log.isDebugEnabled()) {
			log.debug("Saving the overlay xml under the name: " + xmlName);
		}

		IItem xmlItem = getLayoutItem(requestItem, xmlName);

		// An existing layout item with this name is overwritten in place. Otherwise a new
		// PageStudioLayout item is created in the layouts folder.
		if (xmlItem != null) {
			updateLayoutDetails(xmlItem, xml, values);
		} else {
			createNewLayoutDetails(requestItem, ctx, xml, xmlName, values);
		}
	}

	private IItem createNewXMLItem(SecurityContextHandle ctx, IType xmlType, String xmlName, IHost host, ISite site)
	throws AuthorizationException, IllegalArgumentException, ResourceException, LockException {
		IItem newXML = ms.createItem(ctx, xmlType.getKey(), xmlName, host.getKey(), site.getKey());
		IItem xmlStore = host.getItem(layoutsFolder);
		newXML.setSimpleName(xmlName);
		
		// The new item is bound under the layouts folder, where getLayoutItem looks for it by
		// name.
		newXML.bindToItem(xmlStore.getKey(), true, null);
		newXML.saveChanges();

		return newXML;
	}

	private boolean setXMLItemContent(IItem xmlItem, String xml, ConfigurationMap values) throws AlreadyLockedException {
		
		boolean success = false;
		
		try {
			xmlItem.edit();
		
			byte[] xmlBytes = xml.getBytes("UTF-8");
			InputStream in = new ByteArrayInputStream(xmlBytes);
			// The length passed is the UTF-8 byte count, not the character count; "é" is one
			// character but two bytes.
			xmlItem.setBinaryContent(in, xmlBytes.length);
			setComponentConfigurations(xmlItem, values, xml);
			xmlItem.saveChanges();

			if (log.isDebugEnabled()) {
				log.debug("Overlay details:" + xml);
			}
			
			success = true;
		} catch (AlreadyLockedException ale) {
			throw ale;
		} catch (Exception e) {
			try {
				xmlItem.abandonChanges();
			} catch (Exception e2) {
				if (log.isDebugEnabled()) {
					log.debug("Could not roll back layout changes on error :" + e);
				}
			}
			log.error("Could not save layout changes :" + e);
		}
		
		return success;
	}

	private IItem createNewLayoutDetails(IItem requestItem, SecurityContextHandle ctx, String xml, String xmlName, ConfigurationMap values)
		throws AuthorizationException, LockException, ResourceException{
		IHost host = requestItem.getHost();
		ISite site = requestItem.getSite();
		IType xmlType = ms.getType(ctx, PAGE_STUDIO_LAYOUT_TYPE, site.getKey());
		IItem xmlItem = createNewXMLItem(ctx, xmlType, xmlName, host, site);
		updateLayoutDetails(xmlItem, xml, values);

		log.debug("The first layout for this item has been saved.");

		return xmlItem;
	}

	private void updateLayoutDetails(IItem xmlItem, String xml, ConfigurationMap values) throws LockException, ResourceException {
		try {
	    if (!setXMLItemContent(xmlItem, xml, values)) {
	    	throw new ResourceException("The Page Studio layout item " + xmlItem.getKey().getKey() + " could not be saved.");
	    }
    } catch (AlreadyLockedException ale) {
			if (log.isDebugEnabled()) {
				log.debug("Could not save layout changes (locked by another user) :" + ale);
			}
			// Converts the lock conflict into the LockException declared by the public save path.
			throw new LockException("The Page Studio layout item has been locked by another user.");
    }
	}

	private IItem getViewLayout(IItem requestItem, String viewKey) {
		// The contained link name carries the view key, for example "page-studio-layout-5" for
		// view "5".
		return getContainedItem(requestItem, CONTAINED_LAYOUT_NAME + "-" + viewKey);
	}

	private IItem getItemLayout(IItem requestItem, String itemName)
		throws AuthorizationException, ResourceException {
		IItem layout = null;
		int version = requestItem.getVersion();

		// Walks the versions downward until a layout is found. For version 3 it tries names ending
		// "-3", then "-2", then "-1". A version of 0 or less never enters the loop and yields
		// null.
		while(layout == null && version > 0){
			layout = getLayoutItem(requestItem, itemName + "-" + version);
			version--;
		}

		return layout;
	}

	private IItem getTypeViewLayout(IItem requestItem, String viewKey)
	throws AuthorizationException, ResourceException {

		String typeXMLName = TYPE_LAYOUT +
			requestItem.getType().getKey().toString() + "-" +	viewKey;

		return getLayoutItem(requestItem, typeXMLName);
	}

	private IItem getTypeLayout(IItem requestItem) throws AuthorizationException, ResourceException {
		//Type Specific Layout
		String typeXMLName = TYPE_LAYOUT + requestItem.getType().getKey().toString();
		return getLayoutItem(requestItem, typeXMLName);
	}

	private void setPage(IItem requestItem, HttpSession session, LayoutInfo layoutInfo)
	throws AuthorizationException, ResourceException {
		Map<String, IConfigurationEntry> typeConfiguration = ConfigurationLoader.load(layoutInfo.getTypeLayout());
		Map<String, IConfigurationEntry> viewConfiguration = ConfigurationLoader.load(layoutInfo.getViewLayout());
		// The returned map may be the type map itself, changed in place. Any view entry with the
		// same key replaces the type entry, so view settings override type settings.
		Map<String, IConfigurationEntry> configuration = mergeComponentConfigurations(typeConfiguration, viewConfiguration);
		Session.instance(session).setPage(requestItem, new Page(configuration));
	}
	
	public String addSiteLayout(IItem requestItem, SecurityContextHandle sch, String layoutName, String layoutXML) throws AuthorizationException, ResourceException, LockException, UnsupportedEncodingException, ServletException {
		
		// Makes the site-layouts folder and the site's library that the add needs, before any item is created.
		if (getLayoutLibrary(requestItem, sch) == null) {
			throw new ServletException("Page Studio could not retrieve the layout library.");
		}
		ISite site = requestItem.getSite();
		IType type = ms.getType(sch, PAGE_STUDIO_LAYOUT_TYPE, site.getKey());
		IHost host = requestItem.getHost();
		return addSiteLayout(site, type, host, layoutName, layoutXML, sch);
	}
	
	public String addSiteLayout(ISite site, IType type, IHost host, String layoutName, String layoutXML, SecurityContextHandle sch) throws AuthorizationException, ResourceException, LockException, UnsupportedEncodingException, ServletException {
		
		// Create the layout item itself in the host
		IItem newLayout = ms.createItem(sch, type.getKey(), layoutName, host, site);
		
		
		// bind to the site layouts folder
		IItem xmlStore = host.getItem(layoutsFolder + LayoutLoader.SITE_LAYOUTS_FOLDER_NAME + "/");
		newLayout.edit();
		newLayout.bindToItem(xmlStore.getKey(), true, null);
		newLayout.saveChanges();

		// Add the new layout to the layout library
		
		// First create its layout object, then set its xml
		ILayout layout = LayoutLoader.createLayout(newLayout);
		layout.setXML(layoutXML);
		
		// Then add it to the library
		layoutLibraries.get(site.getKey()).add(layout);
		
		// Return the new HTML by directly rendering the xml
		
		return layout.getHTML(new LayoutTransformer());
		
	}
	
	public boolean removeSiteLayout(IItem item, SecurityContextHandle sch, String layoutName) throws AuthorizationException, ResourceException, ServletException {
		LayoutLibrary library = getLayoutLibrary(item, sch);
		// Returns false when the library cannot be obtained; editSiteLayout returns null in the
		// same case.
		if (library != null) return library.remove(layoutName);
		return false;
	}
	
	public String editSiteLayout(IItem item, SecurityContextHandle sch, String layoutName, String newLayoutName, String newLayoutXML) throws AuthorizationException, ResourceException, ServletException {
		
		LayoutLibrary library = getLayoutLibrary(item, sch);
		if (library != null) return library.update(layoutName, newLayoutName, newLayoutXML);
		return null;
		
	}
	
	public String getLayoutsJSON(IItem requestItem, SecurityContextHandle sch) throws ServletException {
		LayoutLibrary library = getLayoutLibrary(requestItem, sch);
		if (library == null) {
			throw new ServletException("Page Studio could not retrieve the layout library.");
		}
		return library.getLayoutJSON();
	}

	/**
	 * Gathers all relevant page studio configuration information for the specified
	 * item and view. If fallback is false then the type and item fallback layouts
	 * are not used.
	 *
	 * @param requestItem the current item
	 * @param viewKey the current view
	 * @param fallback indicates if the fallback layout should be used if other layouts are not available
	 * @return the page studio layout information for the given item and view
	 * @throws AuthorizationException
	 * @throws ResourceException
	 */
	public LayoutInfo getLayoutInfo(IItem requestItem, String viewKey, boolean fallback)
	throws AuthorizationException, ResourceException {
		IItem typeLayout = getTypeViewLayout(requestItem, viewKey);
		IItem viewLayout = getViewLayout(requestItem, viewKey);

		if (fallback) {
			// Fallbacks apply only when the more specific layout is missing. The type-wide layout
			// without a view suffix replaces a missing type-and-view layout. A versioned layout
			// saved for this view, then a versioned item layout, replace a missing contained view
			// layout.
			if (typeLayout == null)	{
				typeLayout = getTypeLayout(requestItem);
			}

			String original = requestItem.getOriginal().getKey().toString();
			if (viewLayout == null)	{
				viewLayout = getItemLayout(requestItem, VIEW_LAYOUT + original + "-" + viewKey);
			}

			if (viewLayout == null)	{
				viewLayout = getItemLayout(requestItem, ITEM_LAYOUT + original);
			}
		}

		return new LayoutInfo(typeLayout, viewLayout);
	}

	/**
	 * Returns the layout xml for the requested item/page and
	 * configures all components on the page.
	 *
	 * @param pageContext PageContext holding the requested item/page that this call is for
	 * @param viewKey String the key of the view in which layout is being loaded.
	 * @return String the layout xml
	 */
	public String loadLayout(PageContext pageContext, String viewKey)
	throws AuthorizationException, ResourceException, IOException {

		String layout = "";
		IItem requestItem = (IItem)pageContext.getAttribute(REQUEST_ITEM_ATTRIBUTE_NAME);

		if (requestItem != null) {
			//check layouts in order of overridden to overriding
			LayoutInfo layoutInfo = getLayoutInfo(requestItem, viewKey, true);
			IItem layoutItem = layoutInfo.getLayout();
			// The session page is set even when no layout item exists. Its configuration is then
			// built from whatever type and view layouts were found, possibly none.
			setPage(requestItem, pageContext.getSession(), layoutInfo);
			if (layoutItem != null) {
				String layoutItemName = "[Could not retrieve full name]";
				try {
					layoutItemName = layoutItem.getFullName();
					// The content is read to its end as UTF-8, the encoding it is saved in, and closed.
					InputStream iS = layoutItem.getBinaryContent().getContentStream();
					StringBuilder xmlChars = new StringBuilder();
					char[] buffer = new char[4096];
					try (InputStreamReader iSR = new InputStreamReader(iS, "UTF-8")) {
						for (int read; (read = iSR.read(buffer)) != -1; ) {
							xmlChars.append(buffer, 0, read);
						}
					}
					String xml = xmlChars.toString();
					if (log.isDebugEnabled()) {
						log.debug("Using the overlay : " + xml);
					}

					pageContext.getRequest().setAttribute(LAYOUT_REQUEST_PARAM, xml);
					// The marker comment is prepended only when a layout was read. Otherwise the
					// method returns the empty string.
					layout = "<!-- Page Studio Layout -->\n" + xml;

				} catch (AuthorizationException e) {
					log.error("Could not read layout xml content for item " +
							layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
					throw new AuthorizationException("Could not read layout xml content for item " +
							layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
				} catch (ResourceException e) {
					log.error("Could not read layout xml content for item " +
							layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
					throw new ResourceException("Could not read layout xml content for item " +
							layoutItemName + " id:[" + layoutItem.getKey().toString() + "].\n" + e.getMessage());
				}

			} else {
				//No "Page Studio" overlay xml item found,  no PageStudioLayout found
				log.debug("No \"Page Studio\" no PageStudioLayout item was found matching the item or items type.");
			}
		}

		return layout;
	}

	////////////////////////////// USER/LICENCE MANAGEMENT

	/**
	 * Checks whether Page Studio should display in-situ component rendering.
	 * Always returns true.
	 *
	 * @param sch		The current SecurityContextHandle.
	 *
	 * @return boolean indicating whether Page Studio should display in-situ component reprentation
	 * for editing.
	 */
	public boolean isEnabled(SecurityContextHandle sch) {
		
		return true;

	}

	/**
	 *
	 * Returns true if and only if the PageStudio is currently connected to the server
	 *
	 * @return true if and only if the PageStudio is currently connected to the server
	 *
	 */
	public boolean isConnected() {
		return ms.isConnected();
	}

	////////////////////////////// HELPER CLASSES

	private LayoutLibrary createLayoutLibrary(IItem requestItem, SecurityContextHandle sch) throws AuthorizationException, ResourceException, IllegalArgumentException, LockException, UnsupportedEncodingException {
		IHost host = requestItem.getHost();
		ISite site = requestItem.getSite();
		
		LayoutLoader layoutLoader = new LayoutLoader(ms, host, site, sch, layoutsFolder, layoutFilesFolder);
		return new LayoutLibrary(layoutLoader.getLayouts());
		
	}
	
	public synchronized LayoutLibrary getLayoutLibrary(IItem requestItem, SecurityContextHandle sch) {
		try {
			SiteKey key = requestItem.getSite().getKey();
			LayoutLibrary library = layoutLibraries.get(key);
			// Libraries are built lazily, one per site key, and kept for the life of this object.
			if (library == null) {
				library = createLayoutLibrary(requestItem, sch);
				layoutLibraries.put(key, library);
			}
			return library;
		} catch (Exception e) {
			log.error("Page Studio could not retrieve the layout library for item " + requestItem.getKey().getKey() + "due to error: " + e.getMessage());
		}
		return null;
	}
	
	private class LayoutInfo {

		final IItem typeLayout, viewLayout;

		public LayoutInfo(IItem typeLayout, IItem viewLayout) {
			this.typeLayout = typeLayout;
			this.viewLayout = viewLayout;
		}

		public IItem getLayout() {
			// The view layout, whether contained or per item version, always wins over the type
			// layout when both exist.
			return viewLayout != null ? viewLayout : typeLayout;
		}

		public IItem getViewLayout() {
			return viewLayout;
		}

		public IItem getTypeLayout() {
			return typeLayout;
		}

	}
}
