// Stand-in for the host framework's mini app: its search information, its files on disk and its saved preferences.
// MiniApp(id, version) restores what its preferences saved.
package com.genexus.android.core.superapps;

import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.services.Services;
import com.genexus.android.core.base.services.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MiniApp extends GenexusApplication {
	public enum Type { Native, Web }

	private final String mId;
	private final int mVersion;
	private Type mType = Type.Native;
	private String mMetadataRemoteUrl = "";
	private String mSignature = "";
	private final MiniAppFiles mFiles = new MiniAppFiles(this);
	private final MiniAppPreferences mPreferences = new MiniAppPreferences(this);
	private final MiniAppDependencies mDependencies = new MiniAppDependencies();
	private final MiniAppSecurityManager mSecurityManager = new MiniAppSecurityManager(this);

	public MiniApp(String id, int version) {
		mId = id;
		mVersion = version;
		setName(mPreferences.getString(MiniAppPreferences.NAME));
		setAppEntry(mPreferences.getString(MiniAppPreferences.ENTRY));
		setApiUri(mPreferences.getString(MiniAppPreferences.SERVICES_URL));
	}

	/** A mini app as the search service describes it. */
	public static MiniApp fromJSON(JSONObject json) throws JSONException {
		MiniApp miniApp = new MiniApp(json.getString("Id"), json.getInt("Version"));
		miniApp.setName(json.optString("Name"));
		miniApp.setAppEntry(json.optString("Entry"));
		miniApp.setApiUri(json.optString("ServicesURL"));
		miniApp.mType = Type.valueOf(json.optString("Type", Type.Native.name()));
		miniApp.mMetadataRemoteUrl = json.optString("MetadataURL");
		miniApp.mSignature = json.optString("Signature");
		JSONArray dependencies = json.optJSONArray("Dependencies");
		for (int i = 0; dependencies != null && i < dependencies.length(); i++)
			miniApp.mDependencies.modules.add(dependencies.getString(i));
		return miniApp;
	}

	/** The mini apps stored on this device, each at its downloaded version. */
	public static List<MiniApp> getStoredMiniApps() {
		List<MiniApp> miniApps = new ArrayList<>();
		File[] directories = MiniAppFiles.getRootDirectory().listFiles(File::isDirectory);
		if (directories != null)
			for (File directory : directories)
				miniApps.add(new MiniApp(directory.getName(), MiniAppPreferences.getDownloadedVersion(directory.getName())));
		return miniApps;
	}

	/** Deletes this mini app's files and preferences. */
	public void remove() {
		mFiles.deleteAll();
		mPreferences.clear();
	}

	@Override
	public void setApiUri(String apiUri) {
		super.setApiUri(apiUri);
		UriMaker = apiUri == null || apiUri.isEmpty() ? null : new UrlBuilder(apiUri);
	}

	public String getId() { return mId; }
	public int getVersion() { return mVersion; }
	public Type getType() { return mType; }
	public void setType(Type type) { mType = type; }
	public String getMetadataRemoteUrl() { return mMetadataRemoteUrl; }
	public void setMetadataRemoteUrl(String url) { mMetadataRemoteUrl = url; }
	public String getSignature() { return mSignature; }
	public MiniAppFiles getFiles() { return mFiles; }
	public MiniAppPreferences getPreferences() { return mPreferences; }
	public MiniAppDependencies getDependencies() { return mDependencies; }
	public MiniAppSecurityManager getSecurityManager() { return mSecurityManager; }
	public MiniAppSigning getSigning() { return verifier -> verifier.verify(mFiles.getCompressedMetadata(), mSignature); }

	@Override
	public File getMetadataFile(String name) {
		return mFiles.get(name);
	}

	public boolean isCurrentVersionInstalled() {
		String[] extracted = mFiles.getVersionDirectory().list();
		return extracted != null && extracted.length > 0;
	}

	public boolean isCurrentVersionDownloaded() {
		return MiniAppPreferences.getDownloadedVersion(mId) == mVersion && mFiles.getCompressedMetadataLocalFile() != null;
	}

	public boolean isReadyToLaunch() {
		return isCurrentVersionInstalled();
	}

	@Override
	public String toString() {
		return mId + " v" + mVersion + " (" + getName() + ")";
	}

	public interface MiniAppSigning {
		boolean isSignatureValid(ISignatureVerifier verifier);
	}

	public static class MiniAppSecurityManager {
		private final MiniApp mMiniApp;

		MiniAppSecurityManager(MiniApp miniApp) { mMiniApp = miniApp; }

		public void setAccessToken(String token) { mMiniApp.mPreferences.putString(MiniAppPreferences.ACCESS_TOKEN, token); }
		public String getAccessToken() { return mMiniApp.mPreferences.getString(MiniAppPreferences.ACCESS_TOKEN); }
	}

	/** Dynamic feature modules the mini app needs, served by the host's DynamicFeaturesModule. */
	public static class MiniAppDependencies {
		final List<String> modules = new ArrayList<>();

		public boolean areMet() {
			return com.genexus.android.dynamicfeatures.DynamicFeaturesModule.getInstalledModules().containsAll(modules);
		}

		public void installMissing(com.genexus.android.core.superapps.dynamic.OnModuleInstallationCallback callback) {
			List<String> missing = new ArrayList<>(modules);
			missing.removeAll(com.genexus.android.dynamicfeatures.DynamicFeaturesModule.getInstalledModules());
			com.genexus.android.dynamicfeatures.DynamicFeaturesModule.install(missing, callback);
		}

		public void initialize() {
			Services.Log.debug("MiniAppDependencies", "Dependencies ready: " + modules);
		}
	}
}
