// Page scripts of the red (v0) customer portal: each posts its form to a portal page.
function go(f, action) { f.target = ''; f.action = action; f.submit(); }
function pay(f, accountId) { f.accountId.value = accountId; go(f, '/new_payment'); }
function formAccountReport(f, accountId) { f.accountId.value = accountId; f.reportId.value = 'AccountReport'; go(f, '/printReport'); }
function paymentForm(f, method) { f.method.value = method; go(f, '/payment'); }
function detailService(f, id) { f.serviceId.value = id; go(f, '/detailService'); }
function formReport(f, id) { f.reportId.value = id; go(f, '/printReport'); }
function printReport(f, clazz) { f.reportId.value = clazz; f.target = '_blank'; f.action = '/' + clazz + '.print'; f.submit(); }
function openMessage(f, id) { f.messageId.value = id; go(f, '/openMessage'); }
function closeMessage(f, id) { f.messageId.value = id; go(f, '/closeMessage'); }
function loadMessages(f, first) { f.firstMessage.value = first; go(f, '/support'); }
