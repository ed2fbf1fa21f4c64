<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Login</title><meta name="viewport" content="width=device-width, initial-scale=1"></head>
<body>
<h2>Login</h2>
<% if (request.getAttribute("loginError") != null) { %><p class="error"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getAttribute("loginError").toString()) %></p><% } %>
<form method="post" action="/app">
	<input type="hidden" name="operation" value="login">
	<p><label>User name <input type="text" name="uid" autofocus></label></p>
	<p><label>Password <input type="password" name="pwd"></label></p>
	<p><input type="submit" value="Login"></p>
</form>
<% if (request.getAttribute("hidePwdForgot") == null) { %><p>Forgot your password? Ask your directory administrator.</p><% } %>
</body></html>
