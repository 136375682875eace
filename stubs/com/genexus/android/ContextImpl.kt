// Stand-in for the host framework's GeneXus execution context.
package com.genexus.android

import android.content.Context

class ContextImpl(val context: Context)
