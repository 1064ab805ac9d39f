/*
 * Queries permission state for one Context: whether names appear in the manifest's requested list,
 * whether runtime checks grant them, and whether AppOps has switched their operation off. Each
 * instance method reads the stored Context. The request and rationale calls cast it to Activity,
 * so that Context must be an Activity for them. The multi-permission checks scan in order and stop
 * at the first match, so an empty array gives false.
 */
package com.s1.lib.Permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionChecker {
    /**
     * Request code passed to every system request; PermissionsHelper accepts results only when
     * this value comes back.
     */
    public final int REQUEST_CODE = 5200;
    
    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * 返回 是否有没有在AndroidManifest中注册的权限
     *
     * @param permissions 需检验的权限列表
     * @return true 有未申明的权限，否则 false
     */
    public final boolean hasUndeclaredPermission(String... permissions) {
        // Stops at the first undeclared name; each step fetches the package info again, so n names
        // cost up to n lookups.
        for (String p : permissions) {
            if (isNotDeclaredInManifest(p)) {
                // 有未申明的权限
                return true;
            }
        }
        return false;
    }
    
    /**
     * 返回指定的权限，是否没有在AndroidManifest中注册
     *
     * @param permission 指定的权限名称，eg:android.permission.WRITE_EXTERNAL_STORAGE
     * @return true 没有注册，false 已注册
     */
    public final boolean isNotDeclaredInManifest(String permission) {
        boolean isNotDeclaredPermission = false;
        
        try {
            List<String> perlist = new ArrayList<String>();
            // GET_PERMISSIONS fills requestedPermissions with this package's uses-permission
            // entries from the manifest.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            
            // A package with no uses-permission entries at all reports every name as undeclared.
            if (packageInfo.requestedPermissions != null) {
                for (String perm : packageInfo.requestedPermissions) {
                    perlist.add(perm);
                }
                
                if (!perlist.contains(permission)) {
                    // 有未申明的权限
                    isNotDeclaredPermission = true;
                }
            } else {
                // 有未申明的权限
                isNotDeclaredPermission = true;
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the flag stays false, so the permission counts as
            // declared.
            e.printStackTrace();
        }
        
        return isNotDeclaredPermission;
    }

    
    // -----------------v--------AppOpsManager相关----------v---------------------
    
    /**
     * 返回 是否有被AppOps关闭的权限
     *
     * @param permissions 需检验的权限组
     * @return  true 如果存在被关闭的权限
     */
    public final boolean hasOpNotAllowed(String... permissions) {
        boolean result = false;
        
        for (String p : permissions) {
            // 检查权限对应的OP
            int appOP = PermissionGroups.toAppOp(p);
            
            // Only MODE_IGNORED counts as closed; the -1 that checkAppOp returns on failure or on
            // older systems is treated as not closed.
            if (PermissionChecker.checkAppOp(context, appOP) ==
                    AppOpsManager.MODE_IGNORED) {
                // 权限关闭
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    public final boolean isOpNotAllowed(String p) {
        // 检查权限对应的OP
        int appOP = PermissionGroups.toAppOp(p);
        
        return (PermissionChecker.checkAppOp(context, appOP) ==
                AppOpsManager.MODE_IGNORED);
    }
    
    @SuppressLint("NewApi")
    public static int checkAppOp(Context context, int appOP) {
        // AppOpsManager exists from API 19; below that, or when the reflective call throws, the
        // method returns -1 as a "no answer" value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // checkOp is reached through reflection with (op, uid, package) and its int result
                // is the raw AppOps mode; Binder.getCallingUid gives this process's own uid when
                // no incoming binder call is being handled.
                return (Integer) AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
                        .invoke(appOpsMgr, appOP, Binder.getCallingUid(),
                                context.getPackageName());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return -1;
    }
    // -----------------^--------AppOpsManager相关----------^---------------------
    

    /**
     * 返回是否有未获得的权限
     *
     * @param permissions 需检验的权限组
     * @return  true 存在已拒绝的权限
     */
    public final boolean hasDeniedPermission(String... permissions) {
        boolean result = false;
        
        for (String p : permissions) {
            if (isDenied(p)) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * The first argument is not passed on; REQUEST_CODE is always sent, and the Context must be an
     * Activity.
     */
    public final void requestPermissions(int i, String[] permissions) {
        ActivityCompat.requestPermissions(((Activity) context),
                permissions, REQUEST_CODE);
    }
    
    // 未授予返回1，已授予返回0
    public final int isNotGranted(String p) {
        int permission = ContextCompat.checkSelfPermission(
                context, p);
        // Maps the check to 1 for not granted and 0 for granted, the values PermissionsHelper puts
        // into its result bundles.
        return PackageManager.PERMISSION_GRANTED != permission ? 1 : 0;
    }
    
    private boolean isGranted(String p) {
        int permission = ContextCompat.checkSelfPermission(
                context, p);
        return PackageManager.PERMISSION_GRANTED == permission;
    }
    
    public final boolean isDenied(String p) {
        int permission = ContextCompat.checkSelfPermission(
                context, p);
        // Any value other than PERMISSION_DENIED is treated as not denied.
        return PackageManager.PERMISSION_DENIED == permission;
    }
    
    public final boolean shouldShowRationale(String p) {
        return ActivityCompat.shouldShowRequestPermissionRationale(
                (Activity) context, p);
    }
    
    // 用户选择“不再询问”时，返回true
    private boolean isPermanentlyDenied(String p) {
        int permission = ContextCompat.checkSelfPermission(
                context, p);
        // shouldShowRequestPermissionRationale is also false for a permission never asked before,
        // so this is true both after "don't ask again" and for a denied permission that was never
        // requested.
        return (PackageManager.PERMISSION_DENIED == permission) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                        (Activity) context, p);
    }

}
