/*
 * Reads the mini app's "webminiapp" definition once, when the object is built, through
 * MetadataLoader. It exposes the entry point URL and the names of the two script objects. Each
 * name falls back to a fixed default when no definition was loaded or no value comes back.
 */
package com.genexus.android.miniapps.web

import android.content.Context
import com.genexus.android.core.base.metadata.loader.MetadataLoader
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.superapps.MiniApp

class WebMiniAppSettings(context: Context, miniApp: MiniApp) {
	companion object {
		private const val CONFIGURATION_FILE = "webminiapp"
		private const val PROPERTY_ENTRY_POINT_URL = "EntryPointURL"
		private const val PROPERTY_SUPERAPP_OBJECT = "SuperAppObjectName"
		private const val PROPERTY_MINIAPP_OBJECT = "MiniAppObjectName"
		private const val DEFAULT_SUPERAPP_OBJECT = "gxsuperapp"
		private const val DEFAULT_MINIAPP_OBJECT = "gxminiapp"
	}

	/**
	 * This is null when the loader returns no definition, and then every property below takes its
	 * null or default branch.
	 */
	private val nodeObject: INodeObject? = MetadataLoader.getDefinition(context, CONFIGURATION_FILE, miniApp)

	/**
	 * This has no default, so the loader treats a null or empty value as invalid metadata.
	 */
	val entryPointUrl: String? = nodeObject?.getString(PROPERTY_ENTRY_POINT_URL)

	val superAppObjectName: String = nodeObject?.optString(PROPERTY_SUPERAPP_OBJECT) ?: DEFAULT_SUPERAPP_OBJECT

	val miniAppObjectName: String = nodeObject?.optString(PROPERTY_MINIAPP_OBJECT) ?: DEFAULT_MINIAPP_OBJECT
}
