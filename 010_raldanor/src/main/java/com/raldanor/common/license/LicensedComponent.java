package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

/**
 * A part of the portal that needs its own licence (id without '@' gets the vendor appended) when a request uses it.
 */
public interface LicensedComponent {

    String getId();

    boolean isRequested(HttpServletRequest request);

    boolean isPlugin();

    /** True when a request using this component needs no base licence token. */
    boolean inhibitsBaseLicense();
}
