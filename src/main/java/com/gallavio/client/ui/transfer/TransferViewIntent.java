/*
 * Empty serializable marker intents; the download action processor tells them apart by class and
 * acts on each.
 */
package com.gallavio.client.ui.transfer;

import java.io.Serializable;

public interface TransferViewIntent extends Serializable {

    class ChangeSettingsIntent implements TransferViewIntent {}

    class GetStorageIntent implements TransferViewIntent {}

    class PauseIntent implements TransferViewIntent {}

    class PlayIntent implements TransferViewIntent {}

    class ForcePlayIntent implements TransferViewIntent {}
}
