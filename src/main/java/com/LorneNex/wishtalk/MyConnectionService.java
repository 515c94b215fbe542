/*
 * Empty telecom ConnectionService subclass; every callback keeps the platform default.
 */
package com.LorneNex.wishtalk;

import android.telecom.ConnectionService;

public class MyConnectionService extends ConnectionService {
}
