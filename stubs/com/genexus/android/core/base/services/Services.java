// Stand-in for the host framework's service locator: the host app (here the example or a test) sets Application.
package com.genexus.android.core.base.services;

public final class Services {
	public static IApplication Application;
	public static ISuperApps SuperApps;
	public static final LogService Log = new LogService();
	public static final AnalyticsService Analytics = new AnalyticsService();
	public static final HttpService HttpService = new HttpService();
	public static final PermissionsService Permissions = new PermissionsService();
	public static final DeviceService Device = new DeviceService();
	public static final SerializerService Serializer = new SerializerService();

	private Services() { }
}
