// Stand-in for the host framework's application service (Java, so callers may use both property and getter forms).
package com.genexus.android.core.base.services;

import android.content.Context;

import com.genexus.android.core.application.ApplicationLifecycle;
import com.genexus.android.core.base.metadata.ApplicationDefinition;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.superapps.MiniApp;

public interface IApplication {
	Context getAppContext();
	GenexusApplication getMain();
	ApplicationLifecycle getLifecycle();
	ApplicationDefinition getDefinition();
	ServicesLinker getServicesLinker();
	MiniApp getMiniApp();
	void setMiniApp(MiniApp miniApp);
	void unloadMiniApp();
	boolean hasActiveMiniApp();
}
