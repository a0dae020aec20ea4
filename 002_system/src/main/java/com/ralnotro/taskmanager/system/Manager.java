/*
 * A command-line entry point that stops whole apps or single services through the activity
 * manager, which it reaches only by reflection. main reads a command word, fetches the default
 * activity manager, chooses the method signature that fits the device SDK level, then calls it
 * once for each package or each package and service pair. Exceptions inside either branch are
 * caught as Throwable and dropped, so the run ends with no output.
 */
package com.ralnotro.taskmanager.system;

import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

public class Manager {
	
	private static final String CLASS_ACTIVITY_MANAGER = "android.app.ActivityManagerNative"; 
	private static final String METHOD_GET_DEFAULT = "getDefault";
	private static final String METHOD_FORCE_STOP_PACKAGE = "forceStopPackage";
	private static final String METHOD_STOP_SERVICE = "stopService";
	private static final String CLASS_APPLICATION_THREAD = "android.app.IApplicationThread";
	
	private static final String COMMAND_FORCE_STOP = "fs";
	private static final String COMMAND_STOP_SERVICE = "ss";
	
	public static void main(String[] args) {

		// With no command word there is nothing to do.
		if ( args.length == 0 )
			return;
		
		// The SDK level is parsed from its string form so it can be compared with the version
		// codes.
		int sdk = Integer.parseInt(Build.VERSION.SDK);				
	    
        // "fs" is followed by package names to force-stop
        if ( args[0].equals(COMMAND_FORCE_STOP) ) {
        	try {      		
        		Class<?> activityManagerClass = Class.forName(CLASS_ACTIVITY_MANAGER);
        		Object activityManager = activityManagerClass.getMethod(METHOD_GET_DEFAULT).invoke(null);
            	
        		Method forceStopPackage = null; 
				// From JELLY_BEAN_MR1 the method takes an extra int, passed as 0 below; before
				// FROYO no method is looked up and the loop is skipped.
				if ( sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
					forceStopPackage = activityManager.getClass().getMethod(
									METHOD_FORCE_STOP_PACKAGE, String.class, int.class);
				else if ( sdk >= Build.VERSION_CODES.FROYO )
					forceStopPackage = activityManager.getClass().getMethod(
									METHOD_FORCE_STOP_PACKAGE, String.class);
					
				if ( forceStopPackage != null ) {
					for ( int i = 1; i < args.length; ++i ) {
						// This repeats the SDK check above so the argument count matches the
						// resolved method.
						if ( sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
							forceStopPackage.invoke(activityManager, args[i], 0);
						else if ( sdk >= Build.VERSION_CODES.FROYO )
							forceStopPackage.invoke(activityManager, args[i]);
					}
				}
        	} catch ( Throwable ignored ) {
        	}  
        // "ss" is followed by pairs of package name and service class name
        } else  if ( args[0].equals(COMMAND_STOP_SERVICE) ) {
        	try {      		
        		Class<?> activityManagerClass = Class.forName(CLASS_ACTIVITY_MANAGER);
        		Object activityManager = activityManagerClass.getMethod(METHOD_GET_DEFAULT).invoke(null);
            	
        		// Unlike force-stop there is no lower SDK bound: older devices get the
        		// three-argument form.
        		Method stopService = null; 
				if ( sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
					stopService = activityManager.getClass().getMethod(
									METHOD_STOP_SERVICE, 
									Class.forName(CLASS_APPLICATION_THREAD), 
									Intent.class, String.class, int.class);
				else 
					stopService = activityManager.getClass().getMethod(
									METHOD_STOP_SERVICE, 
									Class.forName(CLASS_APPLICATION_THREAD), 
									Intent.class, String.class);
					
				if ( stopService != null ) {
					// For "ss a.b a.b.Svc c.d c.d.Svc", i takes 1 then 3; an unpaired last name
					// makes args[i+1] throw, and the catch ends the loop.
					for ( int i = 1; i < args.length; i+=2 ) {
						// An explicit component built from the package and class names selects the
						// service.
						Intent service = new Intent();        				
						service.setClassName( args[i], args[i+1] );	
						// The caller thread and type arguments are passed as null.
						if ( sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1 )	
							stopService.invoke(activityManager, null, service, null, 0);
						else 
							stopService.invoke(activityManager, null, service, null);
					}
				}
        	} catch ( Throwable ignored ) {
        	}  
        }	
	}  
	
}
