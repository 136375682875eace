// Stand-in for the host framework's super apps errors.
package com.genexus.android.core.superapps.errors

enum class LoadError { DOWNLOAD, SIGNATURE, INFORMATION, DYNAMIC_DEPENDENCIES, AUTHORIZATION, RUNTIME }

enum class SearchError { INVALID_REQUEST, INVALID_RESPONSE }
