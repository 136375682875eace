// Stand-in for the host framework's intent factory: a panel opens in the host's PanelActivity.
package com.genexus.android.core.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.genexus.android.core.base.metadata.IViewDefinition
import com.genexus.android.core.base.metadata.enums.Connectivity

object IntentFactory {
    const val EXTRA_VIEW = "View"

    @JvmStatic
    fun getIntent(context: Context, view: IViewDefinition, connectivity: Connectivity, extras: Bundle?): Intent =
        Intent(context, PanelActivity::class.java).apply {
            putExtra(EXTRA_VIEW, view.name)
            putExtra("Connectivity", connectivity.name)
            extras?.let { putExtras(it) }
        }
}

/** The host's screen for a panel: here it shows the panel's name. */
class PanelActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra(IntentFactory.EXTRA_VIEW) })
    }
}
