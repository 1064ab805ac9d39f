/*
 * Drives PermissionsHelper and PermissionChecker through MainActivity under Robolectric. Results
 * arrive as a Bundle mapping each permission to 0 when granted or 1 when not. A permission already
 * granted is reported at once. A denied one is asked of the system under request code 5200 and
 * reported when the answer with that code comes back. Answers with other codes are ignored. The
 * app op checks are tested by swapping the app ops service for a proxy.
 */
package com.s1.lib.Permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;

import com.android.internal.app.IAppOpsService;
import com.talvetro.linefollow.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private Activity activity;
    private Bundle result;
    /**
     * Keeps the last Bundle reported; null means nothing has been reported yet.
     */
    private final onPermissionsResultLister callback = new onPermissionsResultLister() {
        @Override
        public void onPermissionsResult(Bundle bundle) {
            result = bundle;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void undeclaredPermissionsAreAllNotGranted() {
        PermissionsHelper.getInstance().requestPermissions(activity, new String[]{Manifest.permission.CAMERA, PHONE}, callback);
        assertEquals(1, result.getInt(Manifest.permission.CAMERA));
        // Asked together with CAMERA, PHONE is reported 1 with no system request, whereas on its
        // own, in the next test, it is asked of the system.
        assertEquals(1, result.getInt(PHONE));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionIsAskedOfTheSystemAndItsAnswerReported() {
        PermissionsHelper helper = PermissionsHelper.getInstance();
        String[] phone = {PHONE};
        helper.requestPermissions(activity, phone, callback);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5200, request.requestCode);
        // Nothing is reported until the system answers.
        assertNull(result);
        helper.onRequestPermissionsResult(5200, phone, new int[]{-1});
        assertEquals(1, result.getInt(PHONE));
        result = null;
        // A result with request code 4 is not the helper's and leaves result untouched.
        helper.onRequestPermissionsResult(4, phone, new int[]{0});
        assertNull(result);
        shadowOf(activity.getApplication()).grantPermissions(PHONE);
        helper.onRequestPermissionsResult(5200, phone, new int[]{0});
        // The default of -9 tells a missing key apart from a real 0.
        assertEquals(0, result.getInt(PHONE, -9));
    }

    @Test
    public void grantedPermissionsAreReportedWithoutARequest() {
        shadowOf(activity.getApplication()).grantPermissions(PHONE);
        PermissionsHelper.getInstance().requestPermissions(activity, new String[]{PHONE}, callback);
        assertEquals(0, result.getInt(PHONE, -9));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void opNotAllowedWhenThePermissionsAppOpIsIgnored() {
        PermissionChecker checker = new PermissionChecker(activity);
        // Before the proxy is installed, every op is allowed.
        assertFalse(checker.hasOpNotAllowed(PHONE, Manifest.permission.CAMERA));
        // The app ops service has the camera's op (26) ignored for this app.
        ReflectionHelpers.setField(activity.getSystemService(Context.APP_OPS_SERVICE), "mService",
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IAppOpsService.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Answers MODE_IGNORED only for op 26 queried with the caller's uid and
                        // this package; every other call gets MODE_ALLOWED.
                        boolean camera = method.getName().equals("checkOperationForDevice") && (Integer) args[0] == 26
                                && Binder.getCallingUid() == (Integer) args[1] && activity.getPackageName().equals(args[2]);
                        return camera ? AppOpsManager.MODE_IGNORED : AppOpsManager.MODE_ALLOWED;
                    }
                }));
        // One permission whose op is ignored is enough for true, while PHONE's own op (51 in
        // toAppOp) is still allowed.
        assertTrue(checker.hasOpNotAllowed(PHONE, Manifest.permission.CAMERA));
        assertFalse(checker.isOpNotAllowed(PHONE));
        assertEquals(-1, PermissionGroups.toAppOp(Manifest.permission.INTERNET));
    }
}
