/*
 * Interface with no methods; AppEventDispatcher only adds instances to and removes them from
 * permissionListeners.
 */
package com.ralderia.app.listener;

public interface PermissionListener {
}
