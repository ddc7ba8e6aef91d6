/*
 * Declares an empty public class that has no fields or methods.
 */
package com.ralderex.aydym;

public class DataBindingTriggerClass {
}
