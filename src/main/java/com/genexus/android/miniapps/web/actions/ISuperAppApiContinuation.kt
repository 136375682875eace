/*
 * Resumes a super app API call once an activity returns its result.
 */
package com.genexus.android.miniapps.web.actions

import android.app.Activity
import android.content.Intent

interface ISuperAppApiContinuation {
    fun afterActivityResult(callerActivity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
