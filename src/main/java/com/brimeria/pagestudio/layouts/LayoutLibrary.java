package com.brimeria.pagestudio.layouts;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**Stores layout name->layout mappings.
 */
public class LayoutLibrary {
  
  /**
   * %1$s appears twice, so the encoded name is both the object key and its "name" field; %3$b
   * prints an unquoted true or false.
   */
  private static final String LAYOUT_JSON_FORMAT = "\"%1$s\" : { \"name\": \"%1$s\", \"html\": \"%2$s\", \"siteLayout\": %3$b }";
  private static final Log log = LogFactory.getLog(LayoutLibrary.class);
  
  /**The name->layout mappings.*/
  private Map<String, ILayout> layouts;
  
  /**A cache of the JSON representation of the layouts.*/
  private String layoutsJSON;
  
  /**Constructor.
   * @param layouts The initial set of layouts to use.
   */
  public LayoutLibrary(Map<String, ILayout> layouts) {
    // The map is stored as given, not copied, so changes made here are seen by whoever supplied
    // it.
    this.layouts = layouts;
  }
  
  /**Formats a layout's name, HTML, and other information as a JSON object.
   * @param name The name of the layout.
   * @param html The layout's HTML.
   * @param siteLayout True if the layout is a site layout.
   * @return The JSON-formatted layout object.
   * @throws UnsupportedEncodingException Thrown if there is an error creating the object.
   */
  private String formatLayoutJSON(String name, String html, boolean siteLayout) throws UnsupportedEncodingException {
    return String.format(LAYOUT_JSON_FORMAT, StringUtils.encodeURIComponent(name), StringUtils.encodeURIComponent(html), siteLayout);
  }
  
  /**Update's the cached JSON object representing the set of layouts.
   * @throws ServletException Thrown if something goes wrong while creating the JSON object.
   */
  private void updateLayoutsJSON() throws ServletException {
    
    String html;
    boolean isSiteLayout;
    ILayout layout;
    LayoutTransformer transformer;
    List<String> entries = new ArrayList<String>();
    
    transformer = new LayoutTransformer();
    try {
      
      // Layouts whose HTML is null are left out of the JSON rather than failing the whole list.
      for (Map.Entry<String, ILayout> entry : layouts.entrySet()) {
        layout = entry.getValue();
        // One transformer is shared across all layouts; the layouts clear it after each use.
        html = layout.getHTML(transformer);
        if (html != null) {
          isSiteLayout = layout.getLayoutType() == ILayout.Type.SITE;
          entries.add(formatLayoutJSON(entry.getKey(), html, isSiteLayout));
        }
      }
    }catch (UnsupportedEncodingException e) {
      if (log.isDebugEnabled()) {
        log.debug("Unsupported encoding exception when encoding layouts: " + e.getMessage());
      }
      // Only the debug log keeps the original message.
      throw new ServletException("Unsupported encoding exception encountered while encoding layouts.");
    }
    
    layoutsJSON = StringUtils.joinJSON(entries);
  }

  /**Gets a JSON object representing the layouts in this library.
   * @return The JSON object.
   * @throws ServletException Thrown if something goes wrong while creating the JSON object.
   */
  public String getLayoutJSON() throws ServletException {
    // A null cache means stale. Every method that changes the map must reset it so the next call
    // rebuilds it.
    if (layoutsJSON == null) {
      this.updateLayoutsJSON();
    }
    
    return layoutsJSON;
  }
  
  /**Removes the layout with the given name.
   * @param layoutName The name of the layout to remove.
   * @return True if the layout was successfully removed. False if no layout exists with that name or it could not be deleted.
   * @throws ServletException Thrown if something goes wrong while refreshing the set of layouts.
   */
  public boolean remove(String layoutName) throws ServletException {
    
    ILayout layout;
    boolean result;
    
    layout = layouts.get(layoutName);
    
    if (layout != null) {
      result = layout.delete();
      // The entry leaves the map only after the stored layout is really deleted, so a layout that
      // failed to delete stays listed.
      if (result) {
        layouts.remove(layoutName);
        layoutsJSON = null;
      }
      
      return result;
    }else {
      return false;
    }
  }
  
  /**Updates the layout.
   * @param layoutName The layout's old name.
   * @param newLayoutName The layout's new name.
   * @param newLayoutXML The layout's new XML.
   * @return The new HTML of the updated layout, or null if the layout could not be found or updated.
   * @throws ServletException Thrown if something goes wrong while updating the cached layouts.
   * @throws AuthorizationException Thrown if the current user does not have write permission.
   */
  public String update(String layoutName, String newLayoutName, String newLayoutXML) throws ServletException, AuthorizationException {
    ILayout layout;
    boolean result;
    
    layout = layouts.get(layoutName);
    
    if (layout != null) {
      
      result = layout.update(newLayoutName, newLayoutXML);
      
      if (result) {
        // Removing before putting matters. When the name is unchanged, put-then-remove would drop
        // the layout just stored. A new name equal to another layout's name replaces that entry.
        layouts.remove(layoutName);
        layouts.put(newLayoutName, layout);
        layoutsJSON = null;
        
        return layout.getHTML(new LayoutTransformer());
      }else {
        return null;
      }
    }
    
    return null;
  }
  
  public void add(ILayout newLayout) throws AuthorizationException, ResourceException, ServletException {
      // A layout with the same name replaces the existing one.
      layouts.put(newLayout.getName(), newLayout);
      
	  layoutsJSON = null;
  }
}
