/*
 * Binds merchant settings under the yue.pay.wechat prefix into a Spring configuration bean. Once
 * the properties are set, it loads the merchant private key from the classpath and builds an HTTP
 * client that signs requests and validates responses. afterPropertiesSet must run first, because
 * initWechatHttp needs privateKey, mchId, serialNo and appV3Secret to be populated already. If no
 * key path is configured, setup stops with a warning and httpClient stays null.
 */
package cn.zenlatec.wechat;

import com.wechat.pay.contrib.apache.httpclient.WechatPayHttpClientBuilder;
import com.wechat.pay.contrib.apache.httpclient.auth.PrivateKeySigner;
import com.wechat.pay.contrib.apache.httpclient.auth.Verifier;
import com.wechat.pay.contrib.apache.httpclient.auth.WechatPay2Credentials;
import com.wechat.pay.contrib.apache.httpclient.auth.WechatPay2Validator;
import com.wechat.pay.contrib.apache.httpclient.cert.CertificatesManager;
import com.wechat.pay.contrib.apache.httpclient.util.PemUtil;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import lombok.Data;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

/**
 * @Describe: 配置类
 */
@Configuration
@Data
@ConfigurationProperties(prefix = "yue.pay.wechat",ignoreUnknownFields = true,ignoreInvalidFields = true)
public class WechatPayConfig implements InitializingBean {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // 你的⼩程序的appId
    private String appId;

    // 你的⼩程序的app密钥
    private String appSecret;

    // 商户API v3密钥
    private String appV3Secret;

    // 微信⽀付商户号
    private String mchId;

    // 商户私钥文件的类路径地址
    private String privateKeyPath="";

    // 商户API证书序列号
    private String serialNo;

    // 商户私钥
    private PrivateKey privateKey;
    /**
     * Stays null when the key path is empty, because initWechatHttp is then never called.
     */
    private CloseableHttpClient httpClient;

    @Override
    public void afterPropertiesSet() throws Exception {
        // An empty path is the default, so a missing setting skips key loading and client
        // construction instead of failing bean creation.
        if (privateKeyPath.equals("")){
            logger.warn("微信支付===>证书地址错误{请填写正确的apiclient_key.pem地址}");
            return;
        }
        // The path is resolved against the classpath, not the file system; a missing resource
        // throws here and aborts startup.
        this.privateKey = PemUtil.loadPrivateKey(new ClassPathResource(privateKeyPath).getInputStream());
        // This must follow key loading, because both the signer and the client builder use
        // privateKey.
        initWechatHttp();
        logger.info("微信支付已准备");
    }


    public void initWechatHttp() throws Exception{

        // The manager registers the merchant with the v3 key so platform certificates can be
        // refreshed, and returns the verifier that the client's validator uses.
        CertificatesManager certificatesManager = CertificatesManager.getInstance();

        // 向证书管理器增加需要自动更新平台证书的商户⼀信息
        certificatesManager.putMerchant(
                mchId,
                new WechatPay2Credentials(mchId, new PrivateKeySigner(serialNo, privateKey)),
                appV3Secret.getBytes(StandardCharsets.UTF_8)
        );

        // 从证书管理器中获取 缓存好的 Verifier
        Verifier verifier = certificatesManager.getVerifier(mchId);

        // Signs with the same serial number and key that were registered with the certificate
        // manager.
        WechatPayHttpClientBuilder builder = WechatPayHttpClientBuilder.create()
                .withMerchant(mchId, serialNo, privateKey)
                .withValidator(new WechatPay2Validator(verifier));

        // 通过WechatPayHttpClientBuilder构造的HttpClient，会自动的处理签名和验签
        this.httpClient = builder.build();
    }

}
