package com.gallavio.ui.blog;

/**
 * Result of ActionCompleted: the view goes back to its idle state.
 */
final class AutoValue_BlogResult_ActionCompletedResult extends BlogResult.ActionCompletedResult {

  AutoValue_BlogResult_ActionCompletedResult() {
  }

  @Override
  public String toString() {
    return "ActionCompletedResult{"
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    return o instanceof BlogResult.ActionCompletedResult;
  }

  @Override
  public int hashCode() {
    int h = 1;
    return h;
  }

}
