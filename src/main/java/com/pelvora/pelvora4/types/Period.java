package com.pelvora.pelvora4.types;

/**
 * Сущность для описания диапазонов даты/времени при выполнении и планирования заданий, а также отчетов.
 */
public enum Period {
  /**
   * Reordering these constants changes their ordinal() and compareTo results.
   */
  HOUR, DAY, WEEK, MONTH, YEAR, LASTHOUR, LASTDAY, LASTWEEK, LASTMONTH, LASTYEAR, CUSTOM
}
