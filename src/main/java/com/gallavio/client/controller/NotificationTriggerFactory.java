package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.PlatformFactory;

import java.util.HashMap;

/**
 * The notification triggers of the app, one for each type. The round robin of the native
 * notifications goes through the types in the order of the enum.
 */
public class NotificationTriggerFactory {

    public enum Type {
        EXPAND_PHONE,
        THIS_DEVICE,
        FAMILY,
        MY_CONNECTION,
        BLOG,
        ENABLE_FACE_CONSENT
    }

    /**
     * A new trigger for every type.
     */
    public static HashMap<Type, NotificationTrigger> getNotificationsProvidersMap(Controller controller) {
        HashMap<Type, NotificationTrigger> map = new HashMap<Type, NotificationTrigger>();
        map.put(Type.EXPAND_PHONE, new ExpandPhoneNotifier(controller));
        map.put(Type.THIS_DEVICE, new UnprotectedItemsNotifier(controller));
        map.put(Type.FAMILY, new CreateFamilyNotifier(controller));
        map.put(Type.MY_CONNECTION, new UnconnectedServiceNotifier(controller));
        map.put(Type.BLOG, new CreateBlogNotifier(controller));
        map.put(Type.ENABLE_FACE_CONSENT, new EnableFaceNotifier(controller));
        return map;
    }

    /**
     * Enabled while the user keeps the expand phone alert and the space saver can free more than
     * the threshold of the branding.
     */
    static class ExpandPhoneNotifier extends NotificationTrigger {

        ExpandPhoneNotifier(Controller controller) {
            super(controller, new NotificationTriggerCallback(
                    () -> controller.getNotificationController().showNotificationSpaceSaverNormal(), true));
        }

        @Override
        public void trigger() {
            triggerCallback();
        }

        @Override
        public boolean isEnabled() {
            Configuration configuration = controller.getConfiguration();
            return configuration.isExpandPhoneAlertEnabled()
                    && PlatformFactory.getSpaceSaver().computeSpaceSaverInfo().getSpace()
                        > controller.getCustomization().getExpandPhoneAlertThreshold();
        }
    }

    /**
     * Enabled while the user keeps the family alert and has no family yet.
     */
    static class CreateFamilyNotifier extends NotificationTrigger {

        CreateFamilyNotifier(Controller controller) {
            super(controller, new NotificationTriggerCallback(
                    () -> controller.getNotificationController().showNotificationCreateYourFamily(), true));
        }

        @Override
        public void trigger() {
            triggerCallback();
        }

        @Override
        public boolean isEnabled() {
            return controller.getConfiguration().isFamilyCreateSidemenuAlertCheckBoxStatusEnabled()
                    && !FamilyHelper.getInstance().familyExists();
        }
    }

    /**
     * Enabled while the server supports the blog and the user has not created it yet.
     */
    static class CreateBlogNotifier extends NotificationTrigger {

        CreateBlogNotifier(Controller controller) {
            super(controller, new NotificationTriggerCallback(
                    () -> controller.getNotificationController().showNotificationCreateBlog(), true));
        }

        @Override
        public void trigger() {
            triggerCallback();
        }

        @Override
        public boolean isEnabled() {
            if (!FeaturesHelper.isFeatureSupported(ServerCaps.Feature.BLOGPOST)) {
                return false;
            }
            try {
                return com.gallavio.ui.CompositionRoot.getBlogDomain().getBlog().isEmpty().blockingGet();
            } catch (Exception e) {
                return false;
            }
        }
    }
}
