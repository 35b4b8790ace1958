/*
 * Serves as the common base for Page Studio servlets, turning each HTTP request into a
 * PageStudioRequest for a subclass's doService. service looks up the Mediasurface connection
 * stored in the servlet context as "ms" and resolves a security context. It then gets the shared
 * IPageStudio object and loads the request item before delegating. Authorization failures become a
 * 401 reply, and other failures a 500 reply with an X-JSON header describing the exception. init
 * reads the realm, logging and locale settings and checks the connection before calling the
 * subclass's doInit.
 */
package com.brimeria.pagestudio.servlets;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.IType;
import com.brimeria.client.InitException;
import com.brimeria.client.Mediasurface;
import com.brimeria.client.taglib.IChainedException;
import com.brimeria.client.taglib.SessionTimeoutHandler;
import com.brimeria.datatypes.ItemKey;
import com.brimeria.datatypes.LoginOptions;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthenticationException;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.Base64;
import com.brimeria.general.LockException;
import com.brimeria.general.ResourceException;
import com.brimeria.pagestudio.IPageStudio;
import com.brimeria.pagestudio.PageStudio;
import com.brimeria.pagestudio.utils.StringUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Subclasses supply doInit and doService; init and service call them in a fixed order around the
 * shared setup.
 */
public abstract class BasePageStudioServlet extends HttpServlet {		
	
	/**
	 *  Field serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 *  The name of the parameter from which the content manager action can be found 
	 */
	public static final String ACTION_PARAMETER_NAME = "action";
	
	/**
	 *  The name of the parameter from which the item key of the item to edit/view can be fetched 
	 */
	public static final String ITEM_KEY_PARAMETER_NAME = "itemKey";
	
	/**
	 * 	The name of the parameter from which the version of the item to edit/view can be fetched
	 */
	public static final String ITEM_VERSION_PARAMETER_NAME = "version";
	
	/**
	 *  Name of parameter by which the SecurityContextHandle is passed to the servlet
	 */
	private static final String CTX_PARAMETER_NAME = "ctx";
	

	/**
	 *  Field logging indicates if the servlet should log processing
	 */
	private boolean logging;
	
	/**
	 * The realm to use for basic HTTP authentication
	 */
	private String authenticateRealm;
	
	/**
	 * Format of the JSON describing an exception that is output in the response header
	 */
	private static final String EXCEPTION_JSON_FORMAT = "{ \"exceptionType\": \"%1s\", \"message\": \"%2s\", \"exception\": \"%3s\" }";
	
	/**
	 * The constant's name is written as the exceptionType value in the X-JSON header.
	 */
	private enum ExceptionType {
		Unknown, Resource, Lock, IllegalArgument, Init, Servlet, IO, Authorization
	}
	
	/**
	 * Only a missing parameter falls back to the default; an empty string is returned as it is.
	 */
	protected String getInitParameter(String name, String defaultValue) {
		String value = getInitParameter(name);
		return value == null? defaultValue : value;
	}
	
	/**
	 * Another component must have stored a connected Mediasurface under the context attribute
	 * "ms". A missing attribute, another type or a disconnected object all raise InitException.
	 */
	protected Mediasurface getMediasurface() throws InitException, ServletException {
		Object msObj = getServletContext().getAttribute("ms");
		if (msObj instanceof Mediasurface && ((Mediasurface)msObj).isConnected()) {
			return (Mediasurface)msObj;
		} else {
			throw new InitException("No current Mediasurface connection object can be found");
		}
	}
	
	/**
	 * A non-null requestItem is kept and only null triggers the itemKey lookup. Both request
	 * attributes are set even when the item is null, and the Servlet API treats a null value as
	 * removing the attribute.
	 */
	protected IItem getRequestItem(HttpServletRequest req, IItem requestItem, Mediasurface ms, SecurityContextHandle ctx) throws AuthorizationException, ResourceException {
		
		if (requestItem == null) {
			requestItem = getRequestItemByKey(req, ms, ctx);
		}
		IType requestItemType = null;
		if (requestItem != null) {
			requestItemType = requestItem.getType();
		}

		req.setAttribute(PageStudio.REQUEST_ITEM_ATTRIBUTE_NAME, requestItem);
		req.setAttribute("requestType", requestItemType);
		
		return requestItem;
	}

	/**
	 * A non-numeric itemKey throws NumberFormatException, an IllegalArgumentException. For example
	 * "abc" ends in a 500 reply typed IllegalArgument. With no itemKey parameter, null is returned
	 * without touching ms.
	 */
	private IItem getRequestItemByKey(HttpServletRequest req, Mediasurface ms, SecurityContextHandle ctx) throws AuthorizationException, ResourceException, IllegalArgumentException {
		
		String keyParam = req.getParameter(ITEM_KEY_PARAMETER_NAME);
		if (keyParam != null) {
			int key = Integer.parseInt(keyParam);
			// Admin mode is switched on for this security context before the item is fetched.
			ms.setAdminMode(ctx, true);
			return ms.getItem(ctx, new ItemKey(key));
		}
		return null;
	}
	
