<%@ include file="home.jsp" %>
