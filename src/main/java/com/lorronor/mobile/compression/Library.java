package com.lorronor.mobile.compression;

import android.app.Application;

public class Library
{
	static
	{
		LibraryLoader.load();
	}
	
	private Library()
	{ }
	
	/**
	 * Maps the native status code to a LicenseStatus; any code outside 0 to 3 is treated as
	 * invalid.
	 */
	private static LicenseStatus toLicenseStatus(int status)
    {
	    switch(status)
	    {
        case 0:
        	return LicenseStatus.LicenseValid;
        case 1:
        	return LicenseStatus.LicenseTrial;
        case 2:
        	return LicenseStatus.LicenseInvalid;
        case 3:
        	return LicenseStatus.LicenseExpired;
	    }
	    
	    return LicenseStatus.LicenseInvalid;
    }
	
	/**
	 * Returns null when the license is usable (valid or trial), otherwise the exception for the
	 * caller to throw.
	 */
	private static RuntimeException licenseError(LicenseStatus status)
	{
		RuntimeException exception = null;
		
		switch (status)
		{
		case LicenseValid:
		case LicenseTrial:
			break;
			
		case LicenseExpired:
			exception = new RuntimeException("Mobile Compression SDK License expired");
			break;
			
		default:
			exception = new RuntimeException("Mobile Compression SDK License invalid");
		}
		
		return exception;
	}
	
	/**
	 * Initializes the library with a license key.
	 * @param application - The application.
	 * @throws RuntimeException if the license is invalid or expired.
	 */
	public static void initialize(Application application, long deviceLicenseKey, long licenseKey)
	{
		// The license is registered against the application's package name.
		RuntimeException exception = licenseError(toLicenseStatus(registerMobileCompressionSdkLicense_native(
				application.getApplicationContext().getPackageName(), deviceLicenseKey, licenseKey)));
		if (null != exception)
			throw exception;
	}
	
	private static native int registerMobileCompressionSdkLicense_native(String packageName, long deviceLicenseKey, long licenseKey);
	
	
	private enum LicenseStatus
	{
		LicenseValid,
		LicenseTrial,
		LicenseInvalid,
		LicenseExpired,
		LicenseNone
	}
}
