<%@ include file="h.jspf" %><%
String p = cust.getActivePage();
boolean open = cust.getContract() != null || Arrays.asList("recovery", "register", "newdata").contains(p);
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>${cust.title}</title>
<style>body{font-family:sans-serif;margin:0}#top{background:#2a5db0;color:#fff;padding:6px 12px}#top a{color:#fff;margin-right:12px}
#main{padding:12px}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:3px 6px;text-align:left}.error{color:#c00}</style></head>
<body><div id="top"><% if (cust.getContract() != null) { for (String u : cust.getUrls()) { %><a href="/<%= u %>"><%= m.getProperty(u, u) %></a><% } %>
<b>${cust.userName}</b> <a href="/data?action=logout">${cust.prop.logout}</a><% } %>
<a href="/data?action=setlang&amp;lang=en">en</a><a href="/data?action=setlang&amp;lang=ru">ru</a></div>
<div id="main"><h2>${cust.title}</h2><p class="error">${cust.error}</p>
<% try { %><jsp:include page='<%= open ? cust.getUrl() : "login.jsp" %>'/><% } catch (Exception e) { } %></div></body></html>
