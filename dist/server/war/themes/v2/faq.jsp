<p><b>How do I pay?</b> Choose a payment system on the <a href="/payment">payment</a> page.</p><p><b>How do I connect?</b> See <a href="/howToSetup">how to set up</a>.</p>
