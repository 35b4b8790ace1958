package com.brimeria.pagestudio.layouts;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.ILink;
import com.brimeria.client.ISite;
import com.brimeria.client.IType;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.ItemFilter;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.IPageStudio;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

/** Loads layouts for the PageStudio servlet. Page Studio's layouts can be stored in either the file system or in MS. */
public class LayoutLoader {

  /**
   * The collection of layouts loaded by this loader. The map is filled only by the constructor;
   * getLayouts hands out this same map, not a copy.
   */
  private Map<String, ILayout> layouts = new HashMap<String, ILayout>();
  
  private static final Log log = LogFactory.getLog(LayoutLoader.class);
  
  /**The file extension for file layouts. */
  public static final String LAYOUT_FILE_EXTENSION = ".psl";
  
  /**The name of the site layouts folder. */
  public final static String SITE_LAYOUTS_FOLDER_NAME = "site-layouts";
  
  /**
   * Constructor. Loads all of the file and site layouts for Page Studio.
   * @param ms The Mediasurface client.
   * @param host The host the user is working on.
   * @param site The requested site.
   * @param sch The current user's security context handle.
   * @param layoutsFolder The layouts folder for the requested host.
   * @param layoutFilesFolder The file system folder where file layouts are stored.
   * @throws AuthorizationException Thrown if the current user does not have read permissions for MS layouts.
   * @throws ResourceException Thrown if there is an error creating layout resources.
   * @throws IllegalArgumentException Thrown if there are invalid arguments during layout creating.
   * @throws LockException Thrown if the layout is locked and cannot be loaded.
   * @throws UnsupportedEncodingException Thrown if the layout could not be decoded using UTF-8.
   */
  public LayoutLoader(Mediasurface ms, IHost host, ISite site, SecurityContextHandle sch, String layoutsFolder, String layoutFilesFolder) throws AuthorizationException, ResourceException, IllegalArgumentException, LockException, UnsupportedEncodingException {
    loadLayouts(ms, host, site, sch, layoutsFolder, layoutFilesFolder);
  }
  
  /**
   * Loads all site and file layouts for Page Studio to use.
   * @param ms The Mediasurface client.
   * @param host The host the user is working on.
   * @param site The requested site.
   * @param sch The current user's security context handle.
   * @param layoutsFolderPath The layouts folder for the requested host.
   * @param layoutFilesFolder The file system folder where file layouts are stored.
   * @throws AuthorizationException Thrown if the current user does not have read permissions for MS layouts.
   * @throws ResourceException Thrown if there is an error creating layout resources.
   * @throws IllegalArgumentException Thrown if there are invalid arguments during layout creating.
   * @throws LockException Thrown if the layout is locked and cannot be loaded.
   * @throws UnsupportedEncodingException Thrown if the layout could not be decoded using UTF-8.
   */
  private void loadLayouts(Mediasurface ms, IHost host, ISite site, SecurityContextHandle sch, String layoutsFolderPath, String layoutFilesFolder) throws AuthorizationException, ResourceException, IllegalArgumentException, LockException, UnsupportedEncodingException{
    // File layouts load first, so a site layout with the same name replaces the file layout in the
    // map.
    loadFileLayouts(layoutFilesFolder);
    loadSiteLayouts(ms, host, site, sch, layoutsFolderPath);
  }
  
  /**Returns a name->layout map containing all of the layouts loaded by this loader.
   * @return The name->layout map.
   */
  public Map<String, ILayout> getLayouts() {
    return layouts;
  }
  
  /**
   * Breadth-first walk of the folder tree. The list grows while it is being read, so an index loop
   * is used; a for-each loop would throw ConcurrentModificationException. Only files ending in
   * ".psl" are collected, and the match is case-sensitive.
   */
  private List<File> getLayoutFiles(String layoutFilesLocation) {

    List<File> folders; 
    List<File> layoutFiles; 
    FileFilter pslFilter;
    FileFilter directoryFilter;

    folders = new ArrayList<File>();
    layoutFiles = new ArrayList<File>();
    folders.add(new File(layoutFilesLocation));

    pslFilter = new FileFilter() {
      public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(LAYOUT_FILE_EXTENSION);
      }
    };

    directoryFilter = new FileFilter() {
      public boolean accept(File file) {
        return file.isDirectory();
      }
    };

