/*
 * Wraps an HTTP request so that the servlets' doService methods receive the Mediasurface, page
 * studio, request item and security context handle along with the ordinary request. The
 * constructor fixes the four values, the getters return them as stored, and nothing here changes
 * them afterwards.
 */
package com.brimeria.pagestudio.servlets;

import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.pagestudio.IPageStudio;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 *   Request wrapper for passing stuff to doService
 */
public class PageStudioRequest extends HttpServletRequestWrapper
{
  private SecurityContextHandle ctx;
  private IItem requestItem;
  private IPageStudio pageStudio;
  private Mediasurface ms;

  /**
   * Creates a <code>PageStudioRequest</code> that wraps
   * a request object
   * 
   * @param request
   *          the request object to wrap
   */
  public PageStudioRequest(HttpServletRequest request, Mediasurface mediasurface, IPageStudio pageStudio, IItem requestItem, SecurityContextHandle ctx)
  {
    // Everything not declared here, such as getParameter and getSession, is handled by the wrapped
    // request.
    super(request);
    this.requestItem = requestItem;
    this.ms = mediasurface;
    this.pageStudio = pageStudio;
    this.ctx = ctx;
  }
  
  public IPageStudio getPageStudio() { return this.pageStudio;}
  public Mediasurface getMediasurface() { return this.ms;} 
  public SecurityContextHandle getSecurityContextHandle(){ return this.ctx;}
  public IItem getRequestItem() { return this.requestItem;}
}
