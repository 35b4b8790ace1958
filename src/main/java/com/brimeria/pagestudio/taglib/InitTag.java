/*
 * Asks the request's PageStudioLoader to set up page studio and then skips the body; the inherited
 * doEndTag still checks the licence.
 */
package com.brimeria.pagestudio.taglib;

import com.brimeria.pagestudio.PageStudioLoader;

import javax.servlet.jsp.JspException;

public class InitTag extends PageStudioTagSupport
{
  private static final long serialVersionUID = 1L;

  @Override
  public int doStartTag() throws JspException
  {
    PageStudioLoader psl = PageStudioLoader.getInstance(pageContext);

    psl.initializeTagPageStudio();

    return SKIP_BODY;
  }
}