	/**
	 * A malformed "ctx" header is only logged, so getSecurityContext goes on to its next source.
	 */
	protected SecurityContextHandle getHeaderSecurityContext(HttpServletRequest req) {
		SecurityContextHandle ctx = null;
		String ctxStr = req.getHeader("ctx");
		if (ctxStr != null) {
			try {
				ctx = SecurityContextHandle.fromString(ctxStr);
			} catch(Exception e) {
				log("Could not retrieve security context");
			}
		}
		return ctx;
	}

	/**
	 * A stored object is reused only while it reports itself connected; otherwise a new PageStudio
	 * is built from the current connection and context path. The licence check runs outside the
	 * lock. An unlicensed deployment throws a ServletException with no root cause, which service
	 * reports as a 500 of type Servlet.
	 */
	protected IPageStudio getPageStudio(HttpServletRequest request) throws ServletException, InitException {
		IPageStudio psObj;
		synchronized(PageStudio.pageStudioApplicationLock) {
			// Read under the lock, so two first requests do not each create one.
			psObj = (IPageStudio)getServletContext().getAttribute("PageStudioObj");
			if (psObj == null || !psObj.isConnected()) {
				try {
					 psObj = new PageStudio(getMediasurface(), getServletContext(), request.getContextPath());
				} catch (InitException e) {
					// Only the message is carried into the new exception, not the original cause.
					log("Page Studio was unable to retrieve Mediasurface object: " + e.getMessage());
					throw new InitException("Page Studio was unable to retrieve Mediasurface object: " + e.getMessage());
				}
			}
		}
		if (psObj.isLicenced()) {
			 return psObj;
		 } else {
			log("The Page Studio functionality is currently unavailable in this deployment.");
			throw new ServletException("The Page Studio functionality is currently unavailable in this deployment.");
		 }
		
	}
	
	/**
	 * The order matters: settings are read first, then the connection is checked, and doInit runs
	 * only if that check passes.
	 */
	public void init() throws ServletException {

		// Authentication init parameters
		this.authenticateRealm = this.getInitParameter("authenticate-realm", "Mediasurface");
		// The realm is published in the servlet context so other components can read it too.
		getServletContext().setAttribute("com.brimeria.client.servlets.authenticateRealm", authenticateRealm);
		
		// Logging init parameters
		logging = Boolean.valueOf(getInitParameter("logging","false")).booleanValue();
	
		// Read the default locale from init parameters
		String localeString = getInitParameter("defaultLocale", null);
		// For example, "en,GB" sets the JVM-wide default to Locale("en","GB") and "en,GB,X" adds a
		// variant. A single token such as "en" only logs a message and leaves the default
		// unchanged. StringTokenizer skips empty tokens, so "en,,GB" counts as two.
		if (localeString != null) {   
			StringTokenizer tok = new StringTokenizer(localeString, ",");  
			int numTokens = tok.countTokens();
			if (numTokens == 2) {
				Locale.setDefault(new Locale(tok.nextToken(), tok.nextToken()));
			} else if (numTokens == 3) {             
				Locale.setDefault(new Locale(tok.nextToken(), tok.nextToken(), tok.nextToken()));
			} else {
				log("Invalid default locale specified (" + localeString + ")-  must be of form \"<language>,<country>(,<variant>)\"");
			}
		}
		
		// getMediasurface already fails on a disconnected object. Its InitException is wrapped so
		// the container sees a ServletException and init stops before doInit.
		try {
			Mediasurface ms = getMediasurface();
			if (!ms.isConnected())  {
				throw new ServletException();
			}
		} catch (InitException exc) {
			throw new ServletException(exc);
		}

		doInit();
	}
	
	/**
	 * Sources are tried in this order: session, Basic Authorization header, "ctx" header, "Cred"
	 * parameter, "ctx" parameter. The first non-null handle wins, and null is returned if every
	 * source fails. Only the Basic and Cred logins are saved in the session, so later requests are
	 * served from the session.
	 */
	protected SecurityContextHandle getSecurityContext(HttpServletRequest req, Mediasurface ms) {
		SecurityContextHandle ctx = getSessionSecurityContext(req);
		if (ctx != null) {
			return ctx;
		}
		ctx = getHttpSecurityContext(req, ms);
		if (ctx != null) {
			// getSession(true) creates a session if none exists. The timeout handler is added only
			// once per session and is not replaced by later logins.
			HttpSession session = req.getSession(true);
			if (session != null) {
				session.setAttribute("ctx", ctx);
				final String attrName = "_msTaglibTimeoutHandler";
				if (session.getAttribute(attrName) == null) {
					session.setAttribute(attrName, new SessionTimeoutHandler(ctx));
				}
			}
			return ctx;
		}
		ctx = getHeaderSecurityContext(req);
		if (ctx != null) {
			return ctx;
		}
		ctx = getCredSecurityContext(req, ms);
		if(ctx != null) {
			return ctx;
		}
		return getParamSecurityContext(req);
		
	}
		
