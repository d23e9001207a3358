package com.minevel.aiqua.sdk.notification;

/**
 * The outcome of a blackout or expiry check on a push: not given, given but unusable, allowed, or
 * blocked.
 */
public enum NotificationState {
  UNSPECIFIED,
  INVALID,
  ALLOW,
  BLOCK;

  /** True only when the check blocks the push; reported as in_blackout_window and expired. */
  public boolean isActive() {
    // UNSPECIFIED, INVALID and ALLOW all count as not active.
    return this == BLOCK;
  }
}
