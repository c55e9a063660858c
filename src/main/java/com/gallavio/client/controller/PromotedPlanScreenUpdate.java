/*
 * Holds what the promoted plan screen shows. The full constructor builds an update carrying a
 * plan, its feature lines and whether other plans exist. The no-argument constructor builds an
 * update with no plan, and its status comes from a subclass. getStatus returns LOADED unless it is
 * overridden, so an update built directly always counts as loaded.
 */
package com.gallavio.client.controller;

import com.gallavio.sapi.models.subscription.Plan;

import java.util.Collections;
import java.util.List;

/**
 * What the promoted plan screen shows: a status, and once loaded the plan with its features.
 */
public class PromotedPlanScreenUpdate {

    /**
     * One line of the plan description.
     */
    public static class VisibleFeature {

        public enum Icon {
            BACKUP,
            FACES,
            EDIT_PICTURES,
            TAGGING,
            ANTIVIRUS,
            MONTAGES,
            TRANSCODING,
            UNLIMITED_STORAGE,
            LIMITED_STORAGE,
            UNDEFINED
        }

        private final String title;
        private final String subtitle;
        private final Icon icon;

        public VisibleFeature(String title, String subtitle, Icon icon) {
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public Icon getIcon() {
            return icon;
        }
    }

    private final Plan plan;
    private final List<VisibleFeature> visibleFeatures;
    /**
     * Whether plans other than the promoted one exist; false for the update built without a plan.
     */
    private final boolean hasOtherPlans;

    /**
     * An update with no plan; subclasses give its status.
     */
    public PromotedPlanScreenUpdate() {
        // An empty list rather than null, so callers can iterate the features of an update that
        // has no plan without a null check.
        this(null, Collections.<VisibleFeature>emptyList(), false);
    }

    public PromotedPlanScreenUpdate(Plan plan, List<VisibleFeature> visibleFeatures, boolean hasOtherPlans) {
        this.plan = plan;
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getVisibleFeatures.
        this.visibleFeatures = visibleFeatures;
        this.hasOtherPlans = hasOtherPlans;
    }

    /**
     * Any update built directly reports LOADED; only an overriding subclass reports another
     * status.
     */
    public Status getStatus() {
        return Status.LOADED;
    }

    public Plan getPlan() {
        return plan;
    }

    public List<VisibleFeature> getVisibleFeatures() {
        return visibleFeatures;
    }

    public boolean hasOtherPlans() {
        return hasOtherPlans;
    }
}
