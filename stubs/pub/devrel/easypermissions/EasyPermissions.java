/*
 * Stand-in for pub.devrel.easypermissions.EasyPermissions (the EasyPermissions library, which the
 * registries this build uses do not serve): only the member the app calls, doing what the library
 * does (asks the platform whether each permission is granted).
 */
package pub.devrel.easypermissions;

import android.content.Context;
import android.content.pm.PackageManager;

public class EasyPermissions {
    /** True when every one of the permissions is granted. */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
