/*
 * Base for task builders: withOptions stores the loading options and returns the builder for
 * chaining, and build creates the task from them.
 */
package com.genexus.android.superapps.tasks

import android.content.Context
import com.genexus.android.core.superapps.LoadingOptions

internal abstract class BaseBuilder<T>(protected val context: Context) {
    /**
     * lateinit, so calling build before withOptions throws UninitializedPropertyAccessException.
     */
    protected lateinit var loadingOptions: LoadingOptions

    fun withOptions(options: LoadingOptions): BaseBuilder<T> {
        this.loadingOptions = options
        return this
    }

    abstract fun build(): T
}
