// Stand-in for the host framework's permissions service: asks Android for the app's own grants.
package com.genexus.android.core.base.services;

import android.content.pm.PackageManager;

public class PermissionsService {
	public boolean checkSelfPermissions(String... permissions) {
		for (String permission : permissions) {
			if (Services.Application.getAppContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}
}