    for (int i=0; i<folders.size(); i++) {
      File folder = folders.get(i);
      
      File[] pslList = folder.listFiles(pslFilter);
      // listFiles returns null for a path that is missing, not a directory, or unreadable. Such a
      // folder and everything below it are skipped.
      if (pslList == null) {
        // Not a readable directory.
        continue;
      }
      
      for (File psl : pslList) {
        layoutFiles.add(psl);
      }
      
      File[] subfolders = folder.listFiles(directoryFilter);
      if (subfolders == null) {
        continue;
      }
      for (File subfolder : subfolders) {
        folders.add(subfolder);
      }
    }

    return layoutFiles;
  }
  
  /**
   * Runs only when the site-layouts folder has just been created. An imported item that cannot
   * become a layout is logged and skipped.
   */
  private void loadOldLayouts(Mediasurface ms, IHost host, ISite site, SecurityContextHandle sch, IItem layoutsFolder) throws AuthorizationException, ResourceException, IllegalArgumentException, LockException, UnsupportedEncodingException {
    LayoutImporter importer;
    IItem[] importedLayouts; 

    importer = new LayoutImporter();
    importedLayouts = importer.importLayouts(ms, host.getKey(), site, sch, layoutsFolder);
    
    for (IItem item : importedLayouts) {
      addLayout(item);
    }
  }

  /**Loads all file layouts. 
   * @param layoutFilesLocation The path to the layouts on the filesystem.
   */
  private void loadFileLayouts(String layoutFilesLocation) {
      for (File layoutFile : getLayoutFiles(layoutFilesLocation)) {
          addLayout(layoutFile);
      }
  }

  /**
   * Gets the site layouts folder, creating it if it does not exist yet.
   * @return The site layouts folder, or null if it could not be retrieved or created.
   */
  private IItem getSiteLayoutsFolder(Mediasurface ms, IHost host, SecurityContextHandle sch, ISite site, String layoutsFolder) {
    try {
        // The path is plain concatenation, so layoutsFolder must end with "/": "/layouts/" gives
        // "/layouts/site-layouts/".
        return host.getItem(layoutsFolder + SITE_LAYOUTS_FOLDER_NAME + "/");
      
    } catch (ResourceException ie) {
      // A ResourceException is taken to mean the folder does not exist yet. Any other failure
      // returns null instead of creating it.
      return createSiteLayoutsFolder(ms, host, sch, site, layoutsFolder);
    } catch (Exception e) {
      log.error("Page Studio could not retrieve the site layouts: " + e.getMessage());
      
      return null;
    }
  }
  
  /**
   * Creates the site layouts folder inside the layouts folder and imports the site's old layouts into it.
   * @return The new folder, or null if it could not be created.
   */
  private IItem createSiteLayoutsFolder(Mediasurface ms, IHost host, SecurityContextHandle sch, ISite site, String layoutsFolder) {
    // Stays null until createItem returns, so cleanup runs only when there is an item to undo.
    IItem xmlStore = null;
    try {
      IItem layoutsFolderItem = host.getItem(layoutsFolder);
      IType type = ms.getType(sch, IPageStudio.PAGE_STUDIO_FOLDER_TYPE, site.getKey());
      
      xmlStore = ms.createItem(sch, type.getKey(), SITE_LAYOUTS_FOLDER_NAME, host.getKey(), site.getKey());
      xmlStore.setSimpleName(SITE_LAYOUTS_FOLDER_NAME);
      xmlStore.saveChanges();
      
      xmlStore.edit();
      xmlStore.bindToItem(layoutsFolderItem.getKey(), false, null);
      xmlStore.saveChanges();
      
      // If importing fails, the catch below deletes the new folder and no site layouts are loaded
      // this time.
      loadOldLayouts(ms, host, site, sch, xmlStore);
      
      return xmlStore;
    }
    catch(Exception e)
    {
      log.error("Page Studio could not create the site-layouts folder: " + e.getMessage());
      
      cancelSiteLayoutsFolderCreation(xmlStore);
      
      return null;
    }
  }
  
  /**
   * Abandons any pending changes to a partly created site layouts folder and deletes it.
   */
  private void cancelSiteLayoutsFolderCreation(IItem layoutsFolder) {
    if (layoutsFolder != null) {
      try {
        // Any open edit is abandoned before deleting. A failure here is only logged.
        layoutsFolder.abandonChanges();
        layoutsFolder.deleteAllVersions(true);
        
      } catch (Exception e) {
        log.error("Cold not undo site layouts folder creation: " + e.getMessage());
      }
    }
  }
  
  /**
   * Loads all site layouts for the site.
   * @param site The site the user is working on.
   * @param sch The user's security context handle.
   */
  private void loadSiteLayouts(Mediasurface ms, IHost host, ISite site, SecurityContextHandle sch, String layoutsFolder) {
    
    IItem xmlStore;
    
    // Any failure is logged and leaves only the file layouts already loaded.
    try { 
      xmlStore = getSiteLayoutsFolder(ms, host, sch, site, layoutsFolder);
      
      if (xmlStore != null) {

        // Only bound items of the Page Studio layout type are loaded.
        ILink[] bindings = xmlStore.getBoundItems(null, false, null, new ItemFilter(IPageStudio.PAGE_STUDIO_LAYOUT_TYPE, null, null), null);
        
        for (ILink link : bindings) {
          addLayout(link.getChildItem());
        }
        
      }
    }catch (Exception e) {
      log.error("Page Studio could not retrieve the site layouts :" + e.getMessage());
    }
  }
  
  /**Adds the given layout to the layouts map, replacing any existing layout with the same name.
   * @param layout The layout to add.
   */
  private void addLayout(ILayout layout) {
    layouts.put(layout.getName(), layout);
  }
  
  /**
   * Adds the layout represented by the IItem to the layouts map.
   * @param item The layout item from the MS repository.
   */
  private void addLayout(IItem item) {
    
    try {
      // A failure is logged per item, so one bad item does not stop the others.
      addLayout(createLayout(item));
    }
    catch (Exception e) {
      log.error("Page Studio could not create a layout from item " + item.getKey().getKey() + ": " + e.getMessage());
    }
  }
  
  /**Adds the layout represented by the given file to the layouts map.
   * @param file A file that should be rendered into a layout and added to the map.
   */
  private void addLayout(File file) {
    addLayout(new FileLayout(file));
  }
  
  public static ILayout createLayout(IItem item) throws AuthorizationException, ResourceException{
    return new SiteLayout(item);
  }
  
  public static ILayout createLayout(File file) {
    return new FileLayout(file);
  }
  
  /**
   * Caches the HTML after the first successful render. A null result is not cached, so a later
   * call renders again.
   */
  private static abstract class AbstractLayout implements ILayout{
    protected String html;
    protected String name;
    
    public String getHTML(LayoutTransformer layoutTransformer) {
      if (html == null) {
        html = createHTML(layoutTransformer);
      }
      
      return html;
    }
    
    protected abstract String createHTML(LayoutTransformer layoutTransformer);
    
    public String getName() {
      return name;
    }
  }
  
  private static class FileLayout extends AbstractLayout {

    private String xml;
    
    private String parseLayoutName(String fileName) {
      // The name must end with LAYOUT_FILE_EXTENSION, which the file filter guarantees: "home.psl"
      // gives "home".
      return fileName.substring(0, fileName.length() - LAYOUT_FILE_EXTENSION.length());
    }
    
    public FileLayout(File file) {
      StringBuilder builder;
      BufferedReader br;
      String line;
      
      this.name = parseLayoutName(file.getName());
      builder = new StringBuilder();
      br = null;
      try {
        // FileReader uses the platform default charset.
        br = new BufferedReader(new FileReader(file));
        line = null;

        while ((line = br.readLine()) != null) {
          // readLine drops line endings, so lines are joined with nothing between them:
          // "<a>\n<b/>" becomes "<a><b/>".
          builder.append(line);
        }
      }
      catch (FileNotFoundException e) {
        if (log.isDebugEnabled()) {
          log.debug("Layout '" + name + "' could not be found: " + e.getMessage());
        }
      }
      catch (IOException e) {
        if (log.isDebugEnabled()) {
          log.debug("IO Exception while loading layout '" + name + "': " + e.getMessage());
        }
      }
      finally {
        if (br != null) {
          try {
            br.close();
          }
          catch (IOException e) {
            if (log.isDebugEnabled()) {
              log.debug("Error closing reader when loading layout '" + name + "': " + e.getMessage());
            }
          }
        }
      }

      // Read errors are only debug-logged, and whatever was read so far, possibly nothing, becomes
      // the XML. The constructor never throws.
      xml = builder.toString();
    }

    @Override
    protected String createHTML(LayoutTransformer layoutTransformer) {
      InputSource ip;
      
      ip = new InputSource(new StringReader(xml));
      
      try {
        return layoutTransformer.overlayToHtml(ip);
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug("Error while parsing layout: " + e.getMessage());
        }
        
        // A parse failure yields "", which is cached and still listed. A failing SiteLayout yields
        // null, which is retried and left out of the JSON.
        return "";
      }finally {
        // Cleared after every use because the same transformer is shared across layouts.
        layoutTransformer.clear();
      }
    }

    @Override
    public boolean delete() {
      return false;
    }

    @Override
    public boolean update(String newLayoutName, String newLayoutXML) {
      return false;
    }

    @Override
    public Type getLayoutType() {
      return Type.FILE;
    }

    @Override
    public void setXML(String xml) throws UnsupportedEncodingException, AuthorizationException, LockException, ResourceException {
      // File layouts are read-only.
    }
  }
  
  private static class SiteLayout extends AbstractLayout {

    private IItem item;
    
    public SiteLayout(IItem item) throws AuthorizationException, ResourceException {
      this.item = item;
      // The layout name is the item's full name, and update renames through setFullName.
      this.name = item.getFullName();
      
    }
    
    @Override
    protected String createHTML(LayoutTransformer layoutTransformer) {
      InputSource ip;
      InputStream iS;
      
      try {
        iS = this.item.getBinaryContent().getContentStream();
        ip = new InputSource(iS);
        
        try {
          return layoutTransformer.overlayToHtml(ip);
        } catch (Exception e) {
          if (log.isDebugEnabled()) {
            log.debug("Error while parsing layout: " + e.getMessage());
          }
        }finally {
          layoutTransformer.clear();
        }
      } catch (Exception e) {
        log.error("Page Studio could not create a layout from the item " + this.item.getKey().getKey() + ": " + e.getMessage()); 
      }
      
      // Null marks a layout that could not be read or parsed.
      return null;
    }

    @Override
    public boolean delete() {
      try {
        this.item.deleteAllVersions(true);
        
        return true;
      }catch (Exception e) {
        log.error("Page Studio could not delete layout " + this.item.getKey().getKey() + ": " + e.getMessage());
        
        return false;
      }
    }

    @Override
    public boolean update(String newLayoutName, String newLayoutXML) throws AuthorizationException {
      
      try {
        this.item.edit();
        this.item.setFullName(newLayoutName);
        writeXML(newLayoutXML);
        this.item.saveChanges();
        // The in-memory name changes, and the cached HTML is cleared, only after the save succeeds.
        this.name = newLayoutName;
        this.html = null;
        return true;
      }catch (AuthorizationException ae) {
        // Rethrown so the caller can report missing write permission. Every other failure abandons
        // the edit and returns false.
        throw ae;
      }catch (Exception e) {
        log.error("Page Studio could not rename layout " + this.item.getKey().getKey() + ": " + e.getMessage());
        
        try {
          this.item.abandonChanges();
        }catch (Exception e2) {
          log.error("Page Studio could not abandon changes after failed rename for layout " + this.item.getKey().getKey() + ": " + e2.getMessage());
        }
        
        return false;
      }
      
    }
    
    @Override
    public Type getLayoutType() {
      return Type.SITE;
    }
    
    @Override
    public void setXML(String layoutXML) throws UnsupportedEncodingException, AuthorizationException, LockException, ResourceException{
      this.item.edit();
      try {
        writeXML(layoutXML);
        this.item.saveChanges();
      } catch (Exception e) {
        // A failed write or save abandons the edit, so the item is not left open and locked.
        this.item.abandonChanges();
        throw e;
      }
      // The cached HTML is cleared only after a successful save, so the next getHTML renders the
      // new XML.
      this.html = null;
    }
    
    /** Write layoutXML to the current item. */
    private void writeXML(String layoutXML) throws UnsupportedEncodingException, AuthorizationException, ResourceException, LockException {
      InputStream stream;
      byte[] layoutBytes;
      
      layoutBytes = layoutXML.getBytes("UTF-8");
      stream = new ByteArrayInputStream(layoutBytes);
      // The length passed is the UTF-8 byte count, not the string length.
      this.item.setBinaryContent(stream, layoutBytes.length);
    }
    
  }
}
