/*
 * Immutable pair of non-null code and state strings; equals, hashCode and toString are based on
 * both values.
 */
package com.gallavio.domain.mobileconnect;

final class AutoValue_MobileConnectViewModel_CodeState extends MobileConnectViewModel.CodeState {

  private final String code;
  private final String state;

  AutoValue_MobileConnectViewModel_CodeState(
      String code,
      String state) {
    // The fields are checked in declaration order, so a null code is reported even when state is
    // null too.
    if (code == null) {
      throw new NullPointerException("Null code");
    }
    this.code = code;
    if (state == null) {
      throw new NullPointerException("Null state");
    }
    this.state = state;
  }

  /**
   * The accessors are package-private, so only code in this package can read the values.
   */
  @Override
  String code() {
    return code;
  }

  @Override
  String state() {
    return state;
  }

  @Override
  public String toString() {
    return "CodeState{"
        + "code=" + code + ", "
        + "state=" + state
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MobileConnectViewModel.CodeState) {
      MobileConnectViewModel.CodeState that = (MobileConnectViewModel.CodeState) o;
      return (this.code.equals(that.code()))
           && (this.state.equals(that.state()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes code first and then state, so swapping the two strings usually changes the hash.
    int h = 1;
    h *= 1000003;
    h ^= code.hashCode();
    h *= 1000003;
    h ^= state.hashCode();
    return h;
  }

}
