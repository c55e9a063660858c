/*
 * Lists the statuses a transfer state can hold; initialState starts at Idle.
 */
package com.gallavio.client.ui.transfer;

public enum TransferStatus {

    Idle,
    Paused,
    Pending,
    Running,
    NoConnection,
    Roaming,
    NeedWifi,
    NeedStorage,
    NeedStorageNoUpgrade,

    AutoPaused
}
