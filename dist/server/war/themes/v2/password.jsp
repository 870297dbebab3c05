<%@ include file="/themes/v1/password.jsp" %>
