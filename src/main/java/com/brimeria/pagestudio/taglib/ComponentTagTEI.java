/*
 * Declares the PropertyPublisher scripting variable for ComponentTag as NESTED, so it exists only
 * between the tag's start and end, unlike the AT_BEGIN scope in AreaTagTEI.
 */
package com.brimeria.pagestudio.taglib;

import com.brimeria.pagestudio.IPageStudio;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ComponentTagTEI extends TagExtraInfo
{

  @Override
  public VariableInfo[] getVariableInfo(TagData td)
  {
    VariableInfo publisher = new VariableInfo(IPageStudio.PROPERTY_PUBLISHER_VARINFO_NAME, "com.brimeria.pagestudio.utils.PropertyPublisher", true, VariableInfo.NESTED);
    // Return required variables
    return new VariableInfo[] { publisher };
  }

}
