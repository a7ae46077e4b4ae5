/*
 * Stand-in for the Microsoft Intune App SDK (MAM) class com.microsoft.intune.mam.policy.AppPolicy,
 * which no registry serves: only the member this app calls.
 */
package com.microsoft.intune.mam.policy;

public interface AppPolicy {
    boolean getIsSaveToPersonalAllowed();
}
