/*
 * Mutable pair of strings; the int constructor stores the number in decimal through
 * Integer.toString, so 5 becomes "5".
 */
package com.lanmelio.mizudroid.sipstack;

public final class NameValuePair
{
    public String name = "";
    public String value = "";

    public NameValuePair(String _name, int Value)
    {
        name = _name;
        value = Integer.toString(Value);
    }

    public NameValuePair(String _name, String Value)
    {
        name = _name;
        value = Value;
    }
}
