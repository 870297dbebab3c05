<p>Fast private VPN access. <a href="/newdata">Sign up</a>, <a href="/payment">pay</a> and <a href="/howToSetup">set up</a> your connection.</p>
