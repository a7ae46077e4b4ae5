/* Stand-in for com.microsoft.fileservices.File of the Office 365 SDK for Android (not served). */
package com.microsoft.fileservices;

public class File extends Item {
}
