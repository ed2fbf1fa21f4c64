<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Forbidden</title></head>
<body><h2>Forbidden</h2><p>You are not allowed to access this resource.</p><p><a href="/">Home</a></p></body></html>
