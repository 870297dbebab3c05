<p>Write to the support address on the <a href="/contact">contact</a> page.</p>
