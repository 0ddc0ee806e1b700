/*
 * Tests what a guest sees first, where back leads, and whether a sign-in outlives a relaunch: with
 * signIn's flag true the session comes back, with false the guest home returns.
 */
package com.galrabex.qrbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;

import org.junit.Test;

public class StartTest extends AppCase {
    @Test
    public void startsOnTheGuestHomeAndBackGoesHomeThenLeaves() throws Exception {
        launch();
        int hour = LocalTime.now().getHour();
        // The greeting follows the device's hour: 5 to 10 gives buổi sáng, 11 to 16 buổi trưa, and
        // any other hour, such as 17 or 4, buổi tối.
        assertTrue(shows(hour >= 5 && hour < 11 ? "Xin chào buổi sáng" : hour >= 11 && hour < 17 ? "Xin chào buổi trưa" : "Xin chào buổi tối"));
        assertTrue(shows("Chào mừng đến QRBox"));
        assertTrue(shows("Đăng nhập để quản lý thiết bị, xem lịch sử và sử dụng các chức năng tài khoản."));
        for (String tab : new String[] {"Trang chủ", "Bản đồ", "Thiết bị", "Tài khoản"}) assertTrue(tab, shows(tab));
        click("Thiết bị");
        assertTrue(shows("Đăng nhập để quản lý thiết bị"));
        // The first back from another tab returns home; only a second back on home finishes the
        // activity.
        activity.onBackPressed(); idle();
        assertTrue(shows("Chào mừng đến QRBox"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRememberedSessionSurvivesARelaunchAndAnUnrememberedOneDoesNot() throws Exception {
        String phone = account("Trạm sạc Hòa Bình");
        launch(); signIn(phone, true);
        launch();
        assertTrue(shows("Trạm sạc Hòa Bình"));
        assertEquals("Trạm sạc Hòa Bình", new SessionStore(activity).name());
        click("Tài khoản"); click("Đăng xuất");
        signIn(phone, false);
        launch();
        assertTrue(shows("Chào mừng đến QRBox"));
    }
}
