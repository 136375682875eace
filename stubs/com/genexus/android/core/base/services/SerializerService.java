// Stand-in for the host framework's serializer: JSON text to nodes.
package com.genexus.android.core.base.services;

import com.genexus.android.core.base.serialization.INodeCollection;
import com.genexus.android.core.base.serialization.INodeObject;
import com.genexus.android.core.base.serialization.NodeCollection;
import com.genexus.android.core.base.serialization.NodeObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerializerService {
	public INodeObject createNode(String json) {
		try {
			return new NodeObject(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	public INodeCollection createCollection(String json) {
		try {
			return new NodeCollection(new JSONArray(json));
		} catch (JSONException e) {
			return null;
		}
	}
}
