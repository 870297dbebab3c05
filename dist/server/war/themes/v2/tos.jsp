<p>Terms of service: the service is paid in advance for the period of the tariff.</p>
