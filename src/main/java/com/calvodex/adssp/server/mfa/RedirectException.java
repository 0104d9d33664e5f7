/*
 * Carries a target path in an exception so that a caller can catch it and send the request on,
 * either as a server-side forward or as a client redirect.
 */
package com.calvodex.adssp.server.mfa;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectException extends Exception {

  private String redirectUrl;
   
  /**
   * The one-argument constructor leaves this false, so doRedirect forwards.
   */
  private Boolean isRedirect=false;

public RedirectException(String url) {
    redirectUrl = url;
}
public RedirectException(String url,Boolean isRedirect) {
    redirectUrl = url;
    this.isRedirect=isRedirect;
}

/**
 * A forward passes the path through unchanged. A redirect adds a leading slash if there is none
 * and prefixes the context path, so "login.do" under context "/app" becomes "/app/login.do".
 */
public void doRedirect(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException{
    if(!isRedirect){
        request.getRequestDispatcher(redirectUrl).forward(request, response);
    }else{
        if(!redirectUrl.startsWith("/"))
        {
            redirectUrl="/"+redirectUrl;
        }
        response.sendRedirect(request.getContextPath()+redirectUrl);
    }
}

}
