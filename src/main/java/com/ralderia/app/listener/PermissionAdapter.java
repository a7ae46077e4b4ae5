/*
 * PermissionListener declares no methods, so these empty methods override nothing in it.
 */
package com.ralderia.app.listener;

public class PermissionAdapter implements PermissionListener {
    public void onPolicyUpdated() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
