/*
 * Turns a stream of transfer view states into one card inside this FrameLayout, and turns taps on
 * that card back into intents. bind(ITransferViewModel) subscribes to the model's states on the
 * main thread. For each state, render picks a cached view holder and a cached renderer by the
 * state's concrete class, lets the renderer fill the holder and subscribe its clicks into
 * intentsSubject, then swaps the holder's view in as the only child. The two maps are filled on
 * first use and never cleared. Disposing the view completes intentsSubject, which ends the intents
 * stream.
 */
package com.gallavio.android.widget.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.transfer.ITransferView;
import com.gallavio.client.ui.transfer.ITransferViewModel;
import com.gallavio.client.ui.transfer.TransferViewIntent;
import com.gallavio.client.ui.transfer.TransferViewState;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public abstract class TransferView extends FrameLayout implements ITransferView, Disposable {

    /**
     * The single outlet for user intents. Renderers pipe their click streams into it, intents()
     * exposes it, and its completion also serves as this view's disposed flag.
     */
    protected final PublishSubject<TransferViewIntent> intentsSubject = PublishSubject.create();

    private final Screen screen;

    // View holders and renderers are created lazily and cached per state class
    private final Map<Class<? extends TransferViewState>, TransferViewHolder> viewHolders = new HashMap<>();
    /**
     * Keyed by concrete state class. A state that matches no renderer is stored with a null value,
     * so it is not looked up again and states of that class are never drawn.
     */
    private final Map<Class<? extends TransferViewState>, TransferViewHolderRenderer> viewHolderRenderers = new HashMap<>();

    public TransferView(Context context, Screen screen) {
        super(context);
        this.screen = screen;
    }

    /**
     * Subclasses may override these three hooks to supply the renderer for Pending, Running or
     * Paused states. The returned renderer's type parameter must match that state, because render
     * is called through the raw interface and the generated bridge method casts the state.
     */
    protected TransferViewHolderRenderer getPendingRenderer() {
        return new TransferViewHolderRenderer_Pending();
    }

    protected TransferViewHolderRenderer getRunningRenderer() {
        return new TransferViewHolderRenderer_Running();
    }

    protected TransferViewHolderRenderer getPausedRenderer() {
        return new TransferViewHolderRenderer_Paused();
    }

    @Override
    public Observable<TransferViewIntent> intents() {
        return intentsSubject;
    }

    /**
     * Completing the subject ends every observer of intents(). After that, a completed
     * PublishSubject ignores any further clicks pushed into it.
     */
    @Override
    public void dispose() {
        intentsSubject.onComplete();
    }

    /**
     * True once intentsSubject has completed, which dispose() does; no other state is checked.
     */
    @Override
    public boolean isDisposed() {
        return intentsSubject.hasComplete();
    }

    /**
     * Returns one handle for the whole binding: the state subscription plus this view itself.
     */
    protected Disposable bind(ITransferViewModel transferViewModel) {
        CompositeDisposable subscription = new CompositeDisposable();

        // States are moved to the main thread because render adds and removes Android views.
        // Errors go to RXUtils.LOG_ERROR, and any error still ends this subscription.
        subscription.add(transferViewModel.states()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render, RXUtils.LOG_ERROR));

        // Adding this view means that disposing the composite also calls dispose() above.
        subscription.add(this);

        return subscription;
    }

    /**
     * Example: a first Running state inflates a new holder and creates a Running renderer, and
     * both are cached under the Running class. A later Running state reuses both and only
     * refreshes the texts and progress.
     */
    private void render(TransferViewState state) {
        TransferViewHolder transferViewHolder = getTransferViewHolder(state.getClass());
        TransferViewHolderRenderer transferViewHolderRenderer = getTransferViewHolderRenderer(state);

        // A null renderer means the state matched none of the known classes. The holder was still
        // created and cached, but nothing is drawn and the current child stays.
        if (transferViewHolderRenderer != null) {
            transferViewHolderRenderer.render(state, transferViewHolder);
            switchToView(transferViewHolder.getView());
        }
    }

    /**
     * Each state class has its own inflated layout, so a change of state class replaces the child.
     * The identity check keeps a repeated state of the same class from removing and re-adding the
     * same view.
     */
    private void switchToView(View view) {
        if (getChildAt(0) != view) {
            removeAllViews();
            addView(view);
        }
    }

    /**
     * Holders are never shared between state classes, so what one renderer sets on its views does
     * not carry over into another state's card.
     */
    private TransferViewHolder getTransferViewHolder(Class<? extends TransferViewState> transferViewStateClass) {
        if (viewHolders.containsKey(transferViewStateClass)) {
            return viewHolders.get(transferViewStateClass);
        } else {
            TransferViewHolder transferViewHolder = createTransferViewHolder();
            viewHolders.put(transferViewStateClass, transferViewHolder);
            return transferViewHolder;
        }
    }

    private TransferViewHolder createTransferViewHolder() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout is attached only later, when switchToView
        // adds it.
        return new TransferViewHolder(screen, layoutInflater.inflate(R.layout.vwtransfer, null));
    }

    /**
     * The renderer is cached under state.getClass(), while createTransferViewHolderRenderer
     * matches with instanceof. A subclass of a known state therefore gets the parent's renderer
     * but its own cache entry and holder.
     */
    private TransferViewHolderRenderer getTransferViewHolderRenderer(TransferViewState state) {
        Class<? extends TransferViewState> transferviewStateClass = state.getClass();
        if (viewHolderRenderers.containsKey(transferviewStateClass)) {
            return viewHolderRenderers.get(transferviewStateClass);
        } else {
            TransferViewHolderRenderer transferViewHolderRenderer = createTransferViewHolderRenderer(state);
            viewHolderRenderers.put(transferviewStateClass, transferViewHolderRenderer);
            return transferViewHolderRenderer;
        }
    }

    /**
     * The first matching check wins. Pending, Running and Paused go through the overridable hooks;
     * the other states get fixed renderers. Any other state yields null.
     */
    private TransferViewHolderRenderer createTransferViewHolderRenderer(final TransferViewState state) {
        TransferViewHolderRenderer transferViewHolderRenderer = null;
        if (state instanceof TransferViewState.Idle) {
            transferViewHolderRenderer = new TransferViewHolderRenderer_Idle();
        } else if (state instanceof TransferViewState.Pending) {
            transferViewHolderRenderer = getPendingRenderer();
        } else if (state instanceof TransferViewState.Running) {
            transferViewHolderRenderer = getRunningRenderer();
        } else if (state instanceof TransferViewState.NoConnection) {
            transferViewHolderRenderer = new TransferViewHolderRenderer_NoConnection();
        } else if (state instanceof TransferViewState.Roaming) {
            transferViewHolderRenderer = new TransferViewHolderRenderer_Roaming();
        } else if (state instanceof TransferViewState.NeedWifi) {
            transferViewHolderRenderer = new TransferViewHolderRenderer_NeedWifi();
        } else if (state instanceof TransferViewState.NeedStorage) {
            transferViewHolderRenderer = new TransferViewHolderRenderer_NeedStorage();
        } else if (state instanceof TransferViewState.NeedStorageNoUpgrade) {
            transferViewHolderRenderer = new TransferViewHolderRenderer_NeedStorageNoUpgrade();
        } else if (state instanceof TransferViewState.Paused) {
            transferViewHolderRenderer = getPausedRenderer();
        } else if (state instanceof TransferViewState.AutoPaused) {
            transferViewHolderRenderer = new TransferViewHolderRenderer_AutoPaused();
        }

        return transferViewHolderRenderer;
    }

    protected interface TransferViewHolderRenderer<T extends TransferViewState> {
        void render(T state, TransferViewHolder viewHolder);
    }

    private class TransferViewHolderRenderer_Idle implements TransferViewHolderRenderer<TransferViewState.Idle> {

        @Override
        public void render(TransferViewState.Idle state, TransferViewHolder viewHolder) {
            // The card becomes INVISIBLE, not GONE, so it keeps its layout space while idle.
            viewHolder.setVisible(false);
        }
    }

    private class TransferViewHolderRenderer_Pending implements TransferViewHolderRenderer<TransferViewState.Pending> {

        @Override
        public void render(TransferViewState.Pending state, TransferViewHolder viewHolder) {
            viewHolder.setTitle(state.title());
            viewHolder.setSubtitle(state.fileName());
            viewHolder.setDetails(state.details());
            viewHolder.setProgressBarVisible(true);
            // A pending transfer has no fraction yet, so the bar spins. The subtitle here is the
            // file name rather than a separate subtitle field.
            viewHolder.setProgressBarIndeterminate(true);
            viewHolder.setThumbnail(state.mediaType(), state.fileName(), state.thumbnailPath(), state.fileSize());
            viewHolder.setThumbnailOverlayVisible(false);
            viewHolder.setErrorImageVisible(false);
            viewHolder.showPauseControlButton();
            // Each render subscribes the pause button's clicks again, mapping every click to a
            // PauseIntent delivered through intents().
            viewHolder.controlPauseButtonClicks()
                    .map(o -> new TransferViewIntent.PauseIntent())
                    .subscribe(intentsSubject);
        }
    }

    private class TransferViewHolderRenderer_Running implements TransferViewHolderRenderer<TransferViewState.Running> {

        @Override
        public void render(TransferViewState.Running state, TransferViewHolder viewHolder) {
            viewHolder.setTitle(state.title());
            viewHolder.setSubtitle(state.fileName());
            viewHolder.setDetails(state.details());
            viewHolder.setProgressBarVisible(true);
            // The bar is made determinate first; setProgress then turns it back to indeterminate
            // if the state carries no progress.
            viewHolder.setProgressBarIndeterminate(false);
            viewHolder.setProgress(state.progress());
            viewHolder.setThumbnail(state.mediaType(), state.fileName(), state.thumbnailPath(), state.fileSize());
            viewHolder.setThumbnailOverlayVisible(false);
            viewHolder.setErrorImageVisible(false);
            viewHolder.showPauseControlButton();
            viewHolder.controlPauseButtonClicks()
                    .map(o -> new TransferViewIntent.PauseIntent())
                    .subscribe(intentsSubject);
        }
    }

    /**
     * Paused and AutoPaused share the same set of texts, hidden bar, overlay and resume button.
     * They differ only in the intent a resume click emits.
     */
    private class TransferViewHolderRenderer_Paused implements TransferViewHolderRenderer<TransferViewState.Paused> {

        @Override
        public void render(TransferViewState.Paused state, TransferViewHolder viewHolder) {
            viewHolder.setTitle(state.title());
            viewHolder.setSubtitle(state.subtitle());
            viewHolder.setDetails(state.details());
            viewHolder.setProgressBarVisible(false);
            viewHolder.setThumbnail(state.mediaType(), state.fileName(), state.thumbnailPath(), state.fileSize());
            viewHolder.setThumbnailOverlayVisible(true);
            viewHolder.showResumeControlButton();
            // Here a resume click yields PlayIntent; on the auto-paused card the same button
            // yields ForcePlayIntent.
            viewHolder.controlResumeButtonClicks()
                    .map(o -> new TransferViewIntent.PlayIntent())
                    .subscribe(intentsSubject);
        }
    }

    private class TransferViewHolderRenderer_AutoPaused implements TransferViewHolderRenderer<TransferViewState.AutoPaused> {

        @Override
        public void render(TransferViewState.AutoPaused state, TransferViewHolder viewHolder) {
            viewHolder.setTitle(state.title());
            viewHolder.setSubtitle(state.subtitle());
            viewHolder.setDetails(state.details());
            viewHolder.setProgressBarVisible(false);
            viewHolder.setThumbnail(state.mediaType(), state.fileName(), state.thumbnailPath(), state.fileSize());
            viewHolder.setThumbnailOverlayVisible(true);
            viewHolder.showResumeControlButton();
            viewHolder.controlResumeButtonClicks()
                    .map(o -> new TransferViewIntent.ForcePlayIntent())
                    .subscribe(intentsSubject);
        }
    }

    /**
     * NoConnection, Roaming, NeedWifi, NeedStorage and NeedStorageNoUpgrade all hide both control
     * buttons and show an error image over the thumbnail. Of these, only Roaming, NeedWifi and
     * NeedStorage turn a card click into an intent.
     */
    private class TransferViewHolderRenderer_NoConnection implements TransferViewHolderRenderer<TransferViewState.NoConnection> {

        @Override
        public void render(TransferViewState.NoConnection state, TransferViewHolder viewHolder) {
            viewHolder.setTitle(state.title());
            viewHolder.setSubtitle(state.subtitle());
            viewHolder.setDetails(state.details());
            viewHolder.setProgressBarVisible(false);
            viewHolder.setThumbnail(state.mediaType(), state.fileName(), state.thumbnailPath(), state.fileSize());
            viewHolder.setThumbnailOverlayVisible(true);
            viewHolder.setErrorImageVisible(true);
            viewHolder.hideControlButtons();
            viewHolder.setErrorImage(R.drawable.sidemenu_error_data);
        }
    }

    private class TransferViewHolderRenderer_Roaming implements TransferViewHolderRenderer<TransferViewState.Roaming> {

        @Override
        public void render(TransferViewState.Roaming state, TransferViewHolder viewHolder) {
            viewHolder.setTitle(state.title());
            viewHolder.setSubtitle(state.subtitle());
            viewHolder.setDetails(state.details());
            viewHolder.setProgressBarVisible(false);
            viewHolder.setThumbnail(state.mediaType(), state.fileName(), state.thumbnailPath(), state.fileSize());
            viewHolder.setThumbnailOverlayVisible(true);
            viewHolder.setErrorImageVisible(true);
            viewHolder.hideControlButtons();
            viewHolder.setErrorImage(R.drawable.sidemenu_error_data);
            // A tap anywhere on the card, rather than on a button, asks to change settings.
            viewHolder.cardClicks()
                    .map(o -> new TransferViewIntent.ChangeSettingsIntent())
                    .subscribe(intentsSubject);
        }
    }

    /**
     * Matches the roaming card except for the Wi-Fi error image; a card click also maps to
     * ChangeSettingsIntent.
     */
    private class TransferViewHolderRenderer_NeedWifi implements TransferViewHolderRenderer<TransferViewState.NeedWifi> {

        @Override
        public void render(TransferViewState.NeedWifi state, TransferViewHolder viewHolder) {
            viewHolder.setTitle(state.title());
            viewHolder.setSubtitle(state.subtitle());
            viewHolder.setDetails(state.details());
            viewHolder.setProgressBarVisible(false);
            viewHolder.setThumbnail(state.mediaType(), state.fileName(), state.thumbnailPath(), state.fileSize());
            viewHolder.setThumbnailOverlayVisible(true);
            viewHolder.setErrorImageVisible(true);
            viewHolder.hideControlButtons();
            viewHolder.setErrorImage(R.drawable.sidemenu_error_wifi);
            viewHolder.cardClicks()
                    .map(o -> new TransferViewIntent.ChangeSettingsIntent())
                    .subscribe(intentsSubject);
        }
    }

    private class TransferViewHolderRenderer_NeedStorage implements TransferViewHolderRenderer<TransferViewState.NeedStorage> {

        @Override
        public void render(TransferViewState.NeedStorage state, TransferViewHolder viewHolder) {
            viewHolder.setTitle(state.title());
            viewHolder.setSubtitle(state.subtitle());
            viewHolder.setDetails(state.details());
            viewHolder.setProgressBarVisible(false);
            viewHolder.setThumbnail(state.mediaType(), state.fileName(), state.thumbnailPath(), state.fileSize());
            viewHolder.setThumbnailOverlayVisible(true);
            viewHolder.setErrorImageVisible(true);
            viewHolder.hideControlButtons();
            viewHolder.setErrorImage(R.drawable.sidemenu_error_storage);
            // Here a card click asks for more storage with GetStorageIntent.
            viewHolder.cardClicks()
                    .map(o -> new TransferViewIntent.GetStorageIntent())
                    .subscribe(intentsSubject);
        }
    }

    /**
     * Uses the same error layout as NeedStorage but subscribes no clicks, so tapping this card
     * emits nothing.
     */
    private class TransferViewHolderRenderer_NeedStorageNoUpgrade implements TransferViewHolderRenderer<TransferViewState.NeedStorageNoUpgrade> {

        @Override
        public void render(TransferViewState.NeedStorageNoUpgrade state, TransferViewHolder viewHolder) {
            viewHolder.setTitle(state.title());
            viewHolder.setSubtitle(state.subtitle());
            viewHolder.setDetails(state.details());
            viewHolder.setProgressBarVisible(false);
            viewHolder.setThumbnail(state.mediaType(), state.fileName(), state.thumbnailPath(), state.fileSize());
            viewHolder.setThumbnailOverlayVisible(true);
            viewHolder.setErrorImageVisible(true);
            viewHolder.setErrorImage(R.drawable.sidemenu_error_storage);
            viewHolder.hideControlButtons();
        }
    }
}
