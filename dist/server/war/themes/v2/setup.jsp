<table><tr><th>Server</th><td><%= request.getServerName() %></td></tr><tr><th>Login</th><td>${cust.userName}</td></tr></table>
