// Stand-in for the host framework's metadata reader: each definition is a JSON file of the application's metadata.
package com.genexus.android.core.base.metadata.loader;

import android.content.Context;

import com.genexus.android.core.base.metadata.GenexusApplication;
import com.genexus.android.core.base.serialization.INodeObject;
import com.genexus.android.core.base.serialization.NodeObject;
import com.genexus.android.core.base.services.Services;
import com.genexus.android.core.superapps.MiniApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class MetadataLoader {
	private MetadataLoader() { }

	public static INodeObject getDefinition(Context context, String name, GenexusApplication application) {
		return getDefinition(context, name, application, false);
	}

	public static INodeObject getDefinition(Context context, String name, GenexusApplication application, boolean optional) {
		return getLocalFileDefinition(application.getMetadataFile(name), optional);
	}

	/** A definition of the mock application, read from the mini app's files, where the mock metadata is extracted. */
	public static INodeObject getSuperAppMockDefinition(String name, MiniApp miniApp, GenexusApplication mockApp, boolean optional) {
		return getLocalFileDefinition(miniApp.getFiles().get(name), optional);
	}

	public static INodeObject getLocalFileDefinition(File file, boolean optional) {
		if (file == null || !file.isFile()) {
			if (!optional)
				Services.Log.error("MetadataLoader", "Metadata file '" + file + "' not found");
			return null;
		}
		try {
			return new NodeObject(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		} catch (IOException | JSONException e) {
			Services.Log.error("MetadataLoader", "Metadata file '" + file + "' could not be read", e);
			return null;
		}
	}

	/** The object name of a key "Type:Name". */
	public static String getObjectName(String key) {
		return key == null ? null : key.substring(key.indexOf(':') + 1);
	}
}
