/*
 * Immutable value holding the non-null throwable of a failed cancellation; equals, hashCode and
 * toString are all derived from it.
 */
package com.gallavio.domain.accountsettings;

final class AutoValue_AccountSettingsViewState_ErrorDuringCancel extends AccountSettingsViewState.ErrorDuringCancel {

  private final Throwable throwable;

  AutoValue_AccountSettingsViewState_ErrorDuringCancel(
      Throwable throwable) {
    // Null is refused here, so the later methods use throwable without checks.
    if (throwable == null) {
      throw new NullPointerException("Null throwable");
    }
    this.throwable = throwable;
  }

  @Override
  public Throwable throwable() {
    return throwable;
  }

  @Override
  public String toString() {
    return "ErrorDuringCancel{"
        + "throwable=" + throwable
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AccountSettingsViewState.ErrorDuringCancel) {
      AccountSettingsViewState.ErrorDuringCancel that = (AccountSettingsViewState.ErrorDuringCancel) o;
      // Throwable does not override equals, so two of these states are equal only when they hold
      // the very same throwable object.
      return (this.throwable.equals(that.throwable()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= throwable.hashCode();
    return h;
  }

}
