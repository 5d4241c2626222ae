/*
 * Routes REST calls through CXF and decides which of them need a REST license. On init the servlet
 * starts CXF and then registers itself with the LicenseManager. The GET, POST, PUT and DELETE
 * handlers each wrap the request in a RestHttpServletRequest unless it is one already, store the
 * request and response in the shared context, and then hand them to CXF. isRequested combines the
 * path and header checks that decide whether a request counts against the license.
 */
package com.raldanor.rest;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicensedComponent;
import com.raldanor.common.utils.Utils;
import com.raldanor.timing.Traced;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;

/**
 * A CXF servlet to provide full initialization to the user endpoint.
 */
public class RestServlet extends CXFNonSpringJaxrsServlet implements LicensedComponent {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.cxf.transport.servlet.CXFNonSpringServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		// CXF is set up first, so the servlet is already initialized by the time the
		// LicenseManager holds it.
		super.init();
		Utils.locate(LicenseManager.class).register(this);
		RestUtils.log().info("Registered as a LicensedComponent");
	}

    /**
     * The other three handlers repeat these steps, so a change here should be copied to each of
     * them.
     */
    @Traced
	@Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        RestUtils.log().debug("START");
        final HttpServletRequest restRequest;
        // Wrapping only when needed keeps a request that was already wrapped from being wrapped a
        // second time.
        if (!(request instanceof RestHttpServletRequest)) {
            restRequest = new RestHttpServletRequest(request);
        } else {
            restRequest = request;
        }
        // The context is filled before CXF runs, so code reached during dispatch can read the
        // wrapped request rather than the raw one.
        ContextUtils.getContext().setRequest( restRequest );
        ContextUtils.getContext().setResponse(response);
        super.doPost(restRequest, response);
        RestUtils.log().debug("END");
    }

    @Traced
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException {
        RestUtils.log().debug("START");
        final HttpServletRequest restRequest;
        if (!(request instanceof RestHttpServletRequest)) {
            restRequest = new RestHttpServletRequest(request);
        } else {
            restRequest = request;
        }
        ContextUtils.getContext().setRequest( restRequest );
        ContextUtils.getContext().setResponse(response);
        super.doGet(restRequest, response);
        RestUtils.log().debug("END");
    }

    @Traced
    @Override
    protected void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        RestUtils.log().debug("START");
        final HttpServletRequest restRequest;
        if (!(request instanceof RestHttpServletRequest)) {
            restRequest = new RestHttpServletRequest(request);
        } else {
            restRequest = request;
        }
        ContextUtils.getContext().setRequest( restRequest );
        ContextUtils.getContext().setResponse(response);
        super.doDelete(restRequest, response);
        RestUtils.log().debug("END");
    }

    @Traced
    @Override
    protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        RestUtils.log().debug("START");
        final HttpServletRequest restRequest;
        if (!(request instanceof RestHttpServletRequest)) {
            restRequest = new RestHttpServletRequest(request);
        } else {
            restRequest = request;
        }
        ContextUtils.getContext().setRequest( restRequest );
        ContextUtils.getContext().setResponse(response);
        super.doPut(restRequest, response);
        RestUtils.log().debug("END");
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raldanor.common.license.LicensedComponent#isRequested(javax.
	 * servlet.http.HttpServletRequest)
	 */
	@Override
	public boolean isRequested(HttpServletRequest request) {
		// A request needs a license when its servlet path starts with /rest and is outside
		// /rest/monitor, or when it is a /download call carrying a Bearer token. For example,
		// /rest/monitor/health is exempt, while /download with "Bearer abc" is licensed.
		boolean isRequested = (RestUtils.isREST(request) && isNotAdminEndpoint(request))
				|| isRestDownload(request);
		RestUtils.log().debug(String.format("Did %s%s require a REST license? %b", request.getServletPath(),
				request.getPathInfo(), isRequested));
		return isRequested;
	}

	private boolean isNotAdminEndpoint(HttpServletRequest request) {
		// Do not license endpoints under /rest/monitor
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		// Servlet path and path info are joined into one string, so "/rest" plus "/monitor/status"
		// gives "/rest/monitor/status", which this check rejects.
		String path = String.format("%s%s", servletPath, pathInfo);
		return !path.startsWith("/rest/monitor");
	}

	private boolean isRestDownload(HttpServletRequest request) {
		// The prefix check is case-sensitive and includes the trailing space. A null or empty
		// header fails the isNotEmpty test before startsWith is reached.
		String authorization = request.getHeader("Authorization");
		return RestUtils.isDownload(request) && StringUtils.isNotEmpty(authorization)
				&& authorization.startsWith("Bearer ");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raldanor.common.license.LicensedComponent#getId()
	 */
	@Override
	public String getId() {
		// Fixed identifier for this component, returned on every call.
		return "rest";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raldanor.common.license.LicensedComponent#isPlugin()
	 */
	@Override
	public boolean isPlugin() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.raldanor.common.license.LicensedComponent#inhibitsBaseLicense()
	 */
	@Override
	public boolean inhibitsBaseLicense() {
		// Always returns true for this component, as isPlugin above always returns false.
		return true;
	}

}
