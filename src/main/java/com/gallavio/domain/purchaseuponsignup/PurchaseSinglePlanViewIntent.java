package com.gallavio.domain.purchaseuponsignup;

/**
 * The user intents of the purchase upon signup screen: buying the plan shown.
 */
public abstract class PurchaseSinglePlanViewIntent {

    public static PurchaseSinglePlanViewIntent purchase() {
        return new Purchase();
    }

    public static final class Purchase extends PurchaseSinglePlanViewIntent {
        @Override
        public String toString() {
            return "Purchase{}";
        }
    }
}
