/*
 * Immutable value holding one non-null message for the cancel subscription confirmation state;
 * equality, hashing and toString all come from that message.
 */
package com.gallavio.domain.accountsettings;

final class AutoValue_AccountSettingsViewState_CancelSubscriptionConfirmation extends AccountSettingsViewState.CancelSubscriptionConfirmation {

  private final String message;

  AutoValue_AccountSettingsViewState_CancelSubscriptionConfirmation(
      String message) {
    // Rejects null at construction, so equals and hashCode can call methods on message without
    // checks.
    if (message == null) {
      throw new NullPointerException("Null message");
    }
    this.message = message;
  }

  @Override
  public String message() {
    return message;
  }

  @Override
  public String toString() {
    return "CancelSubscriptionConfirmation{"
        + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any implementation of the abstract type and compares through its accessor.
    if (o instanceof AccountSettingsViewState.CancelSubscriptionConfirmation) {
      AccountSettingsViewState.CancelSubscriptionConfirmation that = (AccountSettingsViewState.CancelSubscriptionConfirmation) o;
      return (this.message.equals(that.message()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= message.hashCode();
    return h;
  }

}
