/*
 * Watches whether the GPS location provider is on and reports changes: the constructor records the
 * current state and registers a receiver for provider change broadcasts, and each broadcast
 * re-checks the state and calls the listener only when it differs from the stored one.
 */
package com.cybetec.services.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.cybetec.util.LogSystem;
import com.cybetec.util.device.PermissionsChecker;

public class GpsManager {

	private Context mContext;
    private boolean mIsServicesOn;
    
    private GpsChangeListener mListener;

    /**
	 * Create GPS status manager and register the provider change receiver
	 */
	public GpsManager(Context context) {
        mContext = context;
        mIsServicesOn = isEnabled();

        // The receiver field is initialised before this constructor body runs, so it is not null
        // here.
        mContext.registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	}
    
    public boolean isEnabled() {
        try {
        	if (isPermissionGranted()) {
	    		LocationManager service = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	    		return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Missing permission or any exception counts as disabled.
		return false;
    }
    
    /**
     * Returns if user approved permission for accessing location data
     */
    public boolean isPermissionGranted() {
    	return PermissionsChecker.isGranted(mContext, PermissionsChecker.LOCATION);
    }
    
    public void setListener(GpsChangeListener listener) {
    	mListener = listener;
    }
    
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {

        		boolean isLocManager = isEnabled();
        		
        		// Broadcasts that leave the GPS state unchanged, such as another provider
        		// toggling, are filtered out here.
        		if (mIsServicesOn != isLocManager) {
            		LogSystem.d("GPS provider is changed to " + isLocManager);

            		mIsServicesOn = isLocManager;

            		if (mListener != null)
            			mListener.onGpsChanged(mIsServicesOn);
            	}
        	}
        }
    };
    
    /**
     * Interface for GPS changing notification
     */
    public interface GpsChangeListener {
        public void onGpsChanged(boolean enabled);	
    }
}
