package android.support.v7.app;

/**
 * Stand-in for mediarouter-v7's MediaRouteDialogFactory (mediarouter is not served): makes the
 * dialog fragment the cast button opens.
 */
public class MediaRouteDialogFactory {

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
