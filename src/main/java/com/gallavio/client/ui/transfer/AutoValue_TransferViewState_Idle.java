package com.gallavio.client.ui.transfer;

/**
 * The idle state has no fields: every instance equals every other Idle.
 */
final class AutoValue_TransferViewState_Idle extends TransferViewState.Idle {

  AutoValue_TransferViewState_Idle() {
  }

  @Override
  public String toString() {
    return "Idle{"
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TransferViewState.Idle) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    return h$;
  }

}
