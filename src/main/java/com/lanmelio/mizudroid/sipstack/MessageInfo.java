/*
 * Mutable record of a name, value, kind, timestamp and CallLine reference.
 */
package com.lanmelio.mizudroid.sipstack;

public final class MessageInfo {

    public String name = "";
    public String value = "";
    public int kind = 0;
    public long timestamp = 0;
    CallLine owner = null;

}
