<%@ include file="login.jsp" %>
