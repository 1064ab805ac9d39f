/*
 * Runs one permission request for a caller and answers through a Bundle keyed by permission name,
 * passed to onPermissionsResultLister. requestPermissions stores the permissions, callback, a new
 * PermissionChecker and the static Context on the shared singleton, then picks a path. Undeclared
 * names, pre-6.0 systems and targets of 22 or lower answer at once. Otherwise requestFromSystem
 * answers or opens a system dialog, whose result must be passed into onRequestPermissionsResult.
 * All request state lives in singleton fields, so a new request replaces the previous one.
 * reportMissingPermissions shows a Toast naming AppOps-blocked groups, then reports each
 * permission's AppOps mode.
 */
package com.s1.lib.Permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class PermissionsHelper {
    
    public static final String TAG = "PermissionsHelper";

    /**
     * volatile so the double-checked locking in getInstance cannot hand another thread a partly
     * constructed instance.
     */
    private volatile static PermissionsHelper instance = null;

    private PermissionsHelper() {
    }

    public static PermissionsHelper getInstance() {
        // Unlocked check for the common case; the second check inside the lock stops two threads
        // that both saw null from creating two instances.
        if (instance == null) {
            synchronized (PermissionsHelper.class) {
                if (instance == null) {
                    instance = new PermissionsHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Replaced on every requestPermissions call; the methods below use it without a null check, so
     * they need a request to have started first.
     */
    private PermissionChecker checker;
    
    /**
     * Static so getContext and openAppSettings can reach it; it holds whatever Context the latest
     * request passed in, which must be an Activity on the system request path.
     */
    private static Context appContext;
    
    /**
     * Set to true by requestPermissions; onRequestPermissionsResult uses it to choose its branch.
     */
    private boolean requested;
    private String[] permissions;
    private onPermissionsResultLister callback;

    /**
     * onRestart sends a result only while this is true, then clears it.
     */
    private boolean waitingForSettings = false;
    private String pendingPermission;
    private String lastPermission;

    /**
     * 请求权限列表
     * 
     * @param context Context对象
     * @param permissions 需请求的权限列表
     * @param callback 请求完成的回调接口
     */
    @TargetApi(Build.VERSION_CODES.M)
    final public void requestPermissions(Context context,
    		final String[] permissions, final onPermissionsResultLister callback) {        
        // 上下文对象
    	appContext = context;
    	// 请求的权限列表数据
        this.permissions = permissions;
        // 标记请求过权限
        requested = true;
        // 请求完成后的接口回调
        this.callback = callback;

        // 创建检查工具
        this.checker = new PermissionChecker(context);
        
        // 检查是否存在没有在AndroidManifest中注册的权限
        if (checker.hasUndeclaredPermission(permissions)) {
            // Every name, declared or not, is reported as 1 (not granted) without asking the
            // system; e.g. {CAMERA, X} with X missing from the manifest gives CAMERA=1 and X=1.
            Log.d(TAG, "权限没有在AndroidManifest中注册");

            // 有未注册权限，全部标记为未授予
            Bundle result = new Bundle();
            for (int index = 0; index < permissions.length; index++) {
                // 1 matches the "not granted" value of PermissionChecker.isNotGranted.
                result.putInt(permissions[index], 1);
            }
            this.callback.onPermissionsResult(result);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
            // 如果当前的安卓版本大于等于6.0
        	// 并且目标API是大于22的。
        	// 则需要请求权限，否则不需要
            if (context.getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                Log.d(TAG, "安卓系统为6.0或以上,且app包编译版本为22以上");
                // May return after only opening the system dialog; the callback then comes from
                // onRequestPermissionsResult.
                requestFromSystem();

            } else {
                // 该情况，权限已默认通过
                Log.d(TAG, "安卓系统为6.0或以上,app包编译版本为22或以下");
                Bundle result = new Bundle();
                for (int index = 0; index < permissions.length; index++) {
                    // PERMISSION_GRANTED is 0, the same "granted" value isNotGranted produces.
                    result.putInt(permissions[index], PackageManager.PERMISSION_GRANTED);
                }
                this.callback.onPermissionsResult(result);
            }

        } else {
        	// 如果当前的安卓版本低于6.0，则权限默认为通过
            Log.d(TAG, "安卓系统为6.0以下");
            Bundle result = new Bundle();
            for (int index = 0; index < permissions.length; index++) {
                result.putInt(permissions[index], PackageManager.PERMISSION_GRANTED);
            }
            this.callback.onPermissionsResult(result);
        }
    }

    /**
     * 检查AppOpsManager是否关闭了权限，提示缺失的权限并回调权限结果
     */
    @SuppressLint("NewApi")
	private void reportMissingPermissions() {
        // 检查有没有被关闭
        if (checker.hasOpNotAllowed(permissions)) {
            Log.d(TAG, "后台关闭权限");

            // 获取需要提示的信息
            String permissonsTipsMessage = "\n";
            for (String p : permissions) {

                // Checks each name separately because hasOpNotAllowed stops at the first blocked
                // one, while the message needs all of them.
                if (checker.isOpNotAllowed(p)) {
                    Log.d(TAG, "当前权限缺失" + p);
                    String permsTips = "";

                    // The group lists in PermissionGroups' static fields are rebuilt before each
                    // contains test, and a later list is only built when every earlier group
                    // missed.
                    PermissionGroups.calendar = new ArrayList<String>();
                    PermissionGroups.calendar.add(Manifest.permission.READ_CALENDAR);
                    PermissionGroups.calendar.add(Manifest.permission.WRITE_CALENDAR);
                    if (PermissionGroups.calendar.contains(p)) {
                        // getResourceId returns 0 for an unknown name, so each DGC_Permissons_*
                        // string must exist in the app's package for getString to resolve it.
                        permsTips = appContext.getString(ResourceHelper.getResourceId(
                        		appContext, appContext.getPackageName(),
                                "string", "DGC_Permissons_Calendar"))
                                + "\n";

                    } else {
                        PermissionGroups.camera = new ArrayList<String>();
                        PermissionGroups.camera.add(Manifest.permission.CAMERA);
                        if (PermissionGroups.camera.contains(p)) {
                            permsTips = appContext.getString(ResourceHelper.getResourceId(
                            		appContext, appContext.getPackageName(),
                                    "string", "DGC_Permissons_Camera"))
                                    + "\n";

                        } else {
                            PermissionGroups.contacts = new ArrayList<String>();
                            PermissionGroups.contacts.add(Manifest.permission.WRITE_CONTACTS);
                            PermissionGroups.contacts.add(Manifest.permission.GET_ACCOUNTS);
                            PermissionGroups.contacts.add(Manifest.permission.READ_CONTACTS);
                            if (PermissionGroups.contacts.contains(p)) {
                                permsTips = appContext.getString(ResourceHelper
                                		.getResourceId(appContext,
                                				appContext.getPackageName(),
                                                "string",
                                                "DGC_Permissons_Contacts"))
                                        + "\n";

                            } else {
                                PermissionGroups.location = new ArrayList<String>();
                                PermissionGroups.location.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                PermissionGroups.location.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                if (PermissionGroups.location.contains(p)) {
                                    permsTips = appContext.getString(ResourceHelper
                                    		.getResourceId(appContext,
                                    				appContext.getPackageName(),
                                                    "string",
                                                    "DGC_Permissons_Location"))
                                            + "\n";

                                } else {
                                    PermissionGroups.microphone = new ArrayList<String>();
                                    PermissionGroups.microphone.add(Manifest.permission.RECORD_AUDIO);
                                    if (PermissionGroups.microphone.contains(p)) {
                                        permsTips = appContext
                                                .getString(ResourceHelper.getResourceId(appContext,
                                                		appContext.getPackageName(),
                                                        "string",
                                                        "DGC_Permissons_Microphone"))
                                                + "\n";

                                    } else {
                                        PermissionGroups.phone = new ArrayList<String>();
                                        PermissionGroups.phone.add(Manifest.permission.READ_CALL_LOG);
                                        PermissionGroups.phone.add(Manifest.permission.READ_PHONE_STATE);
                                        PermissionGroups.phone.add(Manifest.permission.CALL_PHONE);
                                        PermissionGroups.phone.add(Manifest.permission.WRITE_CALL_LOG);
                                        PermissionGroups.phone.add(Manifest.permission.USE_SIP);
                                        PermissionGroups.phone.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
                                        // Voicemail is given by its permission string rather than
                                        // a Manifest constant, as are BODY_SENSORS and
                                        // READ_CELL_BROADCASTS below.
                                        PermissionGroups.phone.add("com.android.voicemail.permission.ADD_VOICEMAIL");

                                        if (PermissionGroups.phone.contains(p)) {
                                            permsTips = appContext.getString(ResourceHelper
                                            		.getResourceId(appContext,
                                            				appContext.getPackageName(),
                                                            "string",
                                                            "DGC_Permissons_Phone"))
                                                    + "\n";

                                        } else {
                                            PermissionGroups.sensors = new ArrayList<String>();
                                            PermissionGroups.sensors.add("android.permission.BODY_SENSORS");
                                            if (PermissionGroups.sensors.contains(p)) {
                                                permsTips = appContext
                                                        .getString(ResourceHelper.getResourceId(appContext,
                                                        		appContext.getPackageName(),
                                                                "string",
                                                                "DGC_Permissons_Sensors"))
                                                        + "\n";

                                            } else {
                                                PermissionGroups.sms = new ArrayList<String>();
                                                PermissionGroups.sms.add(Manifest.permission.READ_SMS);
                                                PermissionGroups.sms.add(Manifest.permission.RECEIVE_WAP_PUSH);
                                                PermissionGroups.sms.add(Manifest.permission.RECEIVE_MMS);
                                                PermissionGroups.sms.add(Manifest.permission.RECEIVE_SMS);
                                                PermissionGroups.sms.add(Manifest.permission.SEND_SMS);
                                                PermissionGroups.sms.add("android.permission.READ_CELL_BROADCASTS");
                                                if (PermissionGroups.sms.contains(p)) {
                                                    permsTips = appContext.getString(ResourceHelper
                                                    		.getResourceId(appContext,
                                                    				appContext.getPackageName(),
                                                                    "string",
                                                                    "DGC_Permissons_Sms"))
                                                            + "\n";

                                                } else {
                                                    PermissionGroups.storage = new ArrayList<String>();
                                                    PermissionGroups.storage.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                                    PermissionGroups.storage.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                    if (PermissionGroups.storage.contains(p)) {
                                                        permsTips = appContext
                                                                .getString(ResourceHelper.getResourceId(appContext,
                                                                		appContext.getPackageName(),
                                                                        "string",
                                                                        "DGC_Permissons_Storage"))
                                                                + "\n";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // A name that belongs to no group leaves permsTips empty and adds nothing;
                    // e.g. blocked CAMERA and READ_SMS build "\n" + camera text + "\n" + sms text
                    // + "\n".
                    permissonsTipsMessage += permsTips;
                }
            }

            // 弹出提示
            String toastMessage = appContext.getString(ResourceHelper.getResourceId(appContext, appContext.getPackageName(), "string",
                    "DGC_Permissons_Permissions_Toast1"));
            // Final text: the Toast1 string, the group lines, then the Toast2 string.
            toastMessage += permissonsTipsMessage;
            toastMessage += appContext.getString(ResourceHelper.getResourceId(appContext, appContext.getPackageName(), "string",
                    "DGC_Permissons_Permissions_Toast2"));

            Toast.makeText(appContext,
                    toastMessage,
                    Toast.LENGTH_SHORT).show();

            // 处理权限结果
            Bundle result = new Bundle();
            // Values here are raw AppOps modes from checkAppOp, or -1 when no mode could be read,
            // not the 0/1 grant values of the other paths.
            for (int index = 0; index < permissions.length; index++) {
                // 获取权限的OP
                int appOP = PermissionGroups.toAppOp(permissions[index]);
                result.putInt(permissions[index],
                        PermissionChecker.checkAppOp(appContext, appOP));
            }
            callback.onPermissionsResult(result);

        } else {
            // Same bundle as the branch above, without the Toast, since no permission's op is
            // MODE_IGNORED.
            Bundle result = new Bundle();
            for (int index = 0; index < permissions.length; index++) {
                int appOP = PermissionGroups.toAppOp(permissions[index]);
                result.putInt(permissions[index],
                        PermissionChecker.checkAppOp(appContext, appOP));
            }
            callback.onPermissionsResult(result);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestFromSystem() {
        // 是否有权限未赋予的
        if (checker.hasDeniedPermission(permissions)) {

            // 请求系统的权限
            checker.requestPermissions(checker.REQUEST_CODE,
                    permissions);

        } else {
            // 权限都已授予，处理权限结果
            Bundle result = new Bundle();
            for (int index = 0; index < this.permissions.length; index++) {
                // Nothing was denied, so each value is read again through isNotGranted and is
                // normally 0.
                result.putInt(this.permissions[index],
                        (checker.isNotGranted(this.permissions[index])));
            }
            callback.onPermissionsResult(result);
        }
    }

    /**
     * 权限请求回调处理
     * 
     * @param requestCode 请求码
     * @param permissions 请求的权限列表
     * @param grantResults 各权限的授权结果
     */
    @TargetApi(Build.VERSION_CODES.M)
    final public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Results carrying any other request code are ignored and produce no callback.
        if (requestCode == checker.REQUEST_CODE) {

            if (this.requested) {

                // An empty grantResults, as the system gives for a cancelled request, produces no
                // callback at all.
                if (grantResults.length > 0) {
                    boolean sysPermission = false;
                    Bundle result;

                    // The loop runs over every result, logging each denial, rather than stopping
                    // at the first one.
                    for (int index = 0; index < grantResults.length; index++) {
                        if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                            Log.d(TAG, "仍未授权权限： " + permissions[index]);
                            sysPermission = true;

                            // 用户选择了"不再询问"
                            if (!checker.shouldShowRationale(permissions[index])) {
                                Log.d(TAG, "且是永久拒绝的权限： "
                                        + permissions[index]);
                            }
                        }
                    }

                    if (sysPermission) {
                        // 仍存在没有授予的权限，权限请求失败
                        result = new Bundle();
                        // After any denial every permission is re-checked to 1 or 0; e.g. CAMERA
                        // denied and READ_SMS granted give CAMERA=1 and READ_SMS=0.
                        for (int index = 0; index < permissions.length; index++) {
                            result.putInt(permissions[index],
                                    (checker.isNotGranted(permissions[index])));
                        }
                        callback.onPermissionsResult(result);

                    } else {
                        // 权限都已授予
                        Log.d(TAG, "授权成功： ");
                        result = new Bundle();
                        for (int index = 0; index < permissions.length; index++) {
                            // Every value here is PERMISSION_GRANTED (0), copied from
                            // grantResults, which follows the same order as permissions.
                            result.putInt(permissions[index],
                                    grantResults[index]);
                        }
                        callback.onPermissionsResult(result);
                    }
                }
            } else {
                Bundle result = new Bundle();
                // Keys come from the argument array while values are read from the stored array at
                // the same index.
                for (int index = 0; index < permissions.length; index++) {
                    result.putInt(permissions[index],
                            (checker.isNotGranted(this.permissions[index])));
                }
                callback.onPermissionsResult(result);
            }
        }
    }

    /**
     * Opens the system's details screen for this app through a "package:" URI, using the static
     * Context, so a request must have run first.
     */
    private static void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + appContext.getPackageName()));
        appContext.startActivity(intent);
    }

    /**
     * While waitingForSettings is set, re-reads every stored permission as 1 or 0, reports them,
     * then clears the flag so the result is sent only once.
     */
    private void onRestart() {
        Log.d(TAG, "onRestart");
        if (waitingForSettings) {
            Bundle result = new Bundle();
            for (int index = 0; index < permissions.length; index++) {
                result.putInt(permissions[index],
                        (checker.isNotGranted(permissions[index])));
            }
            callback.onPermissionsResult(result);
            waitingForSettings = false;
        }
    }

    /**
     * Null until the first requestPermissions call.
     */
    public static Context getContext() {
        return appContext;
    }
}
