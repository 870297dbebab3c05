<p>Imprint: the operator of this service.</p>
