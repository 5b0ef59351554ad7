package com.rallevio.risk.telematics.vanguard.sdk;

import android.content.Context;

import com.rallevio.risk.telematics.vanguard.sdk.interfaces.IVGDPermissionManager;
import com.talvaria.android.vanguard.permissions.PermissionsManager;

/**
 * Thin wrapper that exposes PermissionsManager through the SDK interface using the application
 * context.
 */
public class VGDPermissionManager implements IVGDPermissionManager {
	
	
	private final Context appContext;
	
	
	public VGDPermissionManager(Context context) {
		// Be sure to get application context from context passed in.		
		this.appContext = context.getApplicationContext();	
	}
	

	/**
	 * Returns a list of permission identifiers for the permissions that are required.
	 * If the list is empty, then no device permissions are required to be requested.
	 * 
	 * 
	 * @return A list of permission identifiers.
	 */
	@Override
	public String[] getRequiredPermissions() {
		// An empty array means no device permissions need to be requested.
		return PermissionsManager.getRequiredPermissions(appContext);
	}

}
