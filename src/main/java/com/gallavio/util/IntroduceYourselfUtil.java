package com.gallavio.util;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks users with no name in their profile to introduce themselves before an action that shows
 * them to others (joining a family or a label, sharing, editing a shared label).
 */
public class IntroduceYourselfUtil {

    /**
     * Init params of the introduce yourself screen: why it is shown and, for labels, which one.
     */
    public static final String EXTRA_REASON = "EXTRA_INTRODUCE_YOURSELF_REASON";
    public static final String EXTRA_LABEL_TYPE = "EXTRA_LABEL_TYPE";

    public static final String REASON_JOIN_FAMILY = "join_family";
    public static final String REASON_JOIN_LABEL = "join_label";
    public static final String REASON_LABEL_ACTIONS = "label_actions";

    private final Controller controller;

    private IntroduceYourselfUtil(Controller controller) {
        this.controller = controller;
    }

    public static IntroduceYourselfUtil getNewInstance() {
        return new IntroduceYourselfUtil(Controller.getInstance());
    }

    /**
     * True while the profile has neither a first nor a last name.
     */
    public boolean isIntroduceScreenToShow() {
        return new ProfileHelper(controller).shouldTheUserIntroduceHerself();
    }

    public void showIntroduceYourselfForAction(Screen screen, int requestCode, Runnable action) {
        showIntroduceYourselfForAction(screen, requestCode, action, null);
    }

    /**
     * Runs action at once when the user already has a name; otherwise opens the introduce
     * yourself screen and hands it the action.
     */
    public void showIntroduceYourselfForAction(Screen screen, int requestCode, Runnable action,
                                               Map<String, Object> extras) {
        if (!isIntroduceScreenToShow()) {
            action.run();
            return;
        }
        DisplayManager displayManager = controller.getDisplayManager();
        displayManager.showScreenForRunnable(Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID, extras,
                requestCode, screen, action);
    }

    public static Map<String, Object> getExtrasForJoinFamily() {
        Map<String, Object> extras = new HashMap<>();
        extras.put(EXTRA_REASON, REASON_JOIN_FAMILY);
        return extras;
    }

    public static Map<String, Object> getExtrasForJoinLabel(String labelType, String labelName) {
        Map<String, Object> extras = new HashMap<>();
        extras.put(EXTRA_REASON, REASON_JOIN_LABEL);
        extras.put(EXTRA_LABEL_TYPE, labelType);
        extras.put(DisplayManager.EXTRA_LABEL_NAME, labelName);
        return extras;
    }

    public static Map<String, Object> getExtrasForLabelActions(String labelType) {
        Map<String, Object> extras = new HashMap<>();
        extras.put(EXTRA_REASON, REASON_LABEL_ACTIONS);
        extras.put(EXTRA_LABEL_TYPE, labelType);
        return extras;
    }
}
