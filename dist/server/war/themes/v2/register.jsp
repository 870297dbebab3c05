<%@ include file="/themes/v1/register.jsp" %>
