/*
 * Holds a super app API method call, its arguments and the bridge promise to settle later.
 */
package com.genexus.android.miniapps.web.actions

import com.genexus.android.core.base.metadata.superapp.api.SuperAppMethod
import de.andycandy.android.bridge.Promise

internal data class DeferredSuperAppWebCall(
    val method: SuperAppMethod,
    val parameters: List<Any>,
    val promise: Promise<Any>
)
