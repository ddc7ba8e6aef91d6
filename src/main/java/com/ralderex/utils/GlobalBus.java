/*
 * Declares an empty class with no fields or methods.
 */
package com.ralderex.utils;

public class GlobalBus {
}
