package com.gallavio.domain.purchaseuponsignup;

import com.gallavio.client.localization.Localization;
import com.gallavio.functional.Function;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.util.StringUtil;

/**
 * Describes a plan with its name, price, currency and period, for the purchase upon signup
 * screen. The text is "purchase_single_plan_description" with ${PLAN}, ${PRICE}, ${CURRENCY}
 * and ${PERIOD}; the period is the text of "purchase_single_plan_period" for the plan's period
 * (e.g. "month"). The price always shows two decimals.
 */
public class PlanToDescriptionWithPriceAndPeriod implements Function<Plan, String> {

    private final Localization localization;

    private PlanToDescriptionWithPriceAndPeriod(Localization localization) {
        this.localization = localization;
    }

    public static Function<Plan, String> with(Localization localization) {
        return new PlanToDescriptionWithPriceAndPeriod(localization);
    }

    @Override
    public String apply(Plan plan) {
        String price = plan.getPrice() != null ? String.format(java.util.Locale.US, "%.2f", plan.getPrice()) : "";
        String period = plan.getPeriod() != null
                ? localization.getLanguageWithTag("purchase_single_plan_period", plan.getPeriod())
                : "";
        String message = localization.getLanguage("purchase_single_plan_description");
        message = StringUtil.replaceAll(message, "${PLAN}", plan.getDisplayname() != null ? plan.getDisplayname() : plan.getName());
        message = StringUtil.replaceAll(message, "${PRICE}", price);
        message = StringUtil.replaceAll(message, "${CURRENCY}", plan.getCurrency() != null ? plan.getCurrency() : "");
        return StringUtil.replaceAll(message, "${PERIOD}", period);
    }
}
