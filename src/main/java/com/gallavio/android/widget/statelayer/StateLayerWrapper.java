/*
 * Holds the state flags of one thumbnail and pushes every change to the BaseStateLayer views it
 * created. Each setter stores its flag and calls refresh, which asks every layer to update. The
 * layers then call back isAnimated and getMarkDrawable to decide whether to blink and what to
 * draw. A layer gets these updates and visibility changes only if it came from
 * createFullStateLayer.
 */
package com.gallavio.android.widget.statelayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jazz.androidsync.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the state marks of one thumbnail and shows them on the state layers it created. Only
 * one mark is drawn: over quota first, then upload, download and the origin service.
 */
public class StateLayerWrapper {

    /**
     * Every layer created here. Entries are added and never removed, so each one keeps receiving
     * refresh and setVisibility calls.
     */
    private final List<BaseStateLayer> layers = new ArrayList<>();

    private boolean overQuota;
    private boolean toUpload;
    private boolean toDownload;
    private boolean uploadAnimation;
    private boolean downloadAnimation;
    private boolean isFacebook;
    private boolean isDropbox;
    private boolean isGmail;
    private boolean isInstagram;

    /**
     * Creates a layer that covers the whole thumbnail.
     */
    public BaseStateLayer createFullStateLayer(Context context) {
        BaseStateLayer layer = new BaseStateLayer(context, this);
        layer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layers.add(layer);
        return layer;
    }

    /**
     * Clears every mark and animation flag with a single refresh at the end, after which the
     * layers draw no mark.
     */
    public void resetMarks() {
        overQuota = false;
        toUpload = false;
        toDownload = false;
        uploadAnimation = false;
        downloadAnimation = false;
        isFacebook = false;
        isDropbox = false;
        isGmail = false;
        isInstagram = false;
        refresh();
    }

    public void setOverQuota(boolean overQuota) {
        this.overQuota = overQuota;
        refresh();
    }

    public void setToUpload(boolean toUpload) {
        this.toUpload = toUpload;
        refresh();
    }

    public void setToDownload(boolean toDownload) {
        this.toDownload = toDownload;
        refresh();
    }

    public void enableUploadAnimation(boolean enable) {
        this.uploadAnimation = enable;
        refresh();
    }

    public void enableDownloadAnimation(boolean enable) {
        this.downloadAnimation = enable;
        refresh();
    }

    public void setIsFacebook(boolean isFacebook) {
        this.isFacebook = isFacebook;
        refresh();
    }

    public void setIsDropbox(boolean isDropbox) {
        this.isDropbox = isDropbox;
        refresh();
    }

    public void setIsGmail(boolean isGmail) {
        this.isGmail = isGmail;
        refresh();
    }

    public void setIsInstagram(boolean isInstagram) {
        this.isInstagram = isInstagram;
        refresh();
    }

    /**
     * This changes the visibility of the layers only, not of the thumbnail under them.
     */
    public void setVisibility(int visibility) {
        for (BaseStateLayer layer : layers) {
            layer.setVisibility(visibility);
        }
    }

    boolean isAnimated() {
        // Over quota never blinks, even with an animation enabled. Otherwise upload comes first:
        // with toUpload set only uploadAnimation counts, and download blinks only when both its
        // flags are set.
        if (overQuota) {
            return false;
        }
        if (toUpload) {
            return uploadAnimation;
        }
        return toDownload && downloadAnimation;
    }

    Drawable getMarkDrawable(Context context) {
        int resId;
        // The first set flag in this order picks the mark. For example, over quota with toUpload
        // and isFacebook shows only the alert icon. With no flag set there is no mark.
        if (overQuota) {
            resId = android.R.drawable.ic_dialog_alert;
        } else if (toUpload) {
            resId = android.R.drawable.stat_sys_upload_done;
        } else if (toDownload) {
            resId = android.R.drawable.stat_sys_download_done;
        } else if (isFacebook) {
            resId = R.drawable.ic_servicesettings_facebook;
        } else if (isDropbox) {
            resId = R.drawable.ic_servicesettings_dropbox;
        } else if (isGmail) {
            resId = R.drawable.ic_servicesettings_gmail;
        } else if (isInstagram) {
            resId = R.drawable.ic_servicesettings_instagram;
        } else {
            return null;
        }
        return ContextCompat.getDrawable(context, resId);
    }

    private void refresh() {
        for (BaseStateLayer layer : layers) {
            layer.refresh();
        }
    }
}
