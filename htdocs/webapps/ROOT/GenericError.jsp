<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>${empty title ? 'Error' : title}</title></head>
<body>${errorMsg}
<p><a href="/">Home</a></p>
</body></html>
