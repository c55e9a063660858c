/*
 * Turns bus messages about the family into user notifications. receiveMessage sends family model
 * changes to a comparison of old and new member ids. It sends added-item messages into an Rx
 * subject that drops items not owned by another user and throttles the rest before showing a
 * family wall notification. As written, any number of newly added members produces the single
 * generic plural notification. The filtering and the model comparison run on the thread that
 * delivers the message, since runOnSeparateThread returns false.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.source.family.FamilyItemAdded;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.RXUtils;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Handle changes in a new family model.
 *
 */
public class FamilyModelMessageHandler implements BusMessageHandler {

    private Controller controller;
    private PublishSubject<Long> receivedItemSubject;

    public FamilyModelMessageHandler(Controller controller) {
        this.controller = controller;

        // The pipeline is wired once, here. Each item id pushed by receiveMessage is checked by
        // itemFromOtherMembers, and throttleLast then emits only the latest surviving id per
        // period. For example, three foreign items arriving within the same 10 seconds give one
        // notification, for the third. An error is logged by RXUtils.LOG_ERROR, and in RxJava an
        // error also ends the subscription.
        receivedItemSubject = PublishSubject.create();
        receivedItemSubject.filter(item -> itemFromOtherMembers(item))
                           .throttleLast(getThrottleDelaySeconds(), TimeUnit.SECONDS)
                           .subscribe(this::showNewItemNotification, RXUtils.LOG_ERROR);
    }

    private boolean itemFromOtherMembers(Long item) {
        // Looks the item up in the family plugin's metadata table through the Controller
        // singleton, not through the controller field.
        Tuple newItem = MediaMetadataUtils.retrieveItemTuple(item, Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin().getMetadataTable());
        // getColIndexOrThrow makes a table without an owner column raise here instead of letting
        // the item through.
        int ownerFieldIndex = newItem.getColIndexOrThrow("owner");
        String owner = newItem.getStringFieldOrNullIfUndefined(ownerFieldIndex);

        ProfileHelper profileHelper = new ProfileHelper();
        String myUserId = profileHelper.getConfiguration().getProfileModel().getUserid();
        // An item with no owner, or one owned by the current profile's user id, is filtered out,
        // so users are not notified of their own uploads.
        return owner != null && !owner.equals(myUserId);
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    public void receiveMessage(BusMessage message) {
        if (message instanceof FamilyModelChangeBusMessage) {
            handleFamilyModelChangeBusMessage((FamilyModelChangeBusMessage) message);
        } else if(message instanceof FamilyItemAdded) {
            FamilyItemAdded familyItemAddedMsg = (FamilyItemAdded)message;
            // Item ids are not notified directly; they go through the filtered, throttled subject
            // built in the constructor.
            receivedItemSubject.onNext(familyItemAddedMsg.getItemId());
        }
    }

    /**
     * Handle a FamilyModelChangeBusMessage, notifying members added since the old model.
     */
    private void handleFamilyModelChangeBusMessage(FamilyModelChangeBusMessage message) {
        FamilyModel newModel = message.getNewModel();
        FamilyModel oldModel = message.getOldModel();

        if (oldModel.isEmpty()) {
            // Firt-time retrieved family model. Nothing to notify.
            return;
        }

        // An empty result means no one joined, and nothing is shown.
        Set<String> newIds = newIdsInModel(oldModel, newModel);
        if (!newIds.isEmpty()) {
            notifyNewUsersInFamily(newModel, newIds);
        }
    }

    /**
     * This method returns all the user ids added in the second model.
     */
    protected Set<String> newIdsInModel(FamilyModel oldModel, FamilyModel newModel) {
        Set<String> oldIds = extractUserIds(oldModel);
        Set<String> newIds = extractUserIds(newModel);

        // Set difference: old ids {a, b} and new ids {b, c} leave {c}. Members who left the family
        // are not reported.
        newIds.removeAll(oldIds);
        return newIds;
    }

    private Set<String> extractUserIds(FamilyModel model) {
        // Ids are gathered in a HashSet, so a user id appearing twice in a model counts once.
        Set<String> newIds = new HashSet<String>();
        for (FamilyModel.FamilyMember member : model.getMembers()) {
            newIds.add(member.getUserId());
        }
        return newIds;
    }

    protected void notifyNewUsersInFamily(FamilyModel newModel, Set<String> newUserIds) {
        // Regardless to the number of added members, only the generic notification is shown.
        showNewMembersNotification();
    }

    private FamilyModel.FamilyMember findUserById(String userId, FamilyModel model) {
        for (FamilyModel.FamilyMember member : model.getMembers()) {
            if (member.getUserId().equals(userId)) {
                return member;
            }
        }
        return null;
    }

    protected void showNewMemberNotification(String memberName) {
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationNewMemberInYourFamily(memberName);
    }

    protected void showNewMembersNotification() {
        NotificationController notificationController = new NotificationController(controller);
        notificationController.showNotificationNewMembersInYourFamily();
    }

    protected void showNewItemNotification(Long itemId) {
        controller.getNotificationController().showNotificationNewItemIntoFamilyWall(itemId);
    }

    /**
     * Protected so the throttle period can be changed by overriding. It is read once, when the
     * constructor builds the pipeline.
     */
    protected int getThrottleDelaySeconds() {
        return 10;
    }
}
