// Stand-in for the WeChat Pay API server; arguments: APIV3_KEY MERCHANT_KEY_PATH
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.net.ssl.*;

public class WechatPayServer {
    public static void main(String[] args) throws Exception {
        var apiV3Key = new SecretKeySpec(args[0].getBytes(UTF_8), "AES");
        var merchantKey = Paths.get(args[1]);
        Files.createDirectories(merchantKey.getParent());
        var merchantKeyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Files.writeString(merchantKey, pem("PRIVATE KEY", merchantKeyPair.getPrivate().getEncoded()));

        var store = new File("target/wechatpay.p12");
        var password = "changeit".toCharArray();
        store.delete();
        new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "wechatpay",
                "-dname", "CN=api.mch.weixin.qq.com", "-ext", "san=dns:api.mch.weixin.qq.com",
                "-keystore", store.getPath(), "-storepass", "changeit").start().waitFor();
        var keyStore = KeyStore.getInstance(store, password);
        var platformKey = (PrivateKey) keyStore.getKey("wechatpay", password);
        var platformCert = (X509Certificate) keyStore.getCertificate("wechatpay");
        var keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        var ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v3/certificates", exchange -> {
            // This stub checks only that an Authorization header is present, whereas the real
            // WeChat Pay API also verifies the merchant signature in it and answers 401 when it is
            // wrong.
            if (!exchange.getRequestHeaders().containsKey("Authorization")) {
                exchange.sendResponseHeaders(401, -1);
            } else try {
                var nonce = UUID.randomUUID().toString();
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, apiV3Key, new GCMParameterSpec(128, nonce.getBytes(UTF_8)));
                cipher.updateAAD("certificate".getBytes(UTF_8));
                var ciphertext = cipher.doFinal(pem("CERTIFICATE", platformCert.getEncoded()).getBytes(UTF_8));
                // Each entry here holds only encrypt_certificate, with no algorithm field, whereas
                // real responses also give serial_no, effective_time and expire_time for each
                // certificate.
                var body = "{\"data\":[{\"encrypt_certificate\":{\"associated_data\":\"certificate\",\"nonce\":\""
                        + nonce + "\",\"ciphertext\":\"" + Base64.getEncoder().encodeToString(ciphertext)
                        + "\"}}]}";
                var timestamp = "" + System.currentTimeMillis() / 1000;
                var signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(platformKey);
                signature.update((timestamp + "\n" + nonce + "\n" + body + "\n").getBytes(UTF_8));
                Map.of("Request-ID", nonce, "Wechatpay-Serial", platformCert.getSerialNumber().toString(16),
                        "Wechatpay-Nonce", nonce, "Wechatpay-Timestamp", timestamp,
                        "Wechatpay-Signature", Base64.getEncoder().encodeToString(signature.sign()))
                        .forEach(exchange.getResponseHeaders()::set);
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes(UTF_8));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            exchange.close();
        });
        server.start();
        System.out.println("ready");
    }

    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
