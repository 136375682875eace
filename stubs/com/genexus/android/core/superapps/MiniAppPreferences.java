// Stand-in for the host framework's mini app preferences, in SharedPreferences "MiniApp.<id>".
package com.genexus.android.core.superapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.genexus.android.core.base.services.Services;

public class MiniAppPreferences {
	static final String NAME = "Name";
	static final String ENTRY = "Entry";
	static final String SERVICES_URL = "ServicesURL";
	static final String ACCESS_TOKEN = "AccessToken";
	private static final String DOWNLOADED_VERSION = "DownloadedVersion";
	private static final String LAST_USED = "LastUsed";
	private static final String EXTRACTED_MOCK_VERSION = "ExtractedMockVersion";
	private static final String PERMISSION = "Permission.";

	private final MiniApp mMiniApp;

	MiniAppPreferences(MiniApp miniApp) { mMiniApp = miniApp; }

	private static SharedPreferences get(String id) {
		return Services.Application.getAppContext().getSharedPreferences("MiniApp." + id, Context.MODE_PRIVATE);
	}

	static int getDownloadedVersion(String id) {
		return get(id).getInt(DOWNLOADED_VERSION, 0);
	}

	String getString(String key) { return get(mMiniApp.getId()).getString(key, ""); }
	void putString(String key, String value) { get(mMiniApp.getId()).edit().putString(key, value).apply(); }
	void clear() { get(mMiniApp.getId()).edit().clear().apply(); }

	public void saveName() { putString(NAME, mMiniApp.getName()); }
	public void saveEntry() { putString(ENTRY, mMiniApp.getAppEntry()); }
	public void saveServicesUrl() { putString(SERVICES_URL, mMiniApp.getApiUri()); }
	public void updateDownloadedVersion() { get(mMiniApp.getId()).edit().putInt(DOWNLOADED_VERSION, mMiniApp.getVersion()).apply(); }

	public void setLastUsedNow() { get(mMiniApp.getId()).edit().putLong(LAST_USED, System.currentTimeMillis()).apply(); }
	public long getLastUsed() { return get(mMiniApp.getId()).getLong(LAST_USED, 0); }

	public long getExtractedMockVersion() { return get(mMiniApp.getId()).getLong(EXTRACTED_MOCK_VERSION, 0); }
	public void setExtractedMockVersion(long version) { get(mMiniApp.getId()).edit().putLong(EXTRACTED_MOCK_VERSION, version).apply(); }

	public int getPermissionStatus(String permission) {
		return get(mMiniApp.getId()).getInt(PERMISSION + permission, PackageManager.PERMISSION_DENIED);
	}

	public void savePermissionStatus(String permission, int status) {
		get(mMiniApp.getId()).edit().putInt(PERMISSION + permission, status).apply();
	}
}
