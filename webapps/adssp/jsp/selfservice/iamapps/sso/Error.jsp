<%-- Single sign-on to an application refused (IDMSAMLAuthenticationServlet): the user's policy has no such application (isPolicyUser false), or the application or its request is not valid. --%><%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><title>Single sign-on</title></head>
<body><h1>Single sign-on failed</h1>
<p><%= Boolean.FALSE.equals(request.getAttribute("isPolicyUser")) ? "Your policy does not allow single sign-on to this application." : "Single sign-on to this application is not available." %></p></body></html>
