package com.lanmelio.mizudroid.sipstack;

/**
 * Holds only the PhoneApi reference passed to the constructor.
 */
public final class ApiSettings {
    PhoneApi target = null;

    public ApiSettings(PhoneApi target) {
        this.target = target;
    }
}
