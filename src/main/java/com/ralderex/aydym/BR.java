/*
 * Assigns fixed integer ids to the binding names "_all", "adapter", "item" and "playing".
 */
package com.ralderex.aydym;

public class BR {
  public static final int _all = 0;

  public static final int adapter = 1;

  public static final int item = 2;

  public static final int playing = 3;
}
