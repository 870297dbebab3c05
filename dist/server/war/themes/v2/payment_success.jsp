<p>${cust.prop.payment_success}</p><p><a href="/account">${cust.prop.account}</a></p>
