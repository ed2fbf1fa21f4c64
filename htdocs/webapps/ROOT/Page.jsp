<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>${pageId}</title></head>
<body>
<% boolean frame = request.getAttribute("hideHeaderFooter") == null; %>
<% if (frame) { %><div class="header"><a href="/">Home</a></div><% } %>
<jsp:include page="${pagePath}"/>
<% if (frame) { %><div class="footer">sradef</div><% } %>
</body></html>
