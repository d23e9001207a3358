package com.minevel.aiqua.sdk.notification;

/**
 * A "blackout" object that doesn't hold a usable start and end.
 */
public class BlackoutSchemaException extends Exception {
  /**
   * The message names the bad key and its raw value.
   */
  public BlackoutSchemaException(String message) {
    super(message);
  }
}
