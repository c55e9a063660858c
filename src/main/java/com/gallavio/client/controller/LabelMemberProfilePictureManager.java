/*
 * Loads a label member's profile picture as a square drawable, first from a disk cache and then
 * from the server. getProfilePicture concatenates two Maybes, cache first and remote second, so a
 * subscriber can receive up to two pictures; each Maybe completes empty when it has nothing to
 * emit. A successful remote fetch writes the decoded bitmap into the cache, so later calls can
 * emit it from disk before the server answers. Cache files live in a membersPicture folder under
 * the media cache directory and are named by member user id.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.gallavio.client.entity.Member;
import com.gallavio.sapisync.sapi.IProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.ProfilePictureSapiManager;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * This class handles the label member profile picture loading and its cache.
 */
public class LabelMemberProfilePictureManager {

    private static final String TAG_LOG = LabelMemberProfilePictureManager.class.getSimpleName();

    private static final String MEMBER_PICTURE_DIR = "membersPicture";

    private final IProfilePictureSapiManager profilePictureSapiManager;
    private final MediaUtils mediaUtils;

    public LabelMemberProfilePictureManager(IProfilePictureSapiManager profilePictureSapiManager, MediaUtils mediaUtils) {
        this.profilePictureSapiManager = profilePictureSapiManager;
        this.mediaUtils = mediaUtils;
    }

    public static LabelMemberProfilePictureManager getNewInstance() {
        return new LabelMemberProfilePictureManager(
                ProfilePictureSapiManager.getNewInstance(),
                Controller.getInstance().getMediaUtils());
    }

    /**
     * Get the member profile picture. The returned flow emits the cached picture, if any,
     * followed by the picture retrieved from the server, if any
     *
     * @param labelGuid the label guid
     * @param member the member
     * @return the flowable containing the optional profile picture
     */
    public Flowable<Drawable> getProfilePicture(String labelGuid, Member member) {
        // Maybe.concat subscribes to the remote source only after the cache Maybe has finished. If
        // the cache step errors, the flow ends with that error and the server is never asked.
        return Maybe.concat(getProfilePictureFromCache(member), getProfilePictureFromRemote(labelGuid, member))
                .subscribeOn(Schedulers.io());
    }

    private Maybe<Drawable> getProfilePictureFromCache(Member member) {
        return Maybe.<Drawable>create(emitter -> {
            try {
                File file = getCachedFile(member);
                if(file.exists()) {
                    // decodeFile returns null for an undecodable file; that case completes
                    // without a value so the picture is retrieved from the server.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    if(bitmap == null) {
                        emitter.onComplete();
                        return;
                    }
                    // Both sources crop to a centred square using the shorter side. For example, a
                    // 300x200 bitmap gives side 200, and extractThumbnail returns a 200x200 centre
                    // crop.
                    int side = Math.min(bitmap.getWidth(), bitmap.getHeight());

                    emitter.onSuccess(new BitmapDrawable(
                            ThumbnailUtils.extractThumbnail(bitmap, side, side)));
                } else {
                    emitter.onComplete();
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Error getting the profile picture from cache for a label member", e);
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    private Maybe<Drawable> getProfilePictureFromRemote(String labelGuid, Member member) {
        return Maybe.<Drawable>create(emitter -> {
            try {
                byte[] data = profilePictureSapiManager.getLabelMemberProfilePicture(labelGuid, member.getUserId());

                Bitmap bitmap = null;
                BitmapDrawable result = null;

                // A null or zero-length response, or bytes that do not decode, completes empty
                // instead of erroring.
                if(data != null && data.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if(bitmap != null) {
                        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());

                        result = new BitmapDrawable(
                                ThumbnailUtils.extractThumbnail(bitmap, side, side));
                    }
                }

                if(result != null) {
                    // The picture is emitted before the disk write, so the subscriber does not
                    // wait for the cache. Any failure while saving is logged inside
                    // saveProfilePictureIntoCache and never reaches the emitter.
                    emitter.onSuccess(result);
                    // The full decoded bitmap is stored, not the cropped thumbnail, so the cache
                    // path crops it again when it reads the file back.
                    saveProfilePictureIntoCache(bitmap, member);
                } else {
                    emitter.onComplete();
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Error getting the profile picture from server for a label member", e);
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    private void saveProfilePictureIntoCache(Bitmap bitmap, Member member) {
        try {
            File file = getCachedFile(member);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // The file is written as JPEG at quality 100, whatever format the server sent, and
                // BitmapFactory.decodeFile reads it back in the cache path.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Error saving profile picture info cache dir", e);
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ex) {
                    Log.error(TAG_LOG, () -> "Error saving profile picture info cache dir", ex);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error saving profile picture info cache dir", e);
        }
    }

    /**
     * Throws when the folder cannot be created. In the cache path this becomes onError; in the
     * save path it is only logged.
     */
    private File getCachedFile(Member member) throws Exception {
        //Creates the cache directory for storing the picture
        File outputDirDirectory = new File(mediaUtils.getCacheDirectory(), MEMBER_PICTURE_DIR);
        if (!outputDirDirectory.isDirectory()) {
            // File.mkdir creates only the last path segment, so this succeeds only if the media
            // cache directory already exists.
            boolean couldCreateTheDir = outputDirDirectory.mkdir();
            if (!couldCreateTheDir) {
                throw new Exception("Cannot create the cache directory where put the label members picture");
            }
        }

        // The label guid is not part of the file name, so one member shares a single cached
        // picture across all labels, and a later fetch overwrites it.
        return new File(outputDirDirectory, member.getUserId());
    }
}
