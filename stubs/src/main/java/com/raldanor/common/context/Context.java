/*
 * Stand-in for the portal server's request context (host API, not part of this project): the request and response
 * being served, and the signed-in user (the request's remote user).
 */
package com.raldanor.common.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Context {

    private HttpServletRequest request;
    private HttpServletResponse response;

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    /** The signed-in user of the request, or null without one. */
    public User getUser() {
        return request == null || request.getRemoteUser() == null ? null : new User(request.getRemoteUser());
    }
}
