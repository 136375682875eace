// Stand-in for the host framework's marker of an attached Super App API mock.
package com.genexus.android.core.base.services.superapps

interface ISuperAppsApiMock
