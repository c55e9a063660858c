/*
 * Describes each state of the single-plan purchase screen as its own final subclass: Loading,
 * Ready, Purchasing, PurchaseSuccessful and Error, each built by the matching static factory. Only
 * Ready carries data, the plan description, and its private constructor leaves ready() as the only
 * way to build one. Each factory returns a new object and equals is not overridden, so states are
 * told apart with instanceof, not with equality.
 */
package com.gallavio.domain.purchaseuponsignup;

/**
 * The states of the purchase upon signup screen: loading the plan, showing its description,
 * purchasing it, purchased, or failed.
 */
public abstract class PurchaseSinglePlanViewState {

    public static PurchaseSinglePlanViewState loading() {
        return new Loading();
    }

    public static PurchaseSinglePlanViewState ready(String planDescription) {
        return new Ready(planDescription);
    }

    public static PurchaseSinglePlanViewState purchasing() {
        return new Purchasing();
    }

    public static PurchaseSinglePlanViewState purchaseSuccessful() {
        return new PurchaseSuccessful();
    }

    public static PurchaseSinglePlanViewState error() {
        return new Error();
    }

    public static final class Loading extends PurchaseSinglePlanViewState {
        @Override
        public String toString() {
            return "Loading{}";
        }
    }

    /**
     * The description is stored as given, null included, and shows in toString, e.g. ready("Pro")
     * prints Ready{planDescription=Pro}.
     */
    public static final class Ready extends PurchaseSinglePlanViewState {
        private final String planDescription;

        private Ready(String planDescription) {
            this.planDescription = planDescription;
        }

        public String planDescription() {
            return planDescription;
        }

        @Override
        public String toString() {
            return "Ready{planDescription=" + planDescription + "}";
        }
    }

    public static final class Purchasing extends PurchaseSinglePlanViewState {
        @Override
        public String toString() {
            return "Purchasing{}";
        }
    }

    public static final class PurchaseSuccessful extends PurchaseSinglePlanViewState {
        @Override
        public String toString() {
            return "PurchaseSuccessful{}";
        }
    }

    public static final class Error extends PurchaseSinglePlanViewState {
        @Override
        public String toString() {
            return "Error{}";
        }
    }
}
