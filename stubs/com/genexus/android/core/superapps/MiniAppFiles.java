// Stand-in for the host framework's mini app files: <files>/miniapps/<id>/<version>.zip (downloaded metadata) and
// <files>/miniapps/<id>/<version>/ (extracted metadata).
package com.genexus.android.core.superapps;

import com.genexus.android.core.base.metadata.loader.MetadataLoader;
import com.genexus.android.core.base.services.Services;

import java.io.File;

public class MiniAppFiles {
	private final MiniApp mMiniApp;
	private File mCompressedMetadata;
	private File mCompressedMockMetadata;

	MiniAppFiles(MiniApp miniApp) { mMiniApp = miniApp; }

	static File getRootDirectory() {
		return new File(Services.Application.getAppContext().getFilesDir(), "miniapps");
	}

	private File getDirectory() {
		return new File(getRootDirectory(), mMiniApp.getId());
	}

	public File getVersionDirectory() {
		File directory = new File(getDirectory(), String.valueOf(mMiniApp.getVersion()));
		directory.mkdirs();
		return directory;
	}

	/** The extracted metadata file with this name. */
	public File get(String fileName) {
		File file = new File(getVersionDirectory(), fileName);
		file.getParentFile().mkdirs();
		return file;
	}

	public File getCompressedMetadata() { return mCompressedMetadata; }
	public void setCompressedMetadata(File file) { mCompressedMetadata = file; }
	public File getCompressedMockMetadata() { return mCompressedMockMetadata; }

	public File getCompressedMetadataLocalFile() {
		File file = new File(getDirectory(), mMiniApp.getVersion() + ".zip");
		return file.exists() ? file : null;
	}

	public boolean downloadCompressedMetadata() {
		File file = new File(getDirectory(), mMiniApp.getVersion() + ".zip");
		if (!Services.HttpService.download(mMiniApp.getMetadataRemoteUrl(), file))
			return false;
		mCompressedMetadata = file;
		return true;
	}

	public void deleteCompressedMetadata() {
		if (mCompressedMetadata != null)
			mCompressedMetadata.delete();
		mCompressedMetadata = null;
	}

	public boolean downloadCompressedMockMetadata(String name) {
		if (mMiniApp.UriMaker == null)
			return false;
		File file = new File(getDirectory(), "mock_" + name + ".zip");
		if (!Services.HttpService.download(mMiniApp.UriMaker.getApplicationMetadataUrl(name), file))
			return false;
		mCompressedMockMetadata = file;
		return true;
	}

	public void deleteCompressedMockMetadata() {
		if (mCompressedMockMetadata != null)
			mCompressedMockMetadata.delete();
		mCompressedMockMetadata = null;
	}

	/** Deletes the extracted files of the object with this name (those whose names start with it). */
	public void deleteExtracted(String name) {
		File[] files = getVersionDirectory().listFiles((dir, fileName) -> fileName.toLowerCase().startsWith(name.toLowerCase()));
		if (files != null)
			for (File file : files)
				file.delete();
	}

	/** Reads the mini app's main properties (<entry>.properties) from its extracted metadata. */
	public void readProperties() {
		mMiniApp.setProperties(MetadataLoader.getLocalFileDefinition(get(mMiniApp.getAppEntry().toLowerCase() + ".properties"), true));
	}

	void deleteAll() {
		deleteRecursively(getDirectory());
	}

	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		file.delete();
	}
}
