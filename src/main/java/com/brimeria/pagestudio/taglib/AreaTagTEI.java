/*
 * Declares one new scripting variable of type PropertyPublisher under the page studio's publisher
 * name, scoped AT_BEGIN so it is visible from the tag's start to the end of the page.
 */
package com.brimeria.pagestudio.taglib;

import com.brimeria.pagestudio.IPageStudio;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class AreaTagTEI extends TagExtraInfo
{

  @Override
  public VariableInfo[] getVariableInfo(TagData td)
  {
    VariableInfo[] result = new VariableInfo[1];
    result[0] = new VariableInfo(IPageStudio.PROPERTY_PUBLISHER_VARINFO_NAME, "com.brimeria.pagestudio.utils.PropertyPublisher", true, VariableInfo.AT_BEGIN);
    return result;
  }

}
