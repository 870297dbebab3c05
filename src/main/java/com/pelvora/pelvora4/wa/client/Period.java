/*
 * Names period choices: five calendar units, their LAST variants, and CUSTOM.
 */
package com.pelvora.pelvora4.wa.client;

public enum Period {
	HOUR,
	DAY,
	WEEK,
	MONTH,
	YEAR,
	LASTHOUR,
	LASTDAY,
	LASTWEEK,
	LASTMONTH,
	LASTYEAR,
	CUSTOM
}
