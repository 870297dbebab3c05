<p>${cust.prop.payment_cancel}</p><p><a href="/account">${cust.prop.account}</a></p>
