package com.lorronor.mobile.scanning;

import android.app.Application;
import android.content.Context;

public class Library
{
	static
	{
		LibraryLoader.load();
	}

	private Library()
	{ }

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

	private static RuntimeException licenseError(LicenseStatus status)
	{
		RuntimeException exception = null;

		switch (status)
		{
		case LicenseValid:
		case LicenseTrial:
			break;

		case LicenseExpired:
			exception = new RuntimeException("Mobile Scanning RDK License expired");
			break;

		default:
			exception = new RuntimeException("Mobile Scanning RDK License invalid");
		}

		return exception;
	}

	/**
	 * Initializes the library with a license key.
	 *
	 * @param application - The application.
	 * @throws RuntimeException if the license is invalid or expired.
	 */
	public static void initialize(Application application, long deviceLicenseKey, long licenseKey)
	{
		RuntimeException exception = licenseError(toLicenseStatus(registerMobileScanningRdkLicense_native(
				application.getApplicationContext().getPackageName(), deviceLicenseKey, licenseKey)));
		if (null != exception)
			throw exception;
		// Runs only once the license has been accepted, so a rejected license leaves the SDK
		// uninitialized.
		Context appContext = application.getApplicationContext();
		String filesDir = appContext.getFilesDir().getAbsolutePath();
		String cacheDir = appContext.getCacheDir().getAbsolutePath();
		// The files directory goes in first; the cache directory is passed for cacheDir,
		// extStorageDir and workingDir.
		initializeSdk(filesDir, appContext.getCacheDir().getAbsolutePath(), cacheDir,
				appContext.getCacheDir().getAbsolutePath(), new AndroidDevice(appContext), 1);
	}

	private static native void initializeSdk(String filesDir, String cacheDir, String extStorageDir, String workingDir, AndroidDevice device, int reserved);

	static native boolean licenseValidOrDemo();

	private static native int registerMobileScanningRdkLicense_native(String packageName, long deviceLicenseKey, long licenseKey);


	private enum LicenseStatus
	{
		LicenseValid,
		LicenseTrial,
		LicenseInvalid,
		LicenseExpired,
		LicenseNone
	}
}
