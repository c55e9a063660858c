package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's MediaRouteSelector (mediarouter is not served): the control
 * categories of the media routes looked for.
 */
public final class MediaRouteSelector {

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static final class Builder {

        private final List<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(controlCategories);
        }
    }
}
