// Stand-in for the host framework's startup activity of a regular (native) application.
package com.genexus.android.core.activities;

import com.genexus.android.core.init.RegularStartupContract;

public abstract class StartupActivity extends BaseStartupActivity implements RegularStartupContract.View {
}
