/*
 * Backs a screen that lists the members of one label and offers actions on it. The label and its
 * owner are loaded on first use and cached for the life of the controller, so later changes to
 * them are not seen by this instance. Member lists are read on the io scheduler and handed to the
 * view on the main thread as a new MemberAdapter. Leave, unshare and collaboration changes go to a
 * LabelActionsHandler built per call from the label's source plugin and the view's screen, and
 * their errors are logged, not thrown.
 */
package com.gallavio.android.controller;

import com.gallavio.android.adapters.MemberAdapter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.entity.Member;
import com.gallavio.client.monitor.LabelsSharingReporter;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.dal.ILabelUsersRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LabelMembersViewController {

    private static final String TAG_LOG = LabelMembersViewController.class.getSimpleName();

    private Controller controller;

    private Long labelId;

    private LabelMembersView view;

    private ILabelUsersRepository labelUsersRepository;

    private Label label;
    private Member labelOwner;

    public static LabelMembersViewController getNewInstance(LabelMembersView view, Long labelId){
        return new LabelMembersViewController(view,labelId,Controller.getInstance(), LabelUsersRepository.getInstance());
    }

    private LabelMembersViewController(LabelMembersView view, Long labelId, Controller controller, ILabelUsersRepository labelUsersRepository){
        this.view = view;
        this.labelId = labelId;
        this.controller = controller;
        this.labelUsersRepository = labelUsersRepository;
    }


    public void updateMembers(){
        Observable.fromCallable(() -> getMembers())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(members -> {
                    // getLabel runs here on the main thread and may load the label on first use.
                    view.setAdapter(new MemberAdapter(members,getLabel().getGuid()));
                }, throwable -> {
                    Log.error(TAG_LOG, () -> "error updating members", throwable);
                });
    }

    public boolean isCurrentUserTheLabelOwner() {
        // Any failure, including a missing owner or profile, is logged and reported as false, so
        // callers see errors as "not the owner".
        try {
            Member owner = getLabelOwner();
            String currentUserId = controller.getConfiguration().getProfileModel().getUserid();

            return owner.getUserId().equals(currentUserId);
        } catch(Exception e) {
            Log.error(TAG_LOG, () -> "Error in isCurrentUserTheLabelOwner: return false", e);
        }
        return false;
    }

    public boolean canUserChangeCollaborationFlag() {
        boolean isCollaborativeEnabled = CollaborativeLabelsManager.isCollaborativeLabelEnabled();
        Label label = getLabel();

        boolean result;
        // A DEFAULT-origin label qualifies only if collaborative labels are enabled and it has
        // been shared; any other origin must be SHARED. E.g. an unshared DEFAULT label gives false
        // even with the feature enabled.
        if(label.getOrigin().equals(Labels.Origin.DEFAULT.toString())) {
            result = isCollaborativeEnabled && label.haveBeenShared();
        } else {
            result = isCollaborativeEnabled && label.getOrigin().equals(Labels.Origin.SHARED.toString());
        }
        return result;
    }

    public boolean isLabelCollaborative() {
        return getLabel().isCollaborative();
    }

    public void leaveLabel(Runnable successLeave) {
        try {
            Label label = getLabel();
            LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
            // The handler asks for confirmation before leaving; successLeave is passed on to it
            // rather than run here.
            labelActionsHandler.askConfirmationAndLeaveLabel(label , successLeave);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error leaving label " + labelId, e);
        }
    }

    public void removeShareLabel(Runnable successRemove) {
        try {
            Label label = getLabel();
            LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
            // Sharing analytics events raised by the handler are reported under this class's log
            // tag.
            labelActionsHandler.removeShareLabel(label, ((eventName, eventExtra) -> {
                LabelsSharingReporter.reportAnalytics(eventName,eventExtra,TAG_LOG);
            }),successRemove);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error un-sharing label " + labelId, e);
        }
    }

    public String getLabelType(){
        return getLabel().getLabelType();
    }

    public String getLabelName(){
        return getLabel().getShortName();
    }


    public void setCollaborative(boolean isCollaborative){
        try {
            Label label = getLabel();
            LabelActionsHandler labelActionsHandler = getActionHandlerForLabel(label);
            labelActionsHandler.setLabelCollaborative(label, isCollaborative, true);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error changing collaboration for label " + labelId, e);
        }
    }

    /**
     * Any repository failure is logged and turned into an empty list, so the view shows no members
     * instead of receiving an error.
     */
    private List<? extends Member> getMembers(){
        try {
            return LabelUsersRepository.getInstance().getAllByLabelId(labelId);
        } catch (Exception e) {
            Log.error(TAG_LOG,() -> "unable to get members for label");
            return new ArrayList<>();
        }
    }

    private LabelActionsHandler getActionHandlerForLabel(Label label) {
        Labels labels = controller.getLabels();
        SourcePlugin sourcePlugin = labels.getSourcePluginForLabel(Controller.getInstance().getRefreshablePluginManager(), label);
        return new LabelActionsHandler(controller, sourcePlugin, view.getScreen());
    }

    private Label getLabel(){
        // A null result is not cached, so the lookup is retried on the next call; a found label is
        // kept from then on.
        if(label == null) {
            label = controller.getLabels().getLabel(labelId);
        }
        return label;
    }

    private Member getLabelOwner() throws IOException {
        // Cached like the label; an IOException from the repository propagates to the caller.
        if(labelOwner == null) {
            labelOwner = labelUsersRepository.getLabelOwner(labelId);
        }
        return labelOwner;
    }


    public interface LabelMembersView {
        void setAdapter(MemberAdapter adapter);
        Screen getScreen();
    }
}
