/*
 * Registers a page studio area, named by the tag's id, with the request's PageStudioLoader and
 * passes whether the area is marked original.
 */
package com.brimeria.pagestudio.taglib;

import com.brimeria.pagestudio.PageStudioLoader;

import javax.servlet.jsp.JspException;

/**
 * This tag creates a PageStudioArea with the specified ID.
 * 
 * 
 */
public class AreaTag extends PageStudioTagSupport
{
  private static final long serialVersionUID = 1L;

  private boolean original;

  @Override
  public int doStartTag() throws JspException
  {
    int init = super.doStartTag();
    PageStudioLoader psl = PageStudioLoader.getInstance(pageContext);
    psl.createPageStudioArea(getId(), this.original);

    return init;
  }

  public void setOriginal(String original)
  {
    // Only the exact string true sets the flag; TRUE, null or anything else leaves it false.
    this.original = "true".equals(original);
  }
}
