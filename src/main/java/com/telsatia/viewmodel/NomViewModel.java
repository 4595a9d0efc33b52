/*
 * Declares the contract for view models: per-tag stop, restart and change-listener registration,
 * plus the callback interfaces. The abstract listener classes hold an Activity weakly and pass
 * callbacks on to its UI thread.
 */
package com.telsatia.viewmodel;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Set;

public interface NomViewModel {
    void stop(Object tag);
    void restart(Object tag);
    void onChange(Object tag, OnChangeListener listener);
    void onFirstLoad(Object tag, OnChangeListener listener);
    void resetChangeHandlers(Object tag);
    void resetAllChangeHandlers();

    interface OnChangeListener {
        void onChange();
    }

    interface OnDemandLoader {
        void loadFromServer();
    }

    interface UserPropsContainer {
        Set<JSONUserPropsViewModel> getUserPropsViewModels();
    }

    abstract class OnUiListener {
        /**
         * Weak, so a waiting listener does not keep a finished activity alive; once the activity
         * is collected, actions are dropped without notice.
         */
        protected final WeakReference<Activity> activity;
        protected OnUiListener(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        protected void runOnUiThread(Runnable action) {
            Activity activityRef = activity.get();
            if (activityRef != null) {
                activityRef.runOnUiThread(action);
            }
        }
    }

    abstract class OnUiChangeListener extends OnUiListener
            implements OnChangeListener {
        protected OnUiChangeListener(Activity activity) {
            super(activity);
        }

        public abstract void onUiChange();

        @Override
        public void onChange() {
            // Runs onUiChange on the activity's UI thread; if the activity is gone, the change is
            // ignored rather than run on the calling thread.
            Activity activityRef = activity.get();
            if (activityRef != null) {
                activityRef.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUiChange();
                    }
                });
            }
        }
    }
}
