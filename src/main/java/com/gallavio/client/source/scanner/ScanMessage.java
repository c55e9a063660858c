package com.gallavio.client.source.scanner;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * Progress of a media scan of a source: 0 started, 1 completed, 2 first scan import completed.
 */
public class ScanMessage extends BusMessage {

    private final int code;
    private final SourcePlugin sourcePlugin;

    public ScanMessage(int code, SourcePlugin sourcePlugin) {
        this.code = code;
        this.sourcePlugin = sourcePlugin;
    }

    public int getCode() {
        return code;
    }

    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }
}
