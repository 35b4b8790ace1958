package com.brimeria.pagestudio.layouts;

import com.brimeria.client.IItem;
import com.brimeria.client.ISite;
import com.brimeria.client.IType;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.HostKey;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.datatypes.SiteKey;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.IPageStudio;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Imports a site's layouts that were stored in the site's pageStudioLayouts property.
 */
public class LayoutImporter {

  /** The name of the site property that stores the layouts for a site.*/
  static final private String SITE_PROPERTY_PAGE_STUDIO_LAYOUTS = "pageStudioLayouts";
  
  /**Imports the layouts from the pageStudioLayouts site property to the folder referenced by layoutsFolder.
   *@param ms The Mediasurface client.
   * @param hostKey The host whose layouts will be imported.
   * @param site The site whose layouts will be imported.
   * @param securityContextHandle The current user's security context handle.
   * @param layoutsFolder The folder where imported layout items will be created.
   * @return An array of the newly created layout items.
   * @throws AuthorizationException Thrown if the client cannot read the site's pageStudioLayouts properties.
   * @throws LockException Thrown if an item is locked.
   * @throws ResourceException Thrown if the client cannot get the site's MS layout type.
   * @throws IllegalArgumentException Thrown if the client cannot get the site's MS layout type.
   * @throws UnsupportedEncodingException Thrown if the HTML stored in the pageStudioLayouts property cannot be decoded with UTF-8.
   */
  public IItem[] importLayouts(Mediasurface ms, HostKey hostKey, ISite site, SecurityContextHandle securityContextHandle, IItem layoutsFolder) throws AuthorizationException, ResourceException, IllegalArgumentException, LockException, UnsupportedEncodingException {
	  // Layouts are created in the map's iteration order, so the returned array has no fixed
	  // order.
	  Map<String, String> layouts;

	  layouts = getLayouts(site);

	  // Null means the site has no pageStudioLayouts property, or an empty one.
	  if (layouts == null) {
		  // The site has no stored layouts to import.
		  return new IItem[0];
	  }

	  return createLayoutItems(ms, securityContextHandle, site.getKey(), hostKey, layoutsFolder, layouts);
  }


/**
 * Parses entries of the form "{name,xml}". Example: "{a,<x/>}{b,<y/>}" split on '}' gives
 * "{a,<x/>" and "{b,<y/>"; the trailing empty piece is dropped by split. Dropping the leading '{'
 * and splitting on ',' gives a -> <x/> and b -> <y/>. A repeated name keeps the later entry.
 */
private Map<String, String> getLayouts(ISite site) throws AuthorizationException, ResourceException {

	String layoutXml;
	String[] entries;
	String[] layoutString;
	Map<String, String> layouts;
	
	layoutXml = site.getProperty(SITE_PROPERTY_PAGE_STUDIO_LAYOUTS);

	if (layoutXml != null && layoutXml.length() > 0) {
		layouts = new HashMap<String, String>();
		entries = layoutXml.split("[}]");

		for (int i=0; i < entries.length; i++)
		{
			// Strips the leading '{' that each entry keeps after the split on '}'.
			entries[i] = entries[i].substring(1);
			// Only the first comma ends the name; the XML may hold commas of its own.
			layoutString = entries[i].split(",", 2);
			layouts.put(layoutString[0], layoutString[1]);
		}

		return layouts;
	}

	return null;
  }

  /** Creates layout items in MS for layouts from the SITE_PROPERTY_PAGE_STUDIO_LAYOUTS site property.
   * @param ms The Mediasurface client.
   * @param securityContextHandle The current user's security context handle.
   * @param siteKey The site the layout items are created in.
   * @param hostKey The host the layout items are created in.
   * @param layoutsFolder The folder the layout items are bound to.
   * @param layouts The layout name->layout XML mappings.
   * @return The newly created layout items.
   * @throws AuthorizationException
   * @throws IllegalArgumentException
   * @throws ResourceException
   * @throws LockException
   * @throws UnsupportedEncodingException
   */
  private IItem[] createLayoutItems(Mediasurface ms, SecurityContextHandle securityContextHandle, SiteKey siteKey, HostKey hostKey, IItem layoutsFolder, Map<String, String> layouts) throws AuthorizationException,
      IllegalArgumentException, ResourceException, LockException, UnsupportedEncodingException {
    
	InputStream stream;
    IItem[] layoutItems;
	IItem newLayout;
	IType type;
	
	Iterator<Map.Entry<String,String>> it;
	
	// The array is sized from the map and the iterator is advanced once per slot, so every entry
	// is visited exactly once.
	layoutItems = new IItem[layouts.size()];
	// The layout type is looked up once and shared by every item created below.
	type = ms.getType(securityContextHandle, IPageStudio.PAGE_STUDIO_LAYOUT_TYPE, siteKey);
	it = layouts.entrySet().iterator();
	
	for (int i = 0; i < layoutItems.length; i++) {

		Map.Entry<String,String> entry = it.next();
		newLayout = ms.createItem(securityContextHandle, type.getKey(), entry.getKey(), hostKey, siteKey);
		String layout = entry.getValue();
		// The content length passed on is the UTF-8 byte count, not the character count; "é" is
		// one character but two bytes.
		byte[] layoutBytes = layout.getBytes("UTF-8");
		stream = new ByteArrayInputStream(layoutBytes);

		// Content is saved in one edit and the binding under the layouts folder in a second. If
		// any step throws, items already created stay in the repository and no array is returned.
		newLayout.edit();
		newLayout.setBinaryContent(stream, layoutBytes.length);

		newLayout.saveChanges();
		newLayout.edit();
		newLayout.bindToItem(layoutsFolder.getKey(), true, null);
		newLayout.saveChanges();

		layoutItems[i] = newLayout;
	}

    return layoutItems;
  }

}
