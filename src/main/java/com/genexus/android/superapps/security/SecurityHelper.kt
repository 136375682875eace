/*
 * Shows the super app's configured not-authorized panel and returns whether it could. The panel
 * name comes from super-app settings, and its definition is looked up in the main application.
 * With an Activity context the panel starts at once. Otherwise a one-shot lifecycle listener
 * starts it from the next resumed activity.
 */
package com.genexus.android.superapps.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.genexus.android.core.activities.IntentFactory
import com.genexus.android.core.application.DefaultActivityLifecycleCallbacks
import com.genexus.android.core.base.metadata.enums.Connectivity
import com.genexus.android.core.base.services.Services

class SecurityHelper(private val context: Context) {
    fun handleNotAuthorized(): Boolean {
        val notAuthorizedPanel = Services.SuperApps.settings.getMiniAppNotAuthorizedUI()
        // A null or empty name means no panel is configured, and false tells the caller that
        // nothing was shown.
        if (notAuthorizedPanel.isNullOrEmpty()) {
            return false
        }

        val panelDefinition = Services.Application.main.definition.getView(notAuthorizedPanel)
        if (panelDefinition == null) {
            Services.Log.error("Super App Panel '" + notAuthorizedPanel + "' definition not found")
            return false
        }

        val intent = IntentFactory.getIntent(context, panelDefinition, Connectivity.Online, null)
        if (context is Activity) {
            context.startActivity(intent)
        }
        else {
            Services.Application.lifecycle.addActivityListener(ActivityCallback(intent))
        }

        return true
    }

    private class ActivityCallback(private val intent: Intent) : DefaultActivityLifecycleCallbacks() {
        override fun onActivityResumed(activity: Activity) {
            activity.startActivity(intent)
            // Removed after the first launch so that later resumes do not reopen the panel.
            Services.Application.lifecycle.removeActivityListener(this)
        }
    }
}
