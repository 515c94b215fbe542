package com.LorneNex.wishtalk;

/**
 * The one incoming chat message that PhoneService holds back while it waits: sender, text and
 * whether one is waiting.
 */
public final class PendingChat
{
	public static String from = "";
	public static String message = "";
	public static boolean waiting = false;
}
