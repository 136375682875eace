// Stand-in for the host framework's application service: the host app creates it with its Android application and
// main GenexusApplication, then runs loadMetadata() as the host does at start.
package com.genexus.android.core.base.services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.genexus.android.ContextImpl;
import com.genexus.android.core.application.ApplicationLifecycle;
import com.genexus.android.core.application.DefaultActivityLifecycleCallbacks;
import com.genexus.android.core.base.metadata.ApplicationDefinition;
import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.metadata.loader.ApplicationLoader;
import com.genexus.android.core.base.metadata.loader.LoadResult;
import com.genexus.android.core.superapps.MiniApp;

public class ApplicationService implements IApplication {
	private final Application mContext;
	private final GenexusApplication mMain;
	private final ApplicationLifecycle mLifecycle = new ApplicationLifecycle();
	private final ServicesLinker mLinker = new ServicesLinker();
	private MiniApp mMiniApp;
	Activity mCurrentActivity;

	public ApplicationService(Application context, GenexusApplication main) {
		mContext = context;
		mMain = main;
		context.registerActivityLifecycleCallbacks(new DefaultActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				mCurrentActivity = activity;
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				if (mCurrentActivity == activity)
					mCurrentActivity = null;
			}
		});
		mLifecycle.attach(context);
	}

	/** Loads the main application's metadata and tells the metadata listeners. */
	public LoadResult loadMetadata() {
		LoadResult result = new ApplicationLoader(mMain).loadApplication(new ContextImpl(mContext), mContext, null, null);
		if (result.getCode() == LoadResult.RESULT_OK)
			mLifecycle.notifyMetadataLoadFinished(this);
		return result;
	}

	public Activity getCurrentActivity() { return mCurrentActivity; }

	@Override public Context getAppContext() { return mContext; }
	@Override public GenexusApplication getMain() { return mMain; }
	@Override public ApplicationLifecycle getLifecycle() { return mLifecycle; }
	@Override public ServicesLinker getServicesLinker() { return mLinker; }

	@Override
	public ApplicationDefinition getDefinition() {
		return mMiniApp != null ? mMiniApp.getDefinition() : mMain.getDefinition();
	}

	@Override public MiniApp getMiniApp() { return mMiniApp; }
	@Override public void setMiniApp(MiniApp miniApp) { mMiniApp = miniApp; }
	@Override public void unloadMiniApp() { mMiniApp = null; }
	@Override public boolean hasActiveMiniApp() { return mMiniApp != null; }
}
