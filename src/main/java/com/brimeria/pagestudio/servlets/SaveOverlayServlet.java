/*
 * Saves overlay layout XML posted for the request item. doService requires an item and acts only
 * on the save action. save turns the method parameter into a save method, reads the xml parameter
 * and the page's property values from the session, and passes them with the optional view key to
 * the page studio's saveLayoutDetails.
 */
package com.brimeria.pagestudio.servlets;

import com.brimeria.client.IItem;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.IPageStudio;
import com.brimeria.pagestudio.Session;
import com.brimeria.pagestudio.utils.ConfigurationMap;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to bind an OverlayXML to an item, either by type or by <br>
 * the view key passed in as a parameter.
 * 
 * 
 */
public class SaveOverlayServlet extends BasePageStudioServlet
{
  private static final long serialVersionUID = 1L;

  private static final String VIEW_KEY_PARAMETER_NAME = "viewKey";
  private static final String METHOD_PARAMETER_NAME = "method";
  private static final String ACTION_SAVE = "save";
  private static final String METHOD_VIEW = "save-by-view";
  private static final String METHOD_TYPE = "save-by-type";

  @Override
  protected void doService(PageStudioRequest req, HttpServletResponse res) throws ServletException, IOException, AuthorizationException,
      ResourceException, IllegalArgumentException, LockException
  {

    IItem requestItem = req.getRequestItem();
    // A missing item fails the request before the action parameter is read.
    if(requestItem == null){
      log("No request item has been supplied.");
      throw new ServletException("The request item was not available");
    }

    String action = req.getParameter(ACTION_PARAMETER_NAME);
    // Any other action, or no action at all, returns without writing to the response.
    if (ACTION_SAVE.equals(action))
    {
      save(req, res, requestItem);
    }
  }

  void save(PageStudioRequest req, HttpServletResponse res, IItem requestItem) throws ServletException, IOException, AuthorizationException,
      ResourceException, IllegalArgumentException, LockException
  {
    IPageStudio.SAVE_METHOD method = getSaveMethod(req);
    // An unrecognised or absent method parameter ends the call with no error and no body.
    if (method != null)
    {
      String xml = req.getParameter("xml");
      res.setContentType("text/plain");
      if (method != null && requestItem != null && xml != null)
      {
        // The property values come from the Session object bound to this HTTP session, for this
        // item's page.
        ConfigurationMap values = Session.instance(req.getSession()).getPage(requestItem).getPropertyValues();
        req.getPageStudio().saveLayoutDetails(req.getSecurityContextHandle(), method, getViewKey(req), requestItem, xml, values);
      }
      else
      {
        if (isLogging())
        {
          log("Tried to save an overlay for item: " + (requestItem == null ? "(null)" : requestItem.getUrl()) + "\nusing the action : "
              + (method == null ? "(null)" : method) + "\nand with the XML : " + (xml == null ? "(null)" : xml));
        }
        // With a valid method, a missing xml parameter reaches this point, and the request fails
        // after the sent values are logged.
        throw new ServletException("The supplied save parameters were invalid.");
      }
    }
  }

  private IPageStudio.SAVE_METHOD getSaveMethod(PageStudioRequest req)
  {
    String method = req.getParameter(METHOD_PARAMETER_NAME);
    // The match is exact and case-sensitive: save-by-type gives TYPE, save-by-view gives VIEW, and
    // anything else gives null.
    if (METHOD_TYPE.equals(method))
      return IPageStudio.SAVE_METHOD.TYPE;
    else if (METHOD_VIEW.equals(method))
      return IPageStudio.SAVE_METHOD.VIEW;
    else
      return null;
  }
  
  private String getViewKey(PageStudioRequest request){
    return request.getParameter(VIEW_KEY_PARAMETER_NAME);
  }

  @Override
  void doInit()
  {
    // intentionally do nothing here
  }

}
