/*
 * Writes a button that opens the page studio item picker, limited to the item types the component
 * property accepts, and hands the picker the given callback.
 */
package com.brimeria.pagestudio.taglib;

import com.brimeria.pagestudio.components.ComponentFactory;
import com.brimeria.pagestudio.components.IConfigurableComponent;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class SelectItemTag extends PageStudioTagSupport
{

  private static final long serialVersionUID = 1L;
  private static final String DEFAULT_LABEL = "Select Item";
  private static final String DEFAULT_TYPES = "All";
  
  /**
   * Format arguments are %1$s the name, used in the button id, %2$s the label, %3$s the callback
   * as a bare script expression and %4$s the accepted types inside quotes. The handler uses
   * window.PageStudio, or the top window's, and cancels the click's default action.
   */
  private static final String OUTPUT = 
       "<button id='ps_select_item_button_%1$s' class='ps_select_item_button' onclick='"
    +  "var ps = window.PageStudio || window.top.PageStudio; "
    +  "if(ps) { "
    +    "ps.openItemPicker(\"%4$s\", %3$s); "
    +  "} "
    +  "event.returnValue = false; "
    +  "return false;'>%2$s</button>"; 

  private String callback = null;
  private String name = null;
  private String label = DEFAULT_LABEL;
  private String cid = null;

  @Override
  public int doStartTag() throws JspException
  {
    String accept;
    try
    {
      // A failure to find the component by cid or its property by name falls back to All, and so
      // does a null accept value.
      accept = ((IConfigurableComponent)ComponentFactory.getInstance().getComponent(cid).getComponent()).getProperty(name).getAccept();
    }
    catch (Exception e)
    {
      accept = DEFAULT_TYPES;
    }
    if (accept == null) accept = DEFAULT_TYPES;
    JspWriter writer = pageContext.getOut();
    
    try
    {
      // For example, name image, callback onPick and accept All give id
      // ps_select_item_button_image and the call ps.openItemPicker("All", onPick).
      writer.append(String.format(OUTPUT,name,getLabel(),callback, accept));
      return SKIP_BODY;
    }
    catch (IOException e)
    {
      throw new JspException(e);
    }
   
  }

  public String getCallback()
  {
    return callback;
  }

  public void setCallback(String callback)
  {
    this.callback = callback;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }


  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getCid()
  {
    return cid;
  }

  public void setCid(String cid)
  {
    this.cid = cid;
  }

}
