/*
 * Writes the value of one field of the request item, chosen by the tag's name attribute, through
 * MarkupComponentTransformer. In in-situ editing mode the output is wrapped in a span that carries
 * the item key and the field's full name; otherwise only the transformed value is written. The
 * body is always skipped.
 */
package com.brimeria.pagestudio.taglib;

import com.brimeria.client.IFieldDef;
import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;
import com.brimeria.general.StringUtils;
import com.brimeria.pagestudio.PageStudio;
import com.brimeria.pagestudio.utils.MarkupComponentTransformer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageStudioMarkupTag extends PageStudioTagSupport
{
  private static final Log log = LogFactory.getLog(PageStudioMarkupTag.class);

  private static final long serialVersionUID = 1L;

  private String name;
  
  private IItem requestItem;
  
  private String getFieldFullName(String variableName) throws AuthorizationException, ResourceException
  {
    // Returns the full name of the first field definition whose variable name equals the given
    // one, or null when the item's type has none.
    IFieldDef[] defs = requestItem.getType().getFieldDefinitions();
    for (IFieldDef def:defs)
    {
      if (def.getVariableName().equals(variableName))
      {
        return def.getFullName();
      }
    }
    return null;
  }

  private boolean isInsitu()
  {
    boolean insitu = false;
    String insituParam = pageContext.getRequest().getParameter("ms-in-situ-editing");
    // The ms-in-situ-editing parameter turns the mode on when it equals true in any letter case.
    if ((insituParam != null) && (insituParam.equalsIgnoreCase("true"))) {
      insitu = true;
    }
    return insitu;
  }

  @Override
  public int doStartTag() throws JspException
  {
    Object requestItemObj = pageContext.getRequest().getAttribute(PageStudio.REQUEST_ITEM_ATTRIBUTE_NAME);
    // The item is read from the request attribute again on each start tag; a missing value, or one
    // that is not an item, writes nothing.
    requestItem = requestItemObj instanceof IItem ? (IItem) requestItemObj : null;
    
    if (requestItem != null)
    {
      try
      {
        boolean insitu = isInsitu();
        JspWriter out = pageContext.getOut();

        MarkupComponentTransformer mct = new MarkupComponentTransformer(this.pageContext, insitu, this.requestItem.getOriginal().getKey().getKey());
        
        if (insitu)
        {
          String fieldName = getFieldFullName(name);
          // The span carries the HTML-escaped full name, while the value is fetched by the
          // variable name given to the tag.
          out.write("<span mstagname=\"itemfield\" itemid=\"" + requestItem.getKey() + "\"" + " fieldname=\"" + StringUtils.escapeHtml(fieldName) + "\">");
          mct.transform(requestItem.getFieldValue(name));
          out.write("</span>");
        }
        else
        {
          mct.transform(requestItem.getFieldValue(name));
        }
      }
      catch (Exception e)
      {
        // Errors are logged and not rethrown, so a failing field does not stop the page.
        log.error("Could not retrieve formatted field value: " + e.getMessage());
      }

    }
    return SKIP_BODY;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
}
