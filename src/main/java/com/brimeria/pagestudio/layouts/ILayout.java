package com.brimeria.pagestudio.layouts;

import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;

import java.io.UnsupportedEncodingException;

/**
 * Implemented by the loader's FILE and SITE layouts. Only SITE layouts can be deleted, renamed or
 * rewritten; FILE layouts return false from delete and update and ignore setXML.
 */
public interface ILayout {

  /**
   * SITE layouts are repository items; FILE layouts are .psl files read from disk.
   */
  public enum Type {
    SITE,
    FILE
  };
  
  /**Extracts HTML from the underlying XML.
   * @param layoutTransformer The transformer to use in performing the extraction.
   * @return The extracted HTML string.
   */
  public String getHTML(LayoutTransformer layoutTransformer);
  
  /**Returns the name of the layout.
   * @return The name of the layout.
   */
  public String getName();
  
  /**Removes the layout.
   * @return True if successful.
   */
  public boolean delete();
  
  /**Updates the layout.
   * @param newLayoutName The layout's new name.
   * @param newLayoutXML The layout's new XML.
   * @return True if successful.
   * @throws AuthorizationException Thrown if the current user does not have write permissions privileges.
   */
  public boolean update(String newLayoutName, String newLayoutXML) throws AuthorizationException;
  
  /**Updates the layout's XML.
   * @param xml The new layout XML.
   * @throws UnsupportedEncodingException Thrown if the XML could not be encoded using UTF-8.
   * @throws AuthorizationException Thrown if the current user does not have write permissions.
   * @throws LockException Thrown if the layout is locked.
   * @throws ResourceException Thrown if there is an error writing the layout.
   */
  public void setXML(String xml) throws UnsupportedEncodingException, AuthorizationException, LockException, ResourceException;
  
  /** Gets the type of this layout.
   * @return The type of this layout.
   */
  public Type getLayoutType();
}
