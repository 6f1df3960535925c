/*
 * Starts the notification service and then forwards this activity's intent, with its extras and
 * data, to a class resolved from "ui.MainActivity". The ServiceTask created in onCreate is
 * attached in onStart and detached in onStop, and its launchMainActivity hands the extras to
 * handleExtras before routing. The target is launched only when this activity is the task root;
 * otherwise this activity just finishes.
 */
package com.dallania.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.config2.AppRouter;
import app.config2.ServiceTask;

import com.dallania.service.MWCNotificationService;

public class LunchNotification extends Activity {
    public ServiceTask lifecycleCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();

        startService(new Intent(this, MWCNotificationService.class));

        // The same launching intent is reused with only its class and flags changed, so its extras
        // and data reach the target.
        this.lifecycleCallbacks = new ServiceTask() {
            @Override
            public void launchMainActivity()
            {
                LunchNotification activity = LunchNotification.this;
                Intent intent = activity.getIntent();
                Bundle extras = intent.getExtras();
                Uri data = intent.getData();
                activity.lifecycleCallbacks.handleExtras(extras);

                try {
                    String classPath = "ui.MainActivity";


                    Class<?> clazz = AppRouter.resolveClass(classPath, activity);

                    intent.setClass(activity, clazz);

                    // As task root, the new task flags replace this task with the target activity.
                    // Otherwise finishing returns to the activity beneath. If the class cannot be
                    // resolved, nothing is started.
                    if (activity.isTaskRoot()) {
                        intent.setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        );
                        activity.startActivity(intent);
                    } else {
                        activity.finish();
                    }
                } catch (ClassNotFoundException e) {
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // attach and detach are paired with onStart and onStop, so the callbacks are attached only
        // while the activity is started.
        lifecycleCallbacks.attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleCallbacks.detach(this);
    }
}
