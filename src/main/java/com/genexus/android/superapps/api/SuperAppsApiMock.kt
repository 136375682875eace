/*
 * Carries the name of a mock object, an optional external object name and the application built
 * for that mock, as an ISuperAppsApiMock.
 */
package com.genexus.android.superapps.api

import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.services.superapps.ISuperAppsApiMock

class SuperAppsApiMock(
    val mockExternalObject: String?,
    val mockSuperAppObject: String,
    val mockApplication: GenexusApplication
): ISuperAppsApiMock {

    /**
     * Used when the mock names no external object; null is passed for it.
     */
    constructor(mockSuperAppObject: String, mockApplication: GenexusApplication)
            : this(null, mockSuperAppObject, mockApplication)

}
