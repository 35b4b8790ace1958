package com.brimeria.pagestudio;

import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.pagestudio.layouts.LayoutTransformer;

import java.io.StringReader;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.xml.sax.InputSource;

/**
 * Prepares Page Studio for one request of a page template and renders its areas.
 */
public class PageStudioLoader {

	private static final String REQUEST_ATTRIBUTE_NAME = "PageStudioLoader";

	private PageContext pageContext;
	private boolean insitu;

	/**
	 * @return the loader of the current request, working on the given page context
	 */
	public static PageStudioLoader getInstance(PageContext pageContext) {
		PageStudioLoader loader = (PageStudioLoader) pageContext.getRequest().getAttribute(REQUEST_ATTRIBUTE_NAME);
		if (loader == null) {
			loader = new PageStudioLoader();
			pageContext.getRequest().setAttribute(REQUEST_ATTRIBUTE_NAME, loader);
		}
		loader.pageContext = pageContext;
		return loader;
	}

	/**
	 * Loads the request item's layout and its component configurations, and decides whether the
	 * page is edited in situ.
	 */
	public void initializeTagPageStudio() throws JspException {
		PageStudio pageStudio = getPageStudio();
		IItem requestItem = (IItem) pageContext.getRequest().getAttribute(PageStudio.REQUEST_ITEM_ATTRIBUTE_NAME);
		pageContext.setAttribute(PageStudio.REQUEST_ITEM_ATTRIBUTE_NAME, requestItem);
		try {
			if (requestItem != null) {
				String viewKey = pageStudio.lookupViewID(IPageStudio.PAGE_STUDIO_VIEW_NAME, requestItem.getSite());
				pageStudio.loadLayout(pageContext, viewKey);
			}
		} catch (Exception e) {
			throw new JspException("Page Studio could not load the layout: " + e.getMessage(), e);
		}
		SecurityContextHandle ctx = (SecurityContextHandle) pageContext.getSession().getAttribute("ctx");
		insitu = pageStudio.hasToolAccess(pageContext) && pageStudio.isEnabled(ctx);
	}

	/**
	 * Renders the area of the request's overlay that has the given id, inside a page area div.
	 */
	public void createPageStudioArea(String id, boolean original) throws JspException {
		String overlayXML = (String) pageContext.getRequest().getAttribute(IPageStudio.LAYOUT_REQUEST_PARAM);
		if (overlayXML == null) {
			return;
		}
		JspWriter out = pageContext.getOut();
		try {
			out.write("<div id='" + (id != null ? id : "") + "' style='" + PageStudio.STYLE_PAGEAREA + "'>");
			new LayoutTransformer(id, original, pageContext, out, insitu).overlayToHtml(new InputSource(new StringReader(overlayXML)));
			out.write("</div>");
		} catch (Exception e) {
			throw new JspException("Page Studio could not render the area " + id + ": " + e.getMessage(), e);
		}
	}

	private PageStudio getPageStudio() {
		ServletContext servletContext = pageContext.getServletContext();
		synchronized (PageStudio.pageStudioApplicationLock) {
			PageStudio pageStudio = PageStudio.getInstance(servletContext);
			if (pageStudio == null) {
				String contextPath = ((HttpServletRequest) pageContext.getRequest()).getContextPath();
				pageStudio = new PageStudio((Mediasurface) servletContext.getAttribute("ms"), servletContext, contextPath);
			}
			return pageStudio;
		}
	}
}
