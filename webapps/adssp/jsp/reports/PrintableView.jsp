<%-- Printable view of a report: the rows ReportHandler.getReportData gives for the request's parameters, as a plain table. --%><%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="org.json.*,com.calvodex.adssp.server.reports.ReportHandler,com.calvodex.adssp.server.i18n.*,com.calvodex.adssp.server.util.HtmlUtil" %><%
JSONObject data = ReportHandler.getReportData(request, response);
ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
JSONArray cols = data.optJSONArray("COLUMN_LIST"), rows = data.optJSONArray("RESULTLIST");
if (cols == null) cols = new JSONArray();
if (rows == null) rows = new JSONArray();
%><!DOCTYPE html>
<html><head><title><%= HtmlUtil.htmlEscape(rb.getString(data.optString("REPORT_DESCRIPTION"))) %></title></head>
<body><h1><%= HtmlUtil.htmlEscape(rb.getString(data.optString("REPORT_DESCRIPTION"))) %></h1>
<% if (rows.length() == 0) { %><p><%= HtmlUtil.htmlEscape(rb.getString(data.optString("ERROR_MESSAGE", "adssp.reports.common.text.no_reports"))) %></p><% } else { %>
<table border="1"><tr><% for (int c = 0; c < cols.length(); c++) { %><th><%= HtmlUtil.htmlEscape(rb.getString(cols.getJSONObject(c).optString("ATTRIB_DISP_NAME"))) %></th><% } %></tr>
<% for (int r = 0; r < rows.length(); r++) { %><tr><% for (int c = 0; c < cols.length(); c++) { %><td><%= HtmlUtil.htmlEscape(rows.getJSONObject(r).optString(cols.getJSONObject(c).optString("ATTRIB_COLUMN_NAME"))) %></td><% } %></tr>
<% } %></table><% } %>
</body></html>
