/*
 * Prints the layout XML stored as a request attribute into the page, or an empty page element when
 * none is stored, and leaves the licence check to the inherited end tag.
 */
package com.brimeria.pagestudio.taglib;

import com.brimeria.pagestudio.IPageStudio;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tag responsible for writing the request's overlayXML to the JSP, or an
 * empty page element when none is set.
 * 
 * 
 */
public class OverlayTag extends PageStudioTagSupport
{
  private static final long serialVersionUID = 1L;
  private static final Log log = LogFactory.getLog(OverlayTag.class);

  @Override
  public int doStartTag() throws JspException
  {
    int init = super.doStartTag();

    JspWriter out = pageContext.getOut();

    try
    {
      // The attribute is printed in its string form; when it is absent the output is
      // <page></page>, so the tag always prints one page element.
      if (pageContext.getRequest().getAttribute(IPageStudio.LAYOUT_REQUEST_PARAM) != null)
        out.println(pageContext.getRequest().getAttribute(IPageStudio.LAYOUT_REQUEST_PARAM));
      else
        out.println("<page></page>");

    }
    catch (IOException e)
    {
      log.error("Could not access the JspWriter from the pagestudio.OverlayTag:" + e.getMessage());
      throw new JspException(e.getMessage());
    }

    return init;
  }

  @Override
  public int doEndTag() throws JspException
  {
    // PageStudioTagSupport's doEndTag throws a JspException when page studio is not licenced.
    return super.doEndTag();
  }
}
