<p>Privacy: the data you give are used only to provide the service.</p>
