// Stand-in for the host framework's application metadata object. The host app sets metadataDirectory (where its
// metadata files are) and superAppSettings.
package com.genexus.android.core.base.metadata;

import com.genexus.android.core.base.serialization.INodeObject;
import com.genexus.android.core.base.services.UrlBuilder;
import com.genexus.android.core.superapps.MiniApp;
import com.genexus.android.core.superapps.SuperAppSettings;

import java.io.File;

public class GenexusApplication {
	private String mName = "";
	private String mAppEntry = "";
	private String mApiUri = "";
	private File mMetadataDirectory;
	private INodeObject mProperties;
	private SuperAppSettings mSuperAppSettings = new SuperAppSettings();
	private final ApplicationDefinition mDefinition = new ApplicationDefinition();
	public UrlBuilder UriMaker;

	public String getName() { return mName; }
	public void setName(String name) { mName = name; }
	public String getAppEntry() { return mAppEntry; }
	public void setAppEntry(String appEntry) { mAppEntry = appEntry; }
	public String getApiUri() { return mApiUri; }
	public void setApiUri(String apiUri) { mApiUri = apiUri; }
	public File getMetadataDirectory() { return mMetadataDirectory; }
	public void setMetadataDirectory(File directory) { mMetadataDirectory = directory; }
	public INodeObject getProperties() { return mProperties; }
	public void setProperties(INodeObject properties) { mProperties = properties; }
	public SuperAppSettings getSuperAppSettings() { return mSuperAppSettings; }
	public void setSuperAppSettings(SuperAppSettings settings) { mSuperAppSettings = settings; }
	public ApplicationDefinition getDefinition() { return mDefinition; }

	/** The file of this application's metadata with the given name. */
	public File getMetadataFile(String name) {
		return new File(mMetadataDirectory, name);
	}

	public MiniApp asMiniApp() {
		return (MiniApp) this;
	}
}
