/*
 * Four kinds of day: working, weekend, holiday and non-working.
 */
package com.pelvora.pelvora4.types;

/**
 * Типы дней.
 */
public enum DayType {
	WORKINGDAY, WEEKEND, HOLIDAY, NONWORKINGDAY
}
