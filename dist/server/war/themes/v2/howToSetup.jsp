<p>Connect with any PPTP/L2TP/OpenVPN client to this server with your user name and password; the <a href="/setup">setup</a> page lists the settings.</p>
