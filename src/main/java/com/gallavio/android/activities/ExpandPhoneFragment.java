/*
 * Shows the expand-phone screen and acts as the widget that ExpandPhoneUIController drives. The
 * fragment creates the controller in its constructor and forwards to it the button clicks, every
 * resume and the forced start. The controller calls back through the setters to show or hide
 * panels and set texts. Those setters do nothing when the view does not exist yet or is gone, and
 * they post the change with runOnUiThread, so they can be called from a worker thread. Space
 * computation and the sync check run as AsyncTasks; on HONEYCOMB and later both go through one
 * static serialized executor, which is cleared before each new task is queued.
 */
package com.gallavio.android.activities;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExpandPhoneUIController;
import com.gallavio.client.controller.SpaceSaverInfo;
import com.gallavio.client.ui.ExpandPhoneWidget;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.ClearableSerializedExecutor;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

public class ExpandPhoneFragment extends BasicFragment
implements ExpandPhoneWidget {

    private static final String TAG_LOG = ExpandPhoneFragment.class.getSimpleName();

    private ExpandPhoneUIController expandPhoneController;

    /**
     * Static, so it is shared by every instance, and each construction on HONEYCOMB or later
     * replaces it. It stays null on older versions, where tasks fall back to AsyncTask.execute().
     */
    private static ClearableSerializedExecutor serializedExecutor = null;

    public ExpandPhoneUIController getExpandPhoneController() {
        return expandPhoneController;
    }

    /**
     * The controller receives this fragment as its widget before any view exists, so any callback
     * it makes before onCreateView hits the null-view guards in the setters.
     */
    public ExpandPhoneFragment() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            //Create a clearable serialized executor in order to avoid
            //overloading the executor, the updateClearableSpace task
            //can be called many times
            serializedExecutor = new ClearableSerializedExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        expandPhoneController = new ExpandPhoneUIController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fraexpandphone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        injectClickListenerOnButtons(view);

        // The flag is copied from the host activity's intent extras. When it is true, the flow
        // starts as soon as the view exists, without waiting for the start button. Missing
        // arguments or a missing key both count as false.
        if (getArguments() != null &&
            getArguments().getBoolean(ExpandPhoneActivity.BUNDLE_KEY_FORCE)) {
            onStartPressed();
        }
    }

    private void injectClickListenerOnButtons(View view) {

        // Each button is optional in the layout; a button that is not found simply gets no
        // listener.
        View clearButton = view.findViewById(R.id.expandphone_clear_button);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    askQuestion();
                }
            });
        }

        View startBtn = view.findViewById(R.id.expandphone_welcome_start_btn);
        if (startBtn != null) {
            startBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onStartPressed();
                }
            });
        }
    }

    /**
     * The monitor is notified only after the controller has started the flow.
     */
    private void onStartPressed() {
        expandPhoneController.startFlow();
        notifyStartFlow();
    }

    private void notifyStartFlow() {
        // The key is resolved through the current localization, and the resulting text is passed
        // to the monitor as the activity id, together with the hosting screen.
        final String idLoc = "monitor_tag_activity_free_up_storage_calculating";

        final String id = Controller.getInstance().getLocalization().getLanguage(idLoc);
        // notify to the monitor the beginning of the flow. Referres to this instance
        Controller.getInstance().getMonitor().onActivityResumed(this.getScreen(), id, null);
    }

    private void askQuestion() {
        expandPhoneController.displayClearSpacePopup();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.trace(TAG_LOG, "onresume called");

        // Runs on every resume, not just the first, so returning to this screen also reaches the
        // controller.
        expandPhoneController.onUiReady();
    }

    @SuppressLint("NewApi")
    private void updateClearableSpace() {
        // A fresh task is built for each call because an AsyncTask instance can run only once.
        // onPreExecute and onPostExecute run on the main thread, and only computeSpaceSaverInfo
        // runs on a worker thread. The raw type returns Object, which is cast back to
        // SpaceSaverInfo.
        AsyncTask task = new AsyncTask() {
            protected void onPreExecute() {
                expandPhoneController.onPreComputeFreeableSpace();
            }
            protected SpaceSaverInfo doInBackground(Object[] objects) {
                return expandPhoneController.computeSpaceSaverInfo();
            }
            protected void onPostExecute(Object ob) {
                SpaceSaverInfo spaceInfo = (SpaceSaverInfo)ob;
                // The info is handed over before onPostComputeFreeableSpace, so the post-compute
                // step runs with the new result already delivered.
                expandPhoneController.onReceiveSpaceSaverInfo(spaceInfo);
                expandPhoneController.onPostComputeFreeableSpace();
            }
        };

        /*
         * Notice that, while optionally, we clear any previously scheduled task to
         * avoid having lots of unused enqueued tasks.
         */
        if (serializedExecutor != null) {
            serializedExecutor.clearTasks();
            task.executeOnExecutor(serializedExecutor);
        } else {
            // Below HONEYCOMB there is no shared executor and nothing is cleared, so repeated
            // calls each start their own task.
            task.execute();
        }
    }

    public void setSpaceComputedVisible(boolean visible) {
        setViewVisible(R.id.expandphone_clear_layout, visible);
    }

    public void setCleanupButtonVisible(boolean visible) {
        setViewVisible(R.id.expandphone_clear_button, visible);
    }

    public void launchUpdateSpaceTask() {
        updateClearableSpace();
    }

    @SuppressLint("NewApi")
    public void launchCheckIfSyncIsNeededTask() {
        // Only doInBackground is overridden, so the sync result is produced on a worker thread but
        // never handled on the main thread. The task goes on the same serialized executor as the
        // space computation, and the clearTasks call below applies to both kinds of task.
        AsyncTask task = new AsyncTask() {
            protected Object doInBackground(Object[] objects) {
                return expandPhoneController.checkAndPerformSync();
            }
        };
        if (serializedExecutor != null) {
            serializedExecutor.clearTasks();
            task.executeOnExecutor(serializedExecutor);
        } else {
            task.execute();
        }
    }

    @Override
    public void setExpandPhoneAlertCheckbox(boolean checkEnabled) {
        // Unlike the other setters, this one does not check getView() for null, so it must only be
        // called while the view exists. It also changes the checkbox directly on the calling
        // thread rather than posting the change.
        View v = getView().findViewById(R.id.expandphone_alert_checkbox);
        if(v == null || !(v instanceof CheckBox))
            return;

        ((CheckBox)v).setChecked(checkEnabled);
    }

    /**
     * Returns the screen implementation associated with this UI widget.
     * @return the screen implementation
     */
    public Screen getScreen() {
        // The hosting activity must implement Screen, as ExpandPhoneActivity does; otherwise this
        // cast fails.
        return (Screen)getActivity();
    }

    /**
     * Sets the content of the welcome screen message.
     */
    public void setWelcomeScreenMessage(String message) {
        // The root view is captured now, and the TextView is looked up inside the posted Runnable
        // on the main thread.
        final View v = getView();
        if (v == null) {
            return;
        }
        final String msg = message;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                TextView mex = (TextView)v.findViewById(R.id.expandphone_welcome_message_txt);
                mex.setText(msg);
            }
        });

    }

    public void setCleanupPerformedVisible(boolean visible) {
        setViewVisible(R.id.expandphone_cleanup_performed_layout, visible);
    }

    /**
     * Sets the visibility of the welcome screen panel.
     * @param visible true if the welcome screen must be shown, false otherwise
     */
    public void setWelcomeScreenVisible(boolean visible) {
        setViewVisible(R.id.expandphone_welcome_layout, visible);

    }

    public void setProgressVisible(boolean visible) {
        setViewVisible(R.id.expandphone_progress_layout, visible);
    }

    /**
     * Sets the progress message.
     */
    public void setProgressMessage(String message) {
        final View v = getView();
        if (v == null) {
            return;
        }
        final String msg = message;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                TextView mex = (TextView)v.findViewById(R.id.expandphone_progress_txt);
                mex.setText(msg);
            }
        });
    }

    /**
     * Shared by all the visibility setters. True maps to VISIBLE and false to GONE, so a hidden
     * panel also takes no layout space.
     */
    private void setViewVisible(int viewResourceID, boolean visible) {
        if (getView() == null) {
            return;
        }
        final View v = getView().findViewById(viewResourceID);
        if (v == null) {
            return;
        }
        final boolean visibility = visible;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                v.setVisibility(visibility ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Here the TextView is looked up on the calling thread, and only setText is posted to the main
     * thread.
     */
    public void setFreeableSpaceMessage(String freeableSpaceMessage) {
        if (getView() == null) {
            return;
        }
        final TextView t = (TextView)getView().findViewById(R.id.expandphone_clear_txt);
        if (t == null) {
            return;
        }
        final String s = freeableSpaceMessage;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                t.setText(s);
            }
        });
    }
    public void setCleanupPerformedMessage(String message) {
        if (getView() == null) {
            return;
        }
        final TextView t = (TextView)getView().findViewById(R.id.expandphone_cleanup_performed_txt);
        if (t == null) {
            return;
        }
        final String s = message;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                t.setText(s);
            }
        });
    }

    /**
     * Closes the main activity
     */
    public void closeScreen() {
        // Requires the fragment to be attached; finishing the activity also ends this fragment.
        getActivity().finish();
    }

}
