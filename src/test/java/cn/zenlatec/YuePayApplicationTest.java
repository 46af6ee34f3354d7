/*
 * Starts a local HTTPS server process and loads the Spring context with fixed merchant settings,
 * then checks that the injected config's HTTP client gets a 200 from the certificates endpoint and
 * that a config built by hand gives no client.
 */
package cn.zenlatec;

import static org.junit.jupiter.api.Assertions.*;

import cn.zenlatec.wechat.WechatPayConfig;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = {"yue.pay.wechat.mch-id=1", "yue.pay.wechat.serial-no=1",
        "yue.pay.wechat.app-v3-secret=0123456789abcdef0123456789abcdef",
        "yue.pay.wechat.private-key-path=apiclient_key.pem"})
class YuePayApplicationTest {
    static Process server;

    @Autowired
    WechatPayConfig config;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ProcessBuilder("java", "stubs/WechatPayServer.java", "0123456789abcdef0123456789abcdef",
                "target/test-classes/apiclient_key.pem").start();
        // Blocks until the process prints its first byte, which it does only after writing the
        // merchant key file.
        server.getInputStream().read();
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void signedClientCallsWechatPay() throws Exception {
        var get = new HttpGet("https://api.mch.weixin.qq.com/v3/certificates");
        // A 200 needs an Authorization header on the request, since the server answers 401 without
        // one.
        assertEquals(200, config.getHttpClient().execute(get).getStatusLine().getStatusCode());
        var empty = new WechatPayConfig();
        empty.afterPropertiesSet();
        assertNull(empty.getHttpClient());
    }
}
