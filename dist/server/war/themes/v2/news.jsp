<p>No news yet.</p>
