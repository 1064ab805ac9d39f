/*
 * Starts F1Service under Robolectric and checks its foreground notification: the title, the
 * ongoing flag, and a content intent aimed at MainActivity. After the test posts that notification
 * itself, destroying the service must leave the notification manager empty.
 */
package com.s1.lib.plugin.dynload.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.talvetro.linefollow.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class F1ServiceTest {

    @Test
    public void ongoingNotificationLeadsBackToTheGameUntilDestroyed() {
        // Creates the service, then delivers a start command with flags 0 and start id 1.
        ServiceController<F1Service> controller = Robolectric.buildService(F1Service.class).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Line Follow游戏运行中", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted by the test under id 2, so the manager holds one notification that destroy must
        // remove.
        manager.notify(2, notification);
        controller.destroy();
        assertEquals(0, shadowOf(manager).size());
    }
}
