<%@ include file="/Login.jsp" %>
