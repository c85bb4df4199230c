package com.raldavex.moneywise;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks runtime permissions and asks for a missing one; the activity's
 * onRequestPermissionsResult gets the answer under the request code.
 */
public class PermissionsHelper {

    private final Context ctx;

    public PermissionsHelper(Context ctx) {
        this.ctx = ctx;
    }

    public static boolean verifyHasPermission(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** @return true if granted; otherwise requests it and returns false */
    public static boolean verifyHasPermissionOrRequest(Activity activity, int requestCode, String permission) {
        if (verifyHasPermission(activity, permission))
            return true;
        // The answer comes later, through the activity's onRequestPermissionsResult with this
        // requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /** Like the static form; requests only when the context is an activity. */
    public boolean verifyHasPermissionOrRequest(int requestCode, String permission) {
        if (ctx instanceof Activity)
            return verifyHasPermissionOrRequest((Activity) ctx, requestCode, permission);
        // A context that is not an activity cannot show the request, so only the current state is
        // reported.
        return verifyHasPermission(ctx, permission);
    }
}
