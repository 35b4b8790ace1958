package com.brimeria.pagestudio.taglib;

import javax.servlet.jsp.JspException;

/**
 * Class to represent a component param tag nested in a TemplateComponentTag
 * <p/>
 */
public class ParamTag extends PageStudioTagSupport
{
  private static final long serialVersionUID = 1L;
  
  private String name;
  private String value;
  private boolean list;
  
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public boolean getList()
  {
    return list;
  }

  public void setList(boolean isList)
  {
    this.list = isList;
  }
  
  
  /**
   * Adds this param to the parent component tag when a component instance is current
   */
  
  @Override
  public int doStartTag() throws JspException
  {
    // Assumes the direct parent is a TemplateComponentTag. Any other parent type throws
    // ClassCastException.
    TemplateComponentTag parent = (TemplateComponentTag)this.getParent();
    
    String instId = (String)pageContext.getRequest().getAttribute("current_component_inst_id");
    
    // The param is added only while a component instance id is set on the request.
    if ( instId != null ){
      parent.addProperty(this.name, this.value);
    }
    
    // The body is evaluated whether or not the param was added.
    return EVAL_BODY_INCLUDE;
  }

}
