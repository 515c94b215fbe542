/*
 * One queued log record: level, message text and persist flag, handed to writeLog.
 */
package com.lanmelio.mizudroid.sipstack;

public final class LogEntry
{
    int level;
    String message;
    boolean persist;
}
