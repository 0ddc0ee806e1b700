/*
 * Exercises the account screens of MainActivity through AppCase's helpers, from registration and
 * sign-in to the signed-in account page and its dialogs. Most tests create a business through the
 * server API, sign in on the login page, then act on the screen. Each test checks both what the
 * app shows and, where it matters, what the server now accepts or refuses. All checks match the
 * exact Vietnamese texts the app shows, so a wording change in the app has to be made here too.
 */
package com.galrabex.qrbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppCase {
    @Test
    public void registersABusinessAfterTheDialogChecksAndRefusesATakenPhone() throws Exception {
        launch(); click("Tài khoản");
        // Phones made here start with 08, while account() always uses 09, so they never clash. The
        // clock supplies eight digits: a remainder of 1234 gives 0800001234.
        String phone = String.format("08%08d", System.nanoTime() % 100000000);
        // Both passes fill the form with the same phone. In each pass a four-letter password is
        // refused at once, because toast() reads the message without waiting. The first full
        // submission must succeed, and the second must be refused as a taken phone.
        for (int attempt = 0; attempt < 2; attempt++) {
            click("Đăng ký");
            type("Tên đơn vị", "Công ty Sạc Nhanh"); type("Số điện thoại", phone);
            type("Mật khẩu", "ngan"); type("Nhập lại mật khẩu", "ngan");
            click("Đăng ký");
            assertEquals("Kiểm tra lại thông tin đã nhập.", toast());
            type("Mật khẩu", PASSWORD); type("Nhập lại mật khẩu", PASSWORD);
            click("Đăng ký");
            // The business code toast is matched as a regex: DN followed by exactly five digits.
            if (attempt == 0) waitForToast("Mã doanh nghiệp: DN[0-9]{5}");
        }
        waitFor("Số điện thoại đã được đăng ký.");
        // Login with PASSWORD still gives a token, so the refused second attempt left the first
        // registration as it was.
        assertNotNull(token(phone));
    }

    @Test
    public void signInShowsErrorsTogglesThePasswordAndGoesOnTheGoKey() throws Exception {
        String phone = account("Trạm sạc Bến Thành");
        launch(); click("Tài khoản");
        click("Đăng nhập");
        // With both fields empty the message appears after one idle, with no wait for a reply.
        assertTrue(shows("Nhập số điện thoại và mật khẩu."));
        type("Nhập số điện thoại", phone); type("Nhập mật khẩu", "saimatkhau");
        click("Đăng nhập");
        waitFor("Sai số điện thoại hoặc mật khẩu.");
        EditText password = (EditText) find("Nhập mật khẩu");
        // The toggle is found by its content description, which flips between show and hide. Shown
        // means no transformation method; hidden means a PasswordTransformationMethod.
        click("Hiện mật khẩu");
        assertNull(password.getTransformationMethod());
        click("Ẩn mật khẩu");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        password.setText(PASSWORD);
        // The Go key signs in like the button. The change-password entry of the account page
        // proves that sign-in worked.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor("Đổi mật khẩu");
        assertTrue(shows(phone));
    }

    @Test
    public void homeShowsRevenueOfPaidSessionsAndADashForAnEmptyYesterday() throws Exception {
        String token = signedIn(1);
        // Two paid sessions of 15000 make the 30.000 ₫ total, which uses a dot to group thousands.
        // The dash is what the test expects for the empty yesterday.
        pay(token, boards.get(0), 15000, 2);
        click("Trang chủ");
        waitFor("Doanh thu");
        waitFor("—");
        assertTrue(shows("30.000 ₫"));
        for (String shortcut : new String[] {"Thiết bị", "Lịch sử", "Gói cước"}) assertTrue(shows(shortcut));
    }

    @Test
    public void aRefusedTokenSignsOut() throws Exception {
        String token = signedIn(0);
        // A password change through the API, even to the same password, makes the server refuse
        // the app's separate session. The next server call, from the devices tab, then ends on the
        // sign-in page with the expiry message.
        new BusinessApi().request("account_password.php", token, json("current_password", PASSWORD, "new_password", PASSWORD));
        click("Thiết bị");
        waitFor("Phiên đăng nhập hết hạn. Vui lòng đăng nhập lại.");
        assertTrue(shows("Nhập số điện thoại"));
    }

    @Test
    public void changesThePasswordOnlyWithTheCurrentOne() throws Exception {
        signedIn(0);
        // The wrong current password goes first and must produce its error. The loop then taps the
        // entry again and retries with the right one.
        for (String current : new String[] {"saimatkhau", PASSWORD}) {
            click("Đổi mật khẩu");
            type("Mật khẩu hiện tại", current); type("Mật khẩu mới", "matkhau456"); type("Nhập lại mật khẩu mới", "matkhau456");
            click("Lưu");
            if (current.equals("saimatkhau")) waitFor("Mật khẩu hiện tại không đúng.");
        }
        waitForToast("Đã đổi mật khẩu. Vui lòng đăng nhập lại.");
        assertTrue(shows("Nhập số điện thoại"));
        // After the change the old password is refused with status 403, and the new one logs in.
        try { token(phone); fail(); } catch (BusinessApi.Failure expected) { assertEquals(403, expected.status); }
        assertNotNull(new BusinessApi().object("login.php", null, json("phone", phone, "password", "matkhau456")));
    }

    @Test
    public void requestsDeletionAndSignsOut() throws Exception {
        signedIn(0);
        click("Xóa tài khoản");
        type("Mật khẩu hiện tại", PASSWORD);
        click("Gửi yêu cầu");
        waitForToast("Đã gửi yêu cầu xóa tài khoản.");
        assertTrue(shows("Nhập số điện thoại"));
    }

    @Test
    public void configuresPaymentsThenCopiesTheWebhookAndRevealsTheKey() throws Exception {
        signedIn(0);
        for (String password : new String[] {"saimatkhau", PASSWORD}) {
            click("Cài đặt thanh toán");
            type("Số tài khoản", "0123456789"); type("Khóa webhook mới (tùy chọn)", "khoa-bi-mat"); type("Mật khẩu hiện tại", password);
            click("Lưu");
            if (password.equals("saimatkhau")) waitFor("Mật khẩu hiện tại không đúng.");
        }
        waitForToast("Đã lưu cấu hình thanh toán.");
        click("Cài đặt thanh toán");
        waitFor("Sao chép URL webhook");
        // Reopening the settings shows the account number that was saved.
        assertEquals("0123456789", ((EditText) find("Số tài khoản")).getText().toString());
        click("Sao chép URL webhook");
        // The copied URL must start with the server host, the webhook path and the business code
        // prefix DN.
        String webhook = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(webhook, webhook.startsWith(BusinessApi.HOST + "/webhook/gpmpay/DN"));
        click("Xem khóa webhook");
        waitFor("khoa-bi-mat");
    }

    @Test
    public void createsVouchersAndRefusesADuplicateCode() throws Exception {
        signedIn(0);
        for (int attempt = 0; attempt < 2; attempt++) {
            click("Voucher");
            type("Mã voucher", "TET2027"); type("Mô tả", "Tết"); type("Số lượt", "5");
            click("Tạo");
            // After the first creation the list shows code, description, status and uses joined by
            // dots. The dialog is dismissed so that the next tap reaches the account page.
            if (attempt == 0) { waitForToast("Đã tạo voucher."); waitFor("TET2027 · Tết · active · 5"); ShadowAlertDialog.getLatestAlertDialog().dismiss(); }
        }
        waitFor("Mã voucher đã tồn tại.");
    }

    @Test
    public void signsOutWithTheInstallationSoTheTokenStopsAndOpensSupportLinks() throws Exception {
        phone = account("Trạm sạc Phú Mỹ");
        // Signs in with remember on. The token is then read back through a fresh SessionStore, and
        // after sign-out it must be null.
        launch(); signIn(phone, true);
        String token = new SessionStore(activity).token();
        click("Hỗ trợ kỹ thuật");
        assertEquals("https://vendor.example/qrbox/support.html", shadowOf(activity).getNextStartedActivity().getDataString());
        click("Giới thiệu QRBox");
        assertEquals("Phiên bản 1.0.6", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click("Đăng xuất");
        assertTrue(shows("Nhập số điện thoại"));
        assertNull(new SessionStore(activity).token());
        // The server may stop the old token only some time after the UI signs out. The token is
        // therefore retried every 25 ms up to 200 times, about 5 s, and the test passes on the
        // first 401.
        for (int i = 0; i < 200; i++) {
            try { new BusinessApi().list("stations.php", token); Thread.sleep(25); }
            catch (BusinessApi.Failure refused) { assertEquals(401, refused.status); return; }
        }
        fail("token still works");
    }
}
