/*
 * Immutable value for the subscription part of the account settings state: an active flag, a
 * non-null title and a non-null Optional expiration. equals compares all three through the
 * accessors of any implementation, and hashCode folds them in the same order.
 */
package com.gallavio.domain.accountsettings;

import com.gallavio.functional.Optional;

final class AutoValue_AccountSettingsViewState_SubscriptionViewState extends AccountSettingsViewState.SubscriptionViewState {

  private final boolean isActive;
  private final String title;
  private final Optional<String> expiration;

  AutoValue_AccountSettingsViewState_SubscriptionViewState(
      boolean isActive,
      String title,
      Optional<String> expiration) {
    this.isActive = isActive;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    // Only the Optional wrapper is checked here, not its content.
    if (expiration == null) {
      throw new NullPointerException("Null expiration");
    }
    this.expiration = expiration;
  }

  @Override
  public boolean isActive() {
    return isActive;
  }

  @Override
  public String title() {
    return title;
  }

  @Override
  public Optional<String> expiration() {
    return expiration;
  }

  @Override
  public String toString() {
    return "SubscriptionViewState{"
        + "isActive=" + isActive + ", "
        + "title=" + title + ", "
        + "expiration=" + expiration
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AccountSettingsViewState.SubscriptionViewState) {
      AccountSettingsViewState.SubscriptionViewState that = (AccountSettingsViewState.SubscriptionViewState) o;
      return (this.isActive == that.isActive())
           && (this.title.equals(that.title()))
           && (this.expiration.equals(that.expiration()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing its hash, so the order of
    // the fields affects the result.
    int h = 1;
    h *= 1000003;
    // The boolean contributes 1231 for true and 1237 for false, the same values as
    // Boolean.hashCode.
    h ^= isActive ? 1231 : 1237;
    h *= 1000003;
    h ^= title.hashCode();
    h *= 1000003;
    h ^= expiration.hashCode();
    return h;
  }

}
