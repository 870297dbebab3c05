<%@ include file="h.jspf" %><% MessageWrap w = (MessageWrap) cust.getElements().get(0); %>
<% if (w.getId() > 0) { %><h3><%= w.getTopic() %></h3><%= w.getHistory() %>
<p><a href="/support?action=closeMessage&amp;messageId=<%= w.getId() %>">${cust.prop.close}</a></p><% } %>
<form method="post" enctype="multipart/form-data" action="/support?action=sendMessage">
<input type="hidden" name="messageId" value="<%= w.getId() %>"><input type="hidden" name="messageStatus" value="<%= w.getStatus() %>">
<input type="hidden" name="direction" value="<%= w.getLastDirection() %>">
<% if (w.getId() <= 0) { %><p>${cust.prop.topic} <input name="topic" size="60"></p><% } %>
<p><textarea name="newMessage" rows="6" cols="60"></textarea></p>
<p><input type="file" name="attach"> <input type="submit" value="${cust.prop.send}"></p></form>
