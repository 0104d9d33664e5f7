<%-- Error page of the product: shown for a failed request that has no JSON error answer. --%><%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" isErrorPage="true" %><!DOCTYPE html>
<html><head><title>Error</title></head>
<body><h1>The request could not be completed.</h1>
<p>Status <%= request.getAttribute("javax.servlet.error.status_code") %></p></body></html>
