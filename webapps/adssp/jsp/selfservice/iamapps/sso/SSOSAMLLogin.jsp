<%-- Single sign-on to an application (IDMSAMLAuthenticationServlet): the signed SAML_RESPONSE posted to SERVICE_URL; the saml_error; or, for a user not signed in, the sign-in that comes back with the SAML_REQ_ID. --%><%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="com.calvodex.adssp.server.i18n.*,com.calvodex.adssp.server.util.HtmlUtil,java.net.URLEncoder" %><%
ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
String samlResponse = (String) request.getAttribute("SAML_RESPONSE");
String relayState = (String) request.getAttribute("RELAY_STATE");
String samlError = (String) request.getAttribute("saml_error");
%><!DOCTYPE html>
<html><head><title>Single sign-on</title></head>
<body><% if (samlError != null) { %><p><%= HtmlUtil.htmlEscape(rb.getString(samlError)) %></p>
<% } else if (samlResponse != null) { %><form method="post" action="<%= HtmlUtil.htmlEscape((String) request.getAttribute("SERVICE_URL")) %>">
<input type="hidden" name="SAMLResponse" value="<%= HtmlUtil.htmlEscape(samlResponse) %>">
<% if (relayState != null && !relayState.isEmpty()) { %><input type="hidden" name="RelayState" value="<%= HtmlUtil.htmlEscape(relayState) %>">
<% } %><noscript><input type="submit" value="Continue"></noscript></form>
<script>document.forms[0].submit();</script>
<% } else {
String next = request.getContextPath() + "/IDMSSOSAMLAuthenticator?SAML_REQ_ID=" + URLEncoder.encode(String.valueOf(request.getParameter("SAML_REQ_ID")), "UTF-8");
if (request.getParameter("RelayState") != null) next += "&RelayState=" + URLEncoder.encode(request.getParameter("RelayState"), "UTF-8");
%><h1>Sign in</h1>
<form id="signin" method="post" action="<%= request.getContextPath() %>/j_security_check" data-next="<%= HtmlUtil.htmlEscape(next) %>">
<p><label>User name <input name="j_username"></label></p>
<p><label>Password <input type="password" name="j_password"></label></p>
<p><label>Domain <input name="domainName"></label></p>
<p><input type="submit" value="Sign in"></p></form>
<p id="error" hidden><%= HtmlUtil.htmlEscape(rb.getString("adssp.login.common.error.invalid_credentials")) %></p>
<script>
var form = document.getElementById("signin");
form.onsubmit = function(e) {
	e.preventDefault();
	fetch(form.action, { method: "POST", body: new URLSearchParams(new FormData(form)) }).then(function(r) { return r.json(); }).then(function(answer) {
		if (answer.STATUS == "SUCCESS") location = form.getAttribute("data-next"); else document.getElementById("error").hidden = false;
	});
};
</script>
<% } %></body></html>
