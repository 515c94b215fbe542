/*
 * Declares an empty final class with no fields or methods.
 */
package com.LorneNex.wishtalk;

public final class PlaceholderHolder
{
}
