<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Internal server error</title></head>
<body><h2>Internal server error</h2><p>The server could not complete the request. The error has been logged.</p><p><a href="/">Home</a></p></body></html>
