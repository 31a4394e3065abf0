package com.pelviza.dimensions.enterprise.plugins;

import com.pelviza.dimensions.enterprise.util.WFDUtils;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
* Base class for Dimensions plugins. Initializes WFDUtils once, on the first plugin initialization.
*/
public abstract class DimensionsBasePlugin extends CordovaPlugin {
	
	static private boolean appInitialized = false;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView cordovaWebView){
		// appInitialized is static, so only the first plugin instance to get here runs
		// super.initialize and the WFDUtils setup. Every later instance returns at once.
		synchronized (this) {
			if ( appInitialized )
				return;

			appInitialized = true;
		}
		super.initialize(cordova, cordovaWebView);
		WFDUtils.getInstance().initialize(cordova.getActivity().getApplicationContext());
	}
}
