<%@ include file="/themes/v1/recovery.jsp" %>