	/**
	 * A value that cannot be parsed is treated the same as a missing one.
	 */
	private SecurityContextHandle getParamSecurityContext(HttpServletRequest req) {
		String ctx = req.getParameter(CTX_PARAMETER_NAME);
		if (ctx != null) {
			try {
				return SecurityContextHandle.fromString(ctx);
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * "Cred" holds Base64 of "user:password", trimmed before splitting at the first colon. For
	 * example "user:pw" has its colon at 4, giving user "user" and password "pw". Any later colons
	 * stay in the password. ":pw" (colon 0) and "user:" (colon at the last index) are rejected.
	 * Login failures return null rather than throwing.
	 */
	private SecurityContextHandle getCredSecurityContext(HttpServletRequest req, Mediasurface ms) {
	
		// Authenticate user
		String useridPassword = req.getParameter("Cred");
		if (useridPassword != null) {
			useridPassword = new String(Base64.decode(useridPassword));

			useridPassword = useridPassword.trim();
			int colon = useridPassword.indexOf(':');
			if ((colon == -1) || (colon == 0) || (colon == (useridPassword.length() - 1))) {
				return null;
			}
			String msUserName = useridPassword.substring(0, colon);
			String msPassword = useridPassword.substring(colon + 1);
			if (msUserName != null && msPassword != null) {
				try {
					SecurityContextHandle ctx = ms.secureLogin(msUserName, msPassword, new LoginOptions());

					if (ctx == null) {
						return null;
					} else {
						HttpSession session = req.getSession(true);
						if (session != null) {
							session.setAttribute("ctx", ctx);
							final String attrName = "_msTaglibTimeoutHandler";
							if (session.getAttribute(attrName) == null) {
								session.setAttribute(attrName, new SessionTimeoutHandler(ctx));
							}
						}
						return ctx;
					}
				} catch (AuthenticationException exc) {
					return null;
				} catch (ResourceException exc) {
					return null;
				}
			}
		}
		return null;		
	}

	/**
	 * Only the "Basic " scheme, with that exact case and trailing space, is accepted; other
	 * schemes return null. The credential split follows the same rules as the Cred parameter. An
	 * "Offline" header equal to "true", case-sensitive, logs in with offline mode set.
	 */
	private SecurityContextHandle getHttpSecurityContext(HttpServletRequest req, Mediasurface ms) {
		
		String authorization = req.getHeader("Authorization");
		if (authorization == null) {
			return null;
		}
		
		// Basic HTTP Authentication
		final String BASIC_PREFIX = "Basic ";
		if(!authorization.startsWith(BASIC_PREFIX)) {
			return null;
		}
		String basicCookie = authorization.substring(BASIC_PREFIX.length());
		String useridPassword = new String(Base64.decode(basicCookie));
		useridPassword = useridPassword.trim();
		int colon = useridPassword.indexOf(':');
		if ((colon == -1) || (colon == 0) || (colon == (useridPassword.length() - 1))) {
			return null;
		}
		String userid = useridPassword.substring(0, colon);
		String password = useridPassword.substring(colon + 1);
		String offline = req.getHeader("Offline"); 
		try {
			if (offline != null && offline.equals("true")) {
				LoginOptions options = new LoginOptions();
				options.setOffLineMode(true);
				return ms.secureLogin(userid, password, options);
			}
			else {
				return ms.secureLogin(userid, password, new LoginOptions());
			}
		} catch (AuthenticationException exc) {
			return null;
		} catch (ResourceException exc) {
			return null;
		}
	}
	
	/**
	 * getSession(false) never creates a session, so anonymous requests leave none behind.
	 */
	private SecurityContextHandle getSessionSecurityContext(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		if (session == null) {
			return null;
		}

		Object ctxObj = session.getAttribute("ctx");
		if (ctxObj instanceof SecurityContextHandle) {
			return (SecurityContextHandle)ctxObj;
		} else {
			return null;
		}
	}

	/**
	 * Overriding service handles every HTTP method here, so the per-method doGet and doPost
	 * handlers are not reached. A request item already set as a request attribute is preferred
	 * over the itemKey lookup. The security context may still be null when it is passed on.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			Mediasurface ms = getMediasurface();
			SecurityContextHandle ctx = getSecurityContext(req, ms);
			IPageStudio ps = getPageStudio(req);
			IItem requestItem = (IItem)req.getAttribute(PageStudio.REQUEST_ITEM_ATTRIBUTE_NAME);
			if (requestItem == null) {
				requestItem = getRequestItem(req, requestItem, ms, ctx);
			}
			PageStudioRequest psReq = new PageStudioRequest(req, ms, ps, requestItem, ctx);

			// disallow caching
			res.setHeader("Cache-Control", "no-cache");
			res.setHeader("Pragma","no-cache");
			res.setDateHeader("Expires", 0);
			// setHeader replaces the earlier value, so the response carries Cache-Control:
			// no-store alone. Expires 0 is the epoch, a date already past.
			res.setHeader("Cache-Control", "no-store");
			
			// Now the actual work of the servlet
			doService(psReq, res);
		} catch (ServletException exc) { 
			// A ServletException whose root cause is an AuthorizationException, directly or one
			// IChainedException level down, is answered with 401. Anything else becomes a 500.
			Throwable rootCause = exc.getRootCause();
			if (rootCause instanceof AuthorizationException) {
				unauthorized(req, res, (AuthorizationException)rootCause);
			} else if (rootCause instanceof IChainedException) {
				Throwable rootRootCause = ((IChainedException)rootCause).getRootCause();
				if (rootRootCause instanceof AuthorizationException) {
					unauthorized(req, res, (AuthorizationException)rootRootCause);
				} else {
					outputException(exc, res);
				}
			} else {
				outputException(exc, res);
			}
		} catch (AuthorizationException e) {
			unauthorized(req, res, e);
		} catch (Exception e) {
			outputException(e, res);
		}
	}

	/**
	 * The first matching test decides, so the order of these checks sets the type for an exception
	 * that matches several of them.
	 */
	protected void outputException(Exception e, HttpServletResponse res) {
		ExceptionType type;
		if (e instanceof ResourceException) {
			type = ExceptionType.Resource;
		} 
		else if (e instanceof LockException) {
			type = ExceptionType.Lock;
		} 
		else if (e instanceof IllegalArgumentException) {
			type = ExceptionType.IllegalArgument;
		}
		else if (e instanceof InitException) {
			type = ExceptionType.Init;
		}
		else if (e instanceof ServletException) {
			type = ExceptionType.Servlet;
		}
		else if (e instanceof IOException) {
			type = ExceptionType.IO;
		}
		else {
			type = ExceptionType.Unknown;
		}
		outputException(type, e, res);
	}

	/**
	 * The message and toString text are URI-encoded so quotes or line breaks cannot break the JSON
	 * or the header. The "%1s" width of 1 adds no padding to non-empty values. A null message is
	 * replaced by a generic sentence.
	 */
	private void outputException(ExceptionType type, Exception e, HttpServletResponse res) {
		res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		String message = e.getMessage();
		String ex = e.toString();
		message = message != null? StringUtils.encodeURIComponent(message) : "There was an internal error executing the request.";
		ex = ex != null? StringUtils.encodeURIComponent(ex) : "";
		res.setHeader("X-JSON", String.format(EXCEPTION_JSON_FORMAT, type, message, ex));
	}

	/**
	 * Send an unauthorized response, requesting basic authentication if the user is not logged in.
	 */
	protected void unauthorized(HttpServletRequest req, HttpServletResponse res, AuthorizationException excep) throws IOException {
		// When no session context exists, a WWW-Authenticate challenge is added only if the host's
		// site has a non-zero authentication method. The host is looked up as "name:port", for
		// example "host:8080". Lookup errors are only logged and the 401 is still sent.
		String uri = req.getRequestURI();
		
		if (logging) {
			log("Not authorized for " + uri + ": " + excep.toString());
		}
		
		if (getSessionSecurityContext(req) == null) {
			// The user is not logged in
			try {
				String hostName = req.getServerName();
				Mediasurface ms = getMediasurface();
				IHost thisHost = ms.getHost(null, hostName + ":" + req.getServerPort());
				if (thisHost.getSite().getAuthenticationMethod() != 0) {
					res.setHeader("WWW-Authenticate", "Basic realm=\"" + authenticateRealm + '"');
				}
			} catch (Exception e) {
				log("An exception occured when getting the host for " + uri + ": " + e.toString());
			}
		}
		res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}
	
	protected boolean isLogging() {
		return logging;
	}

	/**
	 * Exceptions thrown here are mapped by service to a 401 or 500 reply.
	 */
	abstract void doService(PageStudioRequest psRequest, HttpServletResponse res) throws ServletException, IOException, AuthorizationException, ResourceException, IllegalArgumentException, LockException, InitException;
	
	/**
	 * Called last in init, after the Mediasurface connection has been verified.
	 */
	abstract void doInit() throws ServletException;
}
