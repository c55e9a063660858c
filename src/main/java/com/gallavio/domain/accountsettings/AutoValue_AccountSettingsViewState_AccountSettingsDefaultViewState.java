/*
 * Holds the nine values of the default account-settings state immutably, giving
 * AccountSettingsDefaultViewState value semantics. The constructor rejects null for each of the
 * five reference fields, so the accessors, equals and hashCode can dereference them without
 * checks. equals compares field by field, through the accessors, against any
 * AccountSettingsDefaultViewState. hashCode folds the same fields in the same order, so states
 * that compare equal also hash equally.
 */
package com.gallavio.domain.accountsettings;

import com.gallavio.functional.Optional;

final class AutoValue_AccountSettingsViewState_AccountSettingsDefaultViewState extends AccountSettingsViewState.AccountSettingsDefaultViewState {

  private final String subscriptionSize;
  private final int subscriptionPercentage;
  private final boolean progressVisible;
  private final String subscriptionSizeUsed;
  private final String subscriptionTrashUsed;
  private final boolean upgradeVisible;
  private final boolean terminateVisible;
  /**
   * Never null after construction; an absent subscription is an empty Optional.
   */
  private final Optional<AccountSettingsViewState.SubscriptionViewState> activeSubscription;
  private final Optional<AccountSettingsViewState.SubscriptionViewState> unactiveSubscription;

  /**
   * The null checks run in parameter order, so the first null argument is the one reported. The
   * primitives need no check. A null Optional is rejected too, so callers must pass an empty
   * Optional for an absent subscription.
   */
  AutoValue_AccountSettingsViewState_AccountSettingsDefaultViewState(
      String subscriptionSize,
      int subscriptionPercentage,
      boolean progressVisible,
      String subscriptionSizeUsed,
      String subscriptionTrashUsed,
      boolean upgradeVisible,
      boolean terminateVisible,
      Optional<AccountSettingsViewState.SubscriptionViewState> activeSubscription,
      Optional<AccountSettingsViewState.SubscriptionViewState> unactiveSubscription) {
    if (subscriptionSize == null) {
      throw new NullPointerException("Null subscriptionSize");
    }
    this.subscriptionSize = subscriptionSize;
    this.subscriptionPercentage = subscriptionPercentage;
    this.progressVisible = progressVisible;
    if (subscriptionSizeUsed == null) {
      throw new NullPointerException("Null subscriptionSizeUsed");
    }
    this.subscriptionSizeUsed = subscriptionSizeUsed;
    if (subscriptionTrashUsed == null) {
      throw new NullPointerException("Null subscriptionTrashUsed");
    }
    this.subscriptionTrashUsed = subscriptionTrashUsed;
    this.upgradeVisible = upgradeVisible;
    this.terminateVisible = terminateVisible;
    if (activeSubscription == null) {
      throw new NullPointerException("Null activeSubscription");
    }
    this.activeSubscription = activeSubscription;
    if (unactiveSubscription == null) {
      throw new NullPointerException("Null unactiveSubscription");
    }
    this.unactiveSubscription = unactiveSubscription;
  }

  // All views immutable data
  @Override
  public String subscriptionSize() {
    return subscriptionSize;
  }

  @Override
  public int subscriptionPercentage() {
    return subscriptionPercentage;
  }

  @Override
  public boolean progressVisible() {
    return progressVisible;
  }

  @Override
  public String subscriptionSizeUsed() {
    return subscriptionSizeUsed;
  }

  @Override
  public String subscriptionTrashUsed() {
    return subscriptionTrashUsed;
  }

  @Override
  public boolean upgradeVisible() {
    return upgradeVisible;
  }

  @Override
  public boolean terminateVisible() {
    return terminateVisible;
  }

  @Override
  public Optional<AccountSettingsViewState.SubscriptionViewState> activeSubscription() {
    return activeSubscription;
  }

  @Override
  public Optional<AccountSettingsViewState.SubscriptionViewState> unactiveSubscription() {
    return unactiveSubscription;
  }

  @Override
  public String toString() {
    // Prints every field in declaration order under the abstract type's simple name, with the
    // Optionals rendered by their own toString.
    return "AccountSettingsDefaultViewState{"
        + "subscriptionSize=" + subscriptionSize + ", "
        + "subscriptionPercentage=" + subscriptionPercentage + ", "
        + "progressVisible=" + progressVisible + ", "
        + "subscriptionSizeUsed=" + subscriptionSizeUsed + ", "
        + "subscriptionTrashUsed=" + subscriptionTrashUsed + ", "
        + "upgradeVisible=" + upgradeVisible + ", "
        + "terminateVisible=" + terminateVisible + ", "
        + "activeSubscription=" + activeSubscription + ", "
        + "unactiveSubscription=" + unactiveSubscription
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    // Identity shortcut before the field-by-field comparison.
    if (o == this) {
      return true;
    }
    // Matches on the abstract type rather than this class, so another implementation whose
    // accessor values are equal also compares equal.
    if (o instanceof AccountSettingsViewState.AccountSettingsDefaultViewState) {
      AccountSettingsViewState.AccountSettingsDefaultViewState that = (AccountSettingsViewState.AccountSettingsDefaultViewState) o;
      // The strings and Optionals use their own equals, and the primitives use ==. For the
      // strings, a null returned by the other object's accessor simply compares unequal.
      return (this.subscriptionSize.equals(that.subscriptionSize()))
           && (this.subscriptionPercentage == that.subscriptionPercentage())
           && (this.progressVisible == that.progressVisible())
           && (this.subscriptionSizeUsed.equals(that.subscriptionSizeUsed()))
           && (this.subscriptionTrashUsed.equals(that.subscriptionTrashUsed()))
           && (this.upgradeVisible == that.upgradeVisible())
           && (this.terminateVisible == that.terminateVisible())
           && (this.activeSubscription.equals(that.activeSubscription()))
           && (this.unactiveSubscription.equals(that.unactiveSubscription()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // the field's hash. Overflow wraps under int arithmetic, and only agreement with equals
    // matters.
    int h = 1;
    h *= 1000003;
    h ^= subscriptionSize.hashCode();
    h *= 1000003;
    // The int field is XORed in directly as its own hash.
    h ^= subscriptionPercentage;
    h *= 1000003;
    // Booleans contribute 1231 for true and 1237 for false, the same values Boolean.hashCode
    // returns.
    h ^= progressVisible ? 1231 : 1237;
    h *= 1000003;
    h ^= subscriptionSizeUsed.hashCode();
    h *= 1000003;
    h ^= subscriptionTrashUsed.hashCode();
    h *= 1000003;
    h ^= upgradeVisible ? 1231 : 1237;
    h *= 1000003;
    h ^= terminateVisible ? 1231 : 1237;
    h *= 1000003;
    // The Optional fields contribute their own hashCode, matching the Optional equals used in
    // equals.
    h ^= activeSubscription.hashCode();
    h *= 1000003;
    h ^= unactiveSubscription.hashCode();
    return h;
  }

}
