/*
 * Holds the dangerous permission groups as static lists and maps single permissions to Android app
 * op numbers through toAppOp. The lists are plain public fields that stay null until something
 * assigns them, and toAppOp does not read them. The permissions test relies on CAMERA mapping to
 * 26.
 */
package com.s1.lib.Permissions;

import android.Manifest;

import java.util.List;

/**
 * The dangerous permission groups, filled by PermissionsHelper, and each permission's app op.
 */
public final class PermissionGroups {
    /**
     * Null by default until assigned, so readers must handle null before iterating.
     */
    public static List<String> calendar;
    public static List<String> camera;
    public static List<String> contacts;
    public static List<String> location;
    public static List<String> microphone;
    public static List<String> phone;
    public static List<String> sensors;
    public static List<String> sms;
    public static List<String> storage;

    /**
     * 返回权限对应的AppOpsManager OP（Android的编号），不在上述权限组中的返回-1
     */
    public static int toAppOp(String permission) {
        // A String switch compares with equals, and a null permission throws NullPointerException
        // rather than returning -1.
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION: return 0;
            case Manifest.permission.ACCESS_FINE_LOCATION: return 1;
            case Manifest.permission.READ_CONTACTS: return 4;
            case Manifest.permission.WRITE_CONTACTS: return 5;
            case Manifest.permission.READ_CALL_LOG: return 6;
            case Manifest.permission.WRITE_CALL_LOG: return 7;
            case Manifest.permission.READ_CALENDAR: return 8;
            case Manifest.permission.WRITE_CALENDAR: return 9;
            case Manifest.permission.CALL_PHONE: return 13;
            case Manifest.permission.READ_SMS: return 14;
            case Manifest.permission.RECEIVE_SMS: return 16;
            case Manifest.permission.RECEIVE_MMS: return 18;
            case Manifest.permission.RECEIVE_WAP_PUSH: return 19;
            case Manifest.permission.SEND_SMS: return 20;
            case Manifest.permission.CAMERA: return 26;
            case Manifest.permission.RECORD_AUDIO: return 27;
            case Manifest.permission.READ_PHONE_STATE: return 51;
            // Matched by its literal permission name rather than by a Manifest constant.
            case "com.android.voicemail.permission.ADD_VOICEMAIL": return 52;
            case Manifest.permission.USE_SIP: return 53;
            case Manifest.permission.PROCESS_OUTGOING_CALLS: return 54;
            case "android.permission.BODY_SENSORS": return 56;
            case "android.permission.READ_CELL_BROADCASTS": return 57;
            case Manifest.permission.READ_EXTERNAL_STORAGE: return 59;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE: return 60;
            case Manifest.permission.GET_ACCOUNTS: return 62;
            // Any unlisted permission, for example INTERNET, falls through to -1.
            default: return -1;
        }
    }
}
