<%@ include file="/themes/v1/h.jspf" %><% String title = m.getProperty("data".equals(cust.getActivePage()) ? "home" : cust.getActivePage(), ""); %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title><%= title %></title>
<style>body{font-family:sans-serif;margin:0}#top,#foot{background:#333;color:#fff;padding:6px 12px}#top a,#foot a{color:#fff;margin-right:12px}
#main{padding:12px}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:3px 6px;text-align:left}.error{color:#c00}</style></head>
<body><div id="top"><% for (String u : cust.getUrls()) { %><a href="/<%= u %>"><%= m.getProperty(u, u) %></a><% } %>
<% if (cust.getUserName().length() > 0) { %><b>${cust.userName}</b> <a href="/account">${cust.prop.account}</a> <a href="/password">${cust.prop.password}</a> <a href="/logout">${cust.prop.logout}</a>
<% } else { %><a href="/login">${cust.prop.login}</a> <a href="/newdata">${cust.prop.newdata}</a><% } %>
<a href="/home?action=setlang&amp;lang=en">en</a><a href="/home?action=setlang&amp;lang=ru">ru</a></div>
<div id="main"><h2><%= title %></h2><p class="error">${cust.error}</p><% try { %><jsp:include page="<%= cust.getUrl() %>"/><% } catch (Exception e) { } %></div>
<div id="foot"><% for (String u : new String[] { "tos", "privacy", "imprint", "contact" }) { %><a href="/<%= u %>"><%= m.getProperty(u, u) %></a><% } %></div></body></html>
