/*
 * Callback that receives one Bundle of per-permission results, keyed by permission name, after a
 * request ends.
 */
package com.s1.lib.Permissions;

import android.os.Bundle;

import com.s1.lib.internal.Listener;

public interface onPermissionsResultLister extends Listener {
    /**
     * 权限检测完成后的回调接口
     * @param result 以权限名称为键的权限结果
     *
     */
    public void onPermissionsResult(Bundle result);
}
