<%@ include file="/themes/v1/h.jspf" %><% Invoice i = (Invoice) cust.getElements().get(0);
Properties f = new Properties(); f.load(application.getResourceAsStream("/WEB-INF/config/fortumo.properties")); %>
<p>SMS: <b><%= f.getProperty("keyword") %> <%= i.getId() %></b> &rarr; <b><%= f.getProperty("number") %></b> (<%= i.getAmount() %>)</p>
