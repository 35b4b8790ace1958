/*
 * Places one component instance in a template. doStartTag clears the collected values and puts the
 * instance id in a request attribute, and the nested ParamTags then call addProperty while the
 * body runs. doEndTag copies each collected value into the instance's session PropertyPublisher,
 * but only where no entry exists yet. It then sets the request attributes that ComponentTag
 * defines and includes the component's JSP.
 */
package com.brimeria.pagestudio.taglib;

import com.brimeria.pagestudio.Session;
import com.brimeria.pagestudio.components.ComponentFactory;
import com.brimeria.pagestudio.utils.PropertyPublisher;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;

/**
 * Places one component in a JSP template. Its nested ParamTags give the instance's values where
 * none are stored yet.
 */
public class TemplateComponentTag extends PageStudioTagSupport
{
  private static final long serialVersionUID = 1L;

  private static final String CURRENT_COMPONENT_INSTANCE_ID = "current_component_inst_id";

  private String cid;
  /**
   * Values are applied in the order the ParamTags are written. A repeated name keeps its first
   * position but takes the last value.
   */
  private final Map<String, String> properties = new LinkedHashMap<String, String>();

  public String getCid()
  {
    return cid;
  }

  public void setCid(String cid)
  {
    this.cid = cid;
  }

  /**
   * Called by a nested ParamTag.
   */
  public void addProperty(String name, String value)
  {
    properties.put(name, value);
  }

  @Override
  public int doStartTag() throws JspException
  {
    // The container may pool and reuse tag handlers, so values from an earlier use are dropped
    // before the body adds new ones.
    properties.clear();
    // Set before the body runs, so it is present while nested tags are evaluated; doEndTag removes
    // it again.
    pageContext.getRequest().setAttribute(CURRENT_COMPONENT_INSTANCE_ID, getId());
    return EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException
  {
    ServletRequest request = pageContext.getRequest();
    try
    {
      // The original's key is used, as in Session.getKey, so all items with the same original
      // share one Page.
      String itemKey = getRequestItem().getOriginal().getKey().getKey();
      PropertyPublisher publisher = Session.instance(pageContext.getSession()).getPropertyPublisher(itemKey, cid, getId());
      for (Map.Entry<String, String> property : properties.entrySet())
      {
        // A template value is only a default: a property that already has an entry for this
        // instance is never overwritten.
        if (publisher != null && publisher.getConfigurationEntry(property.getKey()) == null)
        {
          publisher.setProperty(property.getKey(), property.getValue());
        }
      }
      request.removeAttribute(CURRENT_COMPONENT_INSTANCE_ID);
      request.setAttribute(ComponentTag.CURRENT_COMPONENT_ID, cid);
      request.setAttribute(ComponentTag.CURRENT_COMPONENT_INSTANCE_ID, getId());
      pageContext.include(ComponentFactory.getInstance().getComponent(cid).getComponent().getLocation());
    }
    catch (Exception e)
    {
      // Any failure above, including one during the include, is rethrown as a JspException that
      // wraps the cause.
      throw new JspException(e);
    }
    return super.doEndTag();
  }
}
