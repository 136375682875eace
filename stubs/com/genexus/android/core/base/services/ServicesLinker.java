// Stand-in for the host framework's linker that plugs module implementations into Services.
package com.genexus.android.core.base.services;

public class ServicesLinker {
	public void connectSuperApps(ISuperApps superApps) {
		Services.SuperApps = superApps;
	}
}
