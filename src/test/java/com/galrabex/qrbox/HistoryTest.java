/*
 * Checks paging and filters on the history page against sessions paid through AppCase.pay(),
 * counting cards by their package name in the shown texts.
 */
package com.galrabex.qrbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

public class HistoryTest extends AppCase {
    /**
     * Splitting with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts even
     * when the last one ends the text.
     */
    int cards() { return texts().split("Gói 30 phút\n", -1).length - 1; }

    @Test
    public void pagesThroughPaidSessionsBothWays() throws Exception {
        String token = signedIn(1);
        pay(token, boards.get(0), 10000, 26);
        click("Tài khoản"); click("Lịch sử");
        waitFor("Trang sau");
        // 26 payments leave 25 cards on the first page and 1 on the next. The month total is 26 ×
        // 10000 = 260.000 ₫.
        assertEquals(25, cards());
        waitFor("Doanh thu tháng · 260.000 ₫ · 26 phiên");
        click("Trang sau");
        waitFor("Trang trước");
        assertEquals(1, cards());
        assertFalse(shows("Trang sau"));
        click("Trang trước");
        waitFor("Trang sau");
        activity.onBackPressed(); idle();
        assertTrue(shows("Đổi mật khẩu"));
    }

    @Test
    public void filtersByMonthAndPaymentAndRefusesABadMonth() throws Exception {
        String token = signedIn(1);
        pay(token, boards.get(0), 10000, 1);
        // A QR requested but never paid adds a session shown as pending.
        new BusinessApi().object("package_qr.php", token, null, "device_mac", boards.get(0), "port_id", "1", "index", "0", "version", MainActivity.str(port(token, boards.get(0), 1), "packages_version"));
        click("Tài khoản"); click("Lịch sử");
        waitFor("pending");
        // A month number above 12 fails the YYYY-MM check, and the message appears without
        // waiting.
        type("Tháng (YYYY-MM)", "2026-13");
        click("Áp dụng bộ lọc");
        assertTrue(shows("Nhập tháng theo mẫu YYYY-MM."));
        type("Tháng (YYYY-MM)", "2020-01");
        click("Áp dụng bộ lọc");
        waitFor("Chưa có phiên giao dịch.");
        waitFor("Doanh thu tháng · 0 ₫ · 0 phiên");
        // The current month is taken in the Asia/Ho_Chi_Minh zone. Spinner position 2 then narrows
        // the list to a single card.
        type("Tháng (YYYY-MM)", LocalDate.now(ZoneId.of("Asia/Ho_Chi_Minh")).toString().substring(0, 7));
        first(Spinner.class).setSelection(2);
        click("Áp dụng bộ lọc");
        waitFor("pending");
        assertEquals(1, cards());
        waitFor("Doanh thu tháng · 10.000 ₫ · 1 phiên");
    }
}
