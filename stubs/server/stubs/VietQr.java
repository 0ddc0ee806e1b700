/*
 * Stand-in for img.vietqr.io, which can't be reached here: HTTPS on loopback with the self-signed
 * certificate in stubs/vietqr.p12, the same file that javax.net.ssl.trustStore names, so the app
 * trusts it; the jdk.net.hosts.file setting maps the name to 127.0.0.1. GET
 * /image/BIN-ACCOUNT-compact.png?amount=N&addInfo=TEXT answers a PNG QR code, made with ZXing, of
 * the payment: bank, account, amount and content.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class VietQr {
    private VietQr() {}

    /** Starts the server and answers its base address. */
    static String start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/image/", exchange -> {
            String[] account = exchange.getRequestURI().getPath().substring(7).split("-");
            String content = account[0] + " " + account[1] + " " + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
                BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < matrix.getWidth(); x++) for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
                ImageIO.write(image, "png", png);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1); return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) { png.writeTo(out); }
        });
        server.start();
        return "https://img.vietqr.io:" + server.getAddress().getPort();
    }
}
