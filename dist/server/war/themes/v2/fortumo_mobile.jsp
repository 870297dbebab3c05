<%@ include file="/themes/v1/h.jspf" %><% Invoice i = (Invoice) cust.getElements().get(0);
Properties f = new Properties(); f.load(application.getResourceAsStream("/WEB-INF/config/fortumo.properties"));
String q = "cuid=" + i.getId(); %>
<p><a href="https://pay.fortumo.com/mobile_payments/<%= f.getProperty("service_id") %>?<%= q %>&amp;sig=<%= com.pelvora.pelvora4.wa.server.customer.v2.FortumoServlet.printMD5(q + f.getProperty("secret")) %>">${cust.prop.fortumo}</a> (<%= i.getAmount() %>)</p>
