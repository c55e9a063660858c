/*
 * Adapts the full source view controller for music: thumbnails show the player state, folders
 * render as row thumbnails, and the multiselect play action follows the selection. Each thumbnail
 * first goes through the parent binding; then, when the marks layer is on and the view supports
 * marking, the item whose key equals the player's current item id is marked by player status,
 * while every other item is marked as not playing. Folder, label and search filters are all
 * reported as supported.
 */
package com.gallavio.android.activities;

import android.app.Activity;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.FolderRowThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.MarkableAsPlaying;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;

import io.reactivex.disposables.Disposable;

public class AndroidMusicFullViewController extends AndroidFullSourceViewController {

    public AndroidMusicFullViewController(AndroidFullSourceView v, Controller c) {
        super(v, c);
    }
    /**
     * Override to set the playing music overlay and status
     */
    @Override
    public Disposable bindMetadataAndLocalThumbnail(ThumbnailView aView, Tuple item, ThumbnailView.BindToken viewToken) {
        // The parent's subscription is returned unchanged; the marking below happens synchronously
        // on top of it.
        Disposable subscription = super.bindMetadataAndLocalThumbnail(aView, item, viewToken);
        if (isMarksLayerOverThumbnailsEnabled() && aView instanceof MarkableAsPlaying) {
            MarkableAsPlaying pview = (MarkableAsPlaying) aView;

            Long aliasId = refreshablePlugin.getItemPlayer().getCurrentItem().getId();

            // item.getKey() is compared with equals against the Long id, so the match is by value.
            if (item.getKey().equals(aliasId)) {
                // Status 2 marks the item as playing, 1 as preparing, and any other value as not
                // playing.
                switch (refreshablePlugin.getItemPlayer().getStatus()) {
                    case 2:
                        pview.markAsPlaying();
                        break;
                    case 1:
                        pview.markAsPreparing();
                        break;
                    default:
                        pview.markAsNonPlaying();
                }
            } else {
                // Every other item is set to not playing, so a view that showed the current item
                // earlier loses its mark when bound to a different one.
                pview.markAsNonPlaying();
            }
        }
        return subscription;
    }

	/** {@inheritDoc} */
	public FolderView createFolderView() {
		return new FolderRowThumbnailView((Activity)this.view.getContainerUiScreen());
	}

    /**
     * Play menu is shown when the number of selected items is > 0.
     */
    @Override
    protected boolean updateActionBarActions() {
        // When the parent returns false the play item is left untouched and false is passed on.
        boolean res = super.updateActionBarActions();
        if (res) {
            // The play item may be absent from the menu, so it is looked up before its visibility
            // is set.
            if(menu.findItem(R.id.menuid_multiselect_play) != null) {
                menu.findItem(R.id.menuid_multiselect_play).setVisible(selectedItemsIds.size() > 0);
            }
            return true;
        }
        return false;
    }

	public boolean supportsFolderFilter() {
		return true;
	}

	public boolean supportsLabelFilter() {
        return true;
    }

    public boolean supportsSearchFilter() {
        return true;
    }
}
