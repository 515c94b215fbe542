/*
 * Single-method hook; onComplete takes no arguments and returns nothing.
 */
package com.LorneNex.wishtalk;

interface Callback {
   public abstract void onComplete();
}
