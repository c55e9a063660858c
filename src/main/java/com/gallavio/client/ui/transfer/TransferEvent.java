/*
 * Carries one transfer notification as public final fields: whether it is a start, progress or end
 * event, the item involved, and the progress.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.engine.Progress;

public class TransferEvent {

    public enum Type {
        START,
        PROGRESS,
        END
    }

    public final Type type;
    public final ItemInfo itemInfo;
    public final Progress progress;


    public TransferEvent(Type type, ItemInfo itemInfo, Progress progress) {

        this.type = type;
        this.itemInfo = itemInfo;
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "TransferEvent{" +
                "type=" + type +
                ", itemInfo=" + itemInfo +
                ", progress=" + progress +
                '}';
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        // Uses getClass, so an instance of a subclass never equals a plain TransferEvent.
        if (o == null || getClass() != o.getClass()) return false;

        TransferEvent that = (TransferEvent) o;

        if (type != that.type) return false;

        if (itemInfo != null ? !itemInfo.equals(that.itemInfo) : that.itemInfo != null)
            return false;

        return (progress != null ? progress.equals(that.progress) : that.progress == null);
    }

    @Override
    public int hashCode() {

        // With all three fields null the hash is 0. Otherwise each step is result times 31 plus
        // the next field's hash, so field order changes the value.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (itemInfo != null ? itemInfo.hashCode() : 0);
        result = 31 * result + (progress != null ? progress.hashCode() : 0);
        return result;
    }
}
