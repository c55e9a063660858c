package com.gallavio.ui.blog;

/**
 * The view has shown the outcome of the last action.
 */
final class AutoValue_BlogAction_ActionCompleted extends BlogAction.ActionCompleted {

  AutoValue_BlogAction_ActionCompleted() {
  }

  @Override
  public String toString() {
    return "ActionCompleted{"
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    return o instanceof BlogAction.ActionCompleted;
  }

  @Override
  public int hashCode() {
    int h = 1;
    return h;
  }

}
