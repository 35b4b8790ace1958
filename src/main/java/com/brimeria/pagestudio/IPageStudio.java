package com.brimeria.pagestudio;

import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.utils.ConfigurationMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.jsp.PageContext;

/**
 * Every field here is implicitly public, static and final, so constants written without modifiers,
 * such as the cache-key prefixes, are as visible to callers as the public ones.
 */
public interface IPageStudio {
   public static final String USER_GROUP_PARAM = "page-studio-user-group";
   public static final String LAYOUTS_FOLDER_PARAM = "page-studio-layouts-folder";
   public static final String LAYOUTS_FOLDER_DEFAULT_VALUE = "page-studio-layouts/";
   public static final String PAGE_STUDIO_LAYOUT_TYPE = "PageStudioLayout";
   public static final String PAGE_STUDIO_FOLDER_TYPE = "PageStudioFolder";
   
   /**
    * Key for looking up the view-name-to-view-ID cache.
    */
   public static final String VIEW_NAME_TO_ID_CACHE_NAME = "ViewNameToIdCache";
   
   /**
    * The view name used as a key for looking up the basic page template.
    */
   public static final String PAGE_STUDIO_VIEW_NAME = "Page Studio";
   
   /**
    * The name of the session object holding the Page Studio instance.
    */
   public static final String PAGE_STUDIO_SESSION_OBJ_NAME = "PageStudioObj";

   /**
    * The name of the field within the layout link containing the property entries/ComponentConfigurations.
    */
   public static final String COMPONENT_CONFIGURATION_FIELD_NAME = "componentConfigurations";

   public final static String PROPERTY_PUBLISHER_VARINFO_NAME = "propertyPublisher";

   public final static String PROPERTIES_VARINFO_NAME = "componentProperties";

   /**
    * The name of the <code>HttpServletRequest</code> parameter that carries the ID of
    * the layout that Page Studio should use to overlay onto the current view.
    */
   public final static String LAYOUT_REQUEST_PARAM = "overlayXML";

   /**
    * For the initialized flag.
    */
   final static String INITIALIZED_PARAM_NAME = "PageStudioInitialized";

   /**
    * Specifies the prefix for the cached attribute name for Page Studio layouts associated with
    * a specific object item
    */
   final static String LAYOUT_ID_BY_ITEM_KEY = "ps-layout-by-item-key-";
   
   /**
    * Specifies the prefix for the cached attribute name for Page Studio layouts associated with
    * a specific object type
    */
   final static String LAYOUT_ID_BY_TYPE_KEY = "ps-layout-by-type-key-";
   
   final static String SAVE_LAYOUT_ID_BY_ITEM_KEY = "save-by-orig";
   final static String SAVE_LAYOUT_ID_BY_TYPE_KEY = "save-by-type";
   
   public boolean isLicenced();
  public boolean isEnabled(SecurityContextHandle securityContext);
	public String addSiteLayout(IItem requestItem, SecurityContextHandle securityContext,
			String layoutName, String layoutXML) throws ResourceException,
			AuthorizationException, LockException, UnsupportedEncodingException, ServletException;
	public boolean removeSiteLayout(IItem requestItem, SecurityContextHandle securityContext, 
			String layoutName) throws ResourceException, 
			AuthorizationException, ServletException;

	public String editSiteLayout(IItem requestItem, SecurityContextHandle securityContext,
			String layoutName, String newLayoutName, String newLayoutXML) throws ResourceException,
			AuthorizationException, ServletException;

	public String lookupViewID(String view, ISite site);
   /**
    * saveMethod selects one of the two SAVE_METHOD values. IllegalArgumentException is unchecked,
    * so listing it here does not force callers to catch it.
    */
   public void saveLayoutDetails(SecurityContextHandle securityContext, SAVE_METHOD saveMethod, String viewKey, IItem requestItem,
      String xml, ConfigurationMap values) throws AuthorizationException,
      ResourceException, IllegalArgumentException, UnsupportedEncodingException, LockException;
   public String getLayoutsJSON(IItem requestItem, SecurityContextHandle securityContext) throws ServletException;
   public String loadLayout(PageContext pageContext, String viewKey) throws ResourceException,
         AuthorizationException, IOException;
   public boolean isConnected();
   public boolean hasToolAccess(PageContext context);
   public String getLayoutsFolderName();
   /**
    * A nested enum in an interface is implicitly public and static, so callers name it
    * IPageStudio.SAVE_METHOD.
    */
   public enum SAVE_METHOD {
      VIEW,
      TYPE
   }
}
