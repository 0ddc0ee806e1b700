/*
 * Tests of the Gói cước screen, where an owner edits each port's pricing packages. packages()
 * signs in with one board, opens the screen and returns the token. fill() types a name, minutes
 * and price into the open form and saves it. One test also drives the server directly to make the
 * app's copy stale; another saves a package's VietQR image and decodes it back.
 */
package com.galrabex.qrbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PackagesTest extends AppCase {
    String packages() throws Exception {
        String token = signedIn(1);
        click("Tài khoản"); click("Gói cước");
        waitFor("Thêm gói tại Cổng 1");
        return token;
    }

    void fill(String name, String minutes, String price) throws Exception {
        type("Tên gói", name); type("Thời lượng (phút)", minutes); type("Giá (đồng)", price);
        click("Lưu");
    }

    @Test
    public void addsEditsAndDeletesPackagesAndKeepsKilowattHourDrafts() throws Exception {
        packages();
        click("Thêm gói tại Cổng 1");
        fill("Gói 1 giờ", "60", "20000");
        waitFor("Gói 1 giờ · 60 phút · 20.000 ₫");
        click("Sửa gói");
        // Minutes typed with a comma, 1,5, come back as 1.5 phút.
        fill("Gói 1 giờ", "1,5", "25000");
        waitFor("Gói 1 giờ · 1.5 phút · 25.000 ₫");
        click("Thêm gói tại Cổng 1");
        // The kWh field saves a draft instead of a timed package. In the server, drafts sit in a
        // separate list and only port 1 meters energy, so this works at Cổng 1.
        type("Tên gói", "Gói 2 kWh"); type("Hoặc lượng điện (kWh, lưu nháp)", "2"); type("Giá (đồng)", "30000");
        click("Lưu");
        waitForToast("Đã lưu gói kWh dạng nháp.");
        waitFor("Gói 2 kWh · 2.0 kWh · 30.000 ₫ · Nháp");
        click("Xóa gói");
        click("Xác nhận");
        waitUntil("deleted", () -> !texts().contains("Gói 1 giờ"));
    }

    @Test
    public void aStaleVersionReloadsTheListAndThePlusChoosesAPort() throws Exception {
        String token = packages();
        // Saves a package at port 2 directly with the current packages_version; index -1 appends
        // it. The server then bumps the version, so the app's next save at Cổng 2 sends a stale
        // one, gets 409 and reloads the list, showing Gói đêm, whose 3600 s read as 60 phút.
        new BusinessApi().request("packages.php", token, json("action", "save", "device_mac", boards.get(0), "port_id", 2, "index", -1, "version", MainActivity.str(port(token, boards.get(0), 2), "packages_version"), "name", "Gói đêm", "duration", 3600, "price", 40000));
        click("Thêm gói tại Cổng 2");
        fill("Gói ngày", "30", "10000");
        waitFor("Gói cước đã thay đổi. Danh sách đã được tải lại.");
        waitFor("Gói đêm · 60 phút · 40.000 ₫");
        // The plus without a port first asks which board and port to use.
        click("Thêm gói cước");
        click(title(boards.get(0)) + " · Cổng 2");
        fill("Gói ngày", "30", "10000");
        waitFor("Gói ngày · 30 phút · 10.000 ₫");
    }

    @Test
    public void showsAPackagesVietQrAndSavesItAsPng() throws Exception {
        String token = signedIn(1);
        pay(token, boards.get(0), 12000, 0);
        click("Tài khoản"); click("Gói cước");
        click("Mã VietQR");
        waitFor("Mã thanh toán VietQR");
        click("Lưu ảnh QR");
        // Saving asks for a target document. The test binds a content Uri to an in-memory stream
        // and returns it as the picker's result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri target = Uri.parse("content://documents/QRBox-VietQR.png");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        waitForToast("Đã lưu ảnh VietQR.");
        Bitmap image = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // The decoded text must carry bank bin 970436, the account number, amount 12000 and the
        // QRBOX order number.
        assertTrue(content, content.matches("970436 0123456789 amount=12000&addInfo=QRBOX [0-9]+"));
        // No shown text contains Không, the word the server's refusals begin with.
        assertFalse(texts().contains("Không"));
    }
}
