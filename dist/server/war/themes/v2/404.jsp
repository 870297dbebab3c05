<p>The page is not found.</p>
