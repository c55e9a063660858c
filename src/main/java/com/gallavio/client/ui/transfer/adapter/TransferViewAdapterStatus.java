/*
 * Which transfers an adapter shows: none, uploads, downloads, or both.
 */
package com.gallavio.client.ui.transfer.adapter;

public enum TransferViewAdapterStatus {
    Idle,
    Upload,
    Download,
    UploadAndDownload
}
