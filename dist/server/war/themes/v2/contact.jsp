<p>Contact: <%= application.getAttribute("properties") == null ? "" : ((java.util.Properties) application.getAttribute("properties")).getProperty("mail.from", "") %></p>
