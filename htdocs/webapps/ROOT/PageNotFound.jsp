<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Page not found</title></head>
<body><h2>Page not found</h2><p>The page you asked for does not exist.</p><p><a href="/">Home</a></p></body></html>
