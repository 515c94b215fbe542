/*
 * Holds one queued log line: its level and its message text.
 */
package com.LorneNex.wishtalk;

public final class LogEntry
{
	int level;
	String message;

}
