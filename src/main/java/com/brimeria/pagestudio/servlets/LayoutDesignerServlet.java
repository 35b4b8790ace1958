package com.brimeria.pagestudio.servlets;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.utils.BinaryStyleReader;
import com.brimeria.pagestudio.utils.IStylesReader;
import com.brimeria.pagestudio.utils.ItemFieldStyleReader;
import com.brimeria.pagestudio.utils.StringUtils;
import com.brimeria.pagestudio.utils.StyleEntry;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple servlet extension to provide handling for the Pagestudio Layout Designer
 * <p/>
 */
public class LayoutDesignerServlet extends BasePageStudioServlet
{
  private static final long serialVersionUID = 1L;
  // Class attributes

  private static final String CSS_STYLE_READER_TYPE_PARAMETER = "css-style-reader-type";
  /**
   * Used when the css-style-reader-type init parameter is absent. Any value other than
   * ITEM_FIELD_CSS_STYLE_READER also falls back to the binary reader.
   */
  private static final String DEFAULT_CSS_STYLE_READER = "binary";
  private static final String ITEM_FIELD_CSS_STYLE_READER = "itemField";
  private static final String OVERLAY_CSS_SELECTOR_FIELDNAME = "selectors";

  /**
   * The name of the folder item type that contains stylesheets
   */
  private static final String STYLE_SHEET_FOLDER_TYPE_NAME = "StyleSheetFolder";

  /**
   * The name of the item type that represents a stylesheet
   */
  private static final String STYLE_SHEETS_ITEM_TYPE_NAME = "StyleSheet";
  
  // Constants
  private static final String ACTION_ADD_SITE_LAYOUT = "addSiteLayout";
  private static final String ACTION_REMOVE_SITE_LAYOUT = "removeSiteLayout";
  private static final String ACTION_EDIT_SITE_LAYOUT = "editSiteLayout";
  
  /**
   * These action names are public so code outside this servlet can use the same values.
   */
  public static final String ACTION_GET_CSS_CLASS_JSON = "getStyleListJSON";
  public static final String ACTION_GET_LAYOUT_LIST_JSON = "getLayoutsListJSON";

  /**
   * Initialize global resources used by this servlet
   */
  @Override
  void doInit() throws ServletException 
  {
    // Intentionally empty
  }

  /**
   * Handle all requests, dispatching on the "action" parameter
   * 
   */
  @Override
  void doService(PageStudioRequest req, HttpServletResponse res) throws ServletException, IOException, AuthorizationException, ResourceException, LockException
  {
    IItem requestItem = req.getRequestItem();    

    String action = req.getParameter(ACTION_PARAMETER_NAME);
    // This is the default type for all actions. The two JSON handlers replace it before they get
    // the writer.
    res.setContentType("text/plain");

    // A missing action is an error. An unrecognised action is not: it falls through and leaves an
    // empty text/plain response.
    if (action != null) 
    {
      if (action.equals(ACTION_GET_CSS_CLASS_JSON))
      {
        IHost host = getItemHost(requestItem);
        retrieveStyleListJSON(req, res, host);
      }
      else if(action.equals(ACTION_GET_LAYOUT_LIST_JSON))
      {
        String siteKey = requestItem.getSite().getKey().getKey();
        returnLayoutsJSON(req, res, siteKey);
      }
      else if(ACTION_ADD_SITE_LAYOUT.equals(action)) 
      {
        addSiteLayout(req, res);
      }
      else if(ACTION_REMOVE_SITE_LAYOUT.equals(action)) 
      {
        removeSiteLayout(req, res); 
      }
      else if(ACTION_EDIT_SITE_LAYOUT.equals(action))
      {
        editSiteLayout(req, res);
      }
    }
    else
    {
      if (isLogging()) log("\nLayoutDesigner called with no action parameter !!");
      throw new ServletException("\nLayoutDesigner called with no action parameter !!");
    }
  }
  
  /**
   * Retrieve the host of the given item
   */
  private IHost getItemHost(IItem item) throws ServletException
  {
    // Both checked failures become a ServletException, so callers handle one failure type. The
    // original exception text only reaches the log when logging is on.
    try
    {
      return item.getHost();
    }
    catch (AuthorizationException e)
    {
      if (isLogging()) log("\nLayoutDesigner could not find requestItem host!!\n" + e.toString());
      throw new ServletException("\nLayoutDesigner could not find requestItem host!!");
    }
    catch (ResourceException e)
    {
      if (isLogging()) log("\nLayoutDesigner could not find requestItem host!!\n" + e.toString());
      throw new ServletException("\nLayoutDesigner could not find requestItem host!!");
    }
  }
  
  /**
   * Create a single style entry for a json array of styles.
   * @param style

   * @throws ServletException
   */
  private String buildStyleJSON(StyleEntry style) throws ServletException
  {
    // Returns one "key : {...}" member, not a complete object. The selector is both the key and
    // the "selector" value, so two entries with the same selector repeat a key.
    // Selector and style are URI-component encoded
    return String.format("\"%1$s\" : { \"selector\": \"%1$s\", \"style\": \"%2$s\" }",
      StringUtils.encodeURIComponent(style.getSelector()),
      StringUtils.encodeURIComponent(style.getStyle()));
  }
  
