// Stand-in for the host framework's super apps service contract, which the module implements.
package com.genexus.android.core.base.services;

import android.app.Activity;

import com.genexus.android.core.base.metadata.superapp.api.SuperAppApi;
import com.genexus.android.core.superapps.LoadingOptions;
import com.genexus.android.core.superapps.MiniApp;
import com.genexus.android.core.superapps.MiniAppCollection;
import com.genexus.android.core.superapps.MiniAppStopReason;
import com.genexus.android.core.superapps.SuperAppSettings;
import com.genexus.android.core.superapps.errors.LoadError;
import com.genexus.android.core.superapps.errors.SearchError;
import com.genexus.android.core.superapps.permissions.IMiniAppsPermissionManager;
import com.genexus.android.core.tasking.Task;

public interface ISuperApps {
	SuperAppApi getApi();
	void setApi(SuperAppApi api);
	SuperAppSettings getSettings();
	IMiniAppsPermissionManager getPermissions();
	ISuperAppsPrototyping getPrototyping();
	Task<MiniAppCollection, SearchError> search(String url);
	Task<Boolean, LoadError> load(MiniApp miniApp, LoadingOptions options);
	void exit(Activity activity);
	void exit(Activity activity, MiniAppStopReason reason);
}
