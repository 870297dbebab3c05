#!/bin/sh
# The SQL backup that db.backup names: called with the database user and password.
mkdir -p completed_reports
exec mysqldump -h 127.0.0.1 -u "$1" ${2:+-p"$2"} --result-file=completed_reports/pelvora4-$(date +%Y%m%d-%H%M%S).sql pelvora4
