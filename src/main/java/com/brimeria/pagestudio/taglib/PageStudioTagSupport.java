package com.brimeria.pagestudio.taglib;

import com.brimeria.client.taglib.MaeTagSupport;
import com.brimeria.pagestudio.IPageStudio;
import com.brimeria.pagestudio.PageStudio;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class PageStudioTagSupport extends MaeTagSupport
{
  private static final long serialVersionUID = 1L;

  /**
   * One PageStudio is shared through the servlet context under PAGE_STUDIO_SESSION_OBJ_NAME and is created on
   * first use.
   */
  protected IPageStudio getPageStudio()
  {
    IPageStudio psObj;
    synchronized (PageStudio.pageStudioApplicationLock)
    {
      // Read under the lock, so two first requests do not each create one.
      psObj = (IPageStudio) pageContext.getServletContext().getAttribute(IPageStudio.PAGE_STUDIO_SESSION_OBJ_NAME);
      if (psObj == null)
      {
        String contextPath = ((HttpServletRequest) pageContext.getRequest()).getContextPath();
        psObj = new PageStudio(getMediasurface(), pageContext.getServletContext(), contextPath);
        pageContext.getServletContext().setAttribute(IPageStudio.PAGE_STUDIO_SESSION_OBJ_NAME, psObj);
      }
    }
    return psObj;
  }

  @Override
  public int doEndTag() throws JspException
  {
    super.doEndTag();
    // Runs after the base end-tag logic. Any subclass that reaches this method fails the page when
    // Page Studio is not licensed.
    if (!getPageStudio().isLicenced())
    {
      throw new JspException("The Page Studio functionality is not currently licenced.");
    }
    return EVAL_PAGE;
  }
}
