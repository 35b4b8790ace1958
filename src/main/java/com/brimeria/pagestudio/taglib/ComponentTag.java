/*
 * Looks up the PropertyPublisher for the current component instance and exposes it to the tag body
 * as a page attribute, under the name that ComponentTagTEI declares as a nested variable.
 */
package com.brimeria.pagestudio.taglib;

import com.brimeria.pagestudio.IPageStudio;
import com.brimeria.pagestudio.Session;
import com.brimeria.pagestudio.utils.PropertyPublisher;

import javax.servlet.jsp.JspException;

public class ComponentTag extends PageStudioTagSupport
{
  private static final long serialVersionUID = 1L;
  
  public static final String CURRENT_COMPONENT_INSTANCE_ID = "instId";
  public static final String CURRENT_COMPONENT_ID = "cid";
  public static final String CURRENT_COMPONENT_PSC_LOCATION = "pscLocation";

  @Override
  public int doStartTag() throws JspException
  {
    super.doStartTag();
    try
    {
      String itemKey = getRequestItem().getOriginal().getKey().getKey();
      // The component id and the instance id are read from request attributes and are passed on as
      // they are, null when absent.
      String cid = (String) pageContext.getRequest().getAttribute(CURRENT_COMPONENT_ID);
      String instId = (String) pageContext.getRequest().getAttribute(CURRENT_COMPONENT_INSTANCE_ID);
      PropertyPublisher publisher = Session.instance(pageContext.getSession()).getPropertyPublisher(itemKey, cid, instId);
      pageContext.setAttribute(IPageStudio.PROPERTY_PUBLISHER_VARINFO_NAME, publisher);
      return EVAL_BODY_INCLUDE;
     
    }
    catch (Exception e)
    {
      // Any failure, including one while reading the request item's key, reaches the page as a
      // JspException.
      throw new JspException(e);
    }
  }
}
