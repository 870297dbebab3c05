<%@ include file="/themes/v1/newdata.jsp" %>