  /**
   * Write a JSON string with all CSS classes available for this site to the response.
   * 
   * @param req
   * @param res
   * @param host
   * @throws ServletException 
   * @throws IOException 
   * @throws ResourceException 
   * @throws AuthorizationException 
   * @throws IllegalArgumentException 
   */
  private void retrieveStyleListJSON(PageStudioRequest req,  HttpServletResponse res, IHost host) throws ServletException, IOException, AuthorizationException, ResourceException, IllegalArgumentException
  {
    // Must come before getWriter, or the UTF-8 charset would not apply to the writer.
    res.setContentType("application/json;charset=UTF-8");
    PrintWriter out = res.getWriter();
    
    List<String> styles = new ArrayList<String>();

    // Get the folder item!
    ItemFilter itemFilter = new ItemFilter(STYLE_SHEET_FOLDER_TYPE_NAME, null, null);
    IItem[] styleSheetFolders = host.getUnBoundItems("name", false, itemFilter, null);

    // Determine the style reader we're going to use
    String styleReaderType = getInitParameter(CSS_STYLE_READER_TYPE_PARAMETER, DEFAULT_CSS_STYLE_READER);
    
    // With no folders the response is still written, holding whatever joinJSON makes of an empty
    // list.
    if (styleSheetFolders.length != 0) 
    {
      // Access all stylesheet items under each stylesheet folder
      itemFilter = new ItemFilter(STYLE_SHEETS_ITEM_TYPE_NAME, null, null);
      for (int j = 0; j < styleSheetFolders.length; j++)
      {
        ILink[] childLinks = styleSheetFolders[j].getBoundItems(null, false, null, itemFilter, null);
        // Folders and their children are handled in the returned order, which sets the order of
        // entries in the output.
        for (int i = 0; i < childLinks.length; i++) 
        {
          String overlayCssItemPath = childLinks[i].getPath();

          // A new reader for each stylesheet, because each reader is built for one item path.
          IStylesReader stylesReader;
          if (styleReaderType.equals(ITEM_FIELD_CSS_STYLE_READER))
          {
            stylesReader = new ItemFieldStyleReader(overlayCssItemPath, OVERLAY_CSS_SELECTOR_FIELDNAME);
          }
          else  // default behaviour - assume it's a downloadable resource
          {
            stylesReader = new BinaryStyleReader(overlayCssItemPath);
          }
          
          List<StyleEntry> styleEntries = null;
          
          // Only ResourceException is caught. An unreadable stylesheet is skipped and the others
          // are still returned; other failures end the request.
          try
          {
            styleEntries = stylesReader.getSiteOverlayStyles(
                req.getMediasurface(), req.getSecurityContextHandle(), host);            
          }
          catch (ResourceException e) 
          {
            if (isLogging()) log("Error reading stylesheet: " + overlayCssItemPath);
          }            
          
          // Lines below add the styles to our "styles" list
          if (styleEntries != null) 
          {
            for (StyleEntry style : styleEntries) 
            {
              styles.add(buildStyleJSON(style));
              if (isLogging()) log("Selector : " + style.getSelector() + " Style : " + style.getStyle());
            }
          }
        }

      }
    }
    else
    {
      // Unlike the other messages, this one is logged even when isLogging() is false.
      log("\nNo default css rules exist for this site.");
    }

    // Output is written once, at the end. A failure part-way through therefore leaves nothing from
    // this method in the response.
    String json = StringUtils.joinJSON(styles);
    out.print(json);  
  }

  /**
   * Return a JSON array with stringified layouts for this site
   * 
   * @param req
   * @param res
   * @param siteKey
   * 
   * @throws ServletException
   * @throws IOException 
   */
  private void returnLayoutsJSON(PageStudioRequest req, HttpServletResponse res, String siteKey) throws ServletException, IOException
  { 
    res.setContentType("application/json;charset=UTF-8");
    
    // The JSON is built from the request item. The content type is set before getWriter so UTF-8
    // applies.
    res.getWriter().print(req.getPageStudio().getLayoutsJSON(req.getRequestItem(), req.getSecurityContextHandle()));
  }

  /**
   * Add layout to the site and write the resulting HTML to the response
   * @param req
   * @param res
   */
  private void addSiteLayout(PageStudioRequest req, HttpServletResponse res) throws AuthorizationException, ResourceException, IOException, LockException, ServletException
  {
    // Parameters are passed on as read, including null when they are absent.
    String name = req.getParameter("layoutName");
    String xml = req.getParameter("layoutXML");  
    String html = req.getPageStudio().addSiteLayout(req.getRequestItem(), req.getSecurityContextHandle(), name, xml);

    // The returned HTML becomes the whole body, under the text/plain type set in doService.
    res.getWriter().write(html);
  }
 
  /**
   * Remove layout from the site 
   * @param req
   * @param res
   */ 
  private void removeSiteLayout(PageStudioRequest req, HttpServletResponse res) throws AuthorizationException, ResourceException, ServletException
  {
    String layoutName = req.getParameter("layoutName");
    // Nothing is written to the response when this succeeds.
    req.getPageStudio().removeSiteLayout(req.getRequestItem(), req.getSecurityContextHandle(), layoutName);
  }
  
  /**
   * Rename layout and update layout XML
   * @param req
   * @param res
   */
  private void editSiteLayout(PageStudioRequest req, HttpServletResponse res) throws AuthorizationException, ResourceException, ServletException, IOException
  {
    String layoutName = req.getParameter("layoutName");
    String newLayoutName = req.getParameter("newLayoutName"); 
    String newLayoutXML = req.getParameter("layoutXML");  
    // layoutName selects the existing layout. newLayoutName and layoutXML replace its name and
    // XML.
    String html = req.getPageStudio().editSiteLayout(req.getRequestItem(), req.getSecurityContextHandle(), layoutName, newLayoutName, newLayoutXML);

    res.getWriter().write(html);
  }
}
