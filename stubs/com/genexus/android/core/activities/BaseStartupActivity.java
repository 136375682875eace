// Stand-in for the host framework's startup activity: onCreate runs the startup sequence of its presenter at once.
package com.genexus.android.core.activities;

import android.app.Activity;
import android.os.Bundle;

import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.metadata.IViewDefinition;
import com.genexus.android.core.base.services.Services;
import com.genexus.android.core.init.StartupContract;

public abstract class BaseStartupActivity extends Activity implements StartupContract.View {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GenexusApplication application = Services.Application.getMiniApp() != null ? Services.Application.getMiniApp() : Services.Application.getMain();
		getPresenter(application, false).start();
	}

	@Override
	public void launchEntryScreen(IViewDefinition mainView) {
		if (mainView != null)
			startActivity(IntentFactory.getIntent(this, mainView, com.genexus.android.core.base.metadata.enums.Connectivity.Online, null));
	}

	@Override
	public void closeStartupScreen() {
		finish();
	}

	public abstract StartupContract.Presenter getPresenter(GenexusApplication genexusApplication, boolean handleDeepLink);
}
