<%@ page contentType="text/html; charset=utf-8" session="false" %>
<%-- The body of the 401 answer that SecurityFilter includes for clients that are not AJAX calls --%>
<!DOCTYPE html>
<html>
<head><title>Authentication required</title></head>
<body><h1>Authentication required</h1><p>The request was not authenticated. Log in and try again.</p></body>
</html>
