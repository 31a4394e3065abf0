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
		// Every plugin keeps its own cordova and web view. appInitialized is static, so only the
		// first plugin instance to get here runs the WFDUtils setup.
		super.initialize(cordova, cordovaWebView);
		synchronized (this) {
			if ( appInitialized )
				return;

			appInitialized = true;
		}
		WFDUtils.getInstance().initialize(cordova.getActivity().getApplicationContext());
	}
}
