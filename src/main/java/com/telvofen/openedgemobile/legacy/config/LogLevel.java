/*
 * Severity levels numbered from None at 0 to Debug at 5; LogWriter compares a line's number with
 * the configured one.
 */
package com.telvofen.openedgemobile.legacy.config;

/** LogLevel defines the various log statement levels for reporting; a log line is written only when its level is not above the configured level. **/
public enum LogLevel {

	None(0),
	Error(1),
	Warning(2),
	Info(3),
	Progress(4),
	Debug(5);
	
    public final int level;
    
    LogLevel(int i) {level = i;}

}
