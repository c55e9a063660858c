package com.gallavio.sync;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The configuration of a sync source: its name, the type of its items, the remote URI of the
 * source on the server, the encoding, the default sync mode and its anchor. It is stored with
 * serialize and read back with deserialize; the anchor object must be set before deserialize.
 */
public class SourceConfig {

    private String name;
    private String type;
    private String remoteUri;
    private String encoding;
    private int syncMode;
    private SyncAnchor syncAnchor;

    public SourceConfig(String name, String type, String remoteUri) {
        this.name = name;
        this.type = type;
        this.remoteUri = remoteUri;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public SyncAnchor getSyncAnchor() {
        return syncAnchor;
    }

    public void setSyncAnchor(SyncAnchor syncAnchor) {
        this.syncAnchor = syncAnchor;
    }

    public void serialize(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(type);
        out.writeUTF(remoteUri);
        out.writeUTF(encoding == null ? "" : encoding);
        out.writeInt(syncMode);
        syncAnchor.serialize(out);
    }

    public void deserialize(DataInputStream in) throws IOException {
        name = in.readUTF();
        type = in.readUTF();
        remoteUri = in.readUTF();
        encoding = in.readUTF();
        syncMode = in.readInt();
        syncAnchor.deserialize(in);
    }
}
