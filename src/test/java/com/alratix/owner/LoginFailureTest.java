/*
 * Tests how login errors become coded failures. The most specific cause in a chain picks the code,
 * and a failure passed in again is returned unchanged. The cause list in the diagnostic stops at
 * eight entries. HTTP statuses map to messages that name their code.
 */
package com.alratix.owner;

import static com.alratix.owner.LoginFailure.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.*;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import javax.net.ssl.SSLException;
import org.junit.Test;

public class LoginFailureTest {
    private static SSLException tls(Exception cause) {
        return new SSLException("x", cause);
    }

    @Test
    public void strongestCausePicksTheCode() {
        // errors[i] must give codes[i] at the READ stage. An SSLException wrapping a DNS,
        // certificate-time or timeout cause reports that cause, and any other wrapped cause gives
        // L-TLS. A non-IO exception gives L-CLIENT.
        Exception[] errors = {tls(new UnknownHostException()), tls(new CertificateExpiredException()),
            tls(new CertificateNotYetValidException()), tls(new SocketTimeoutException()), tls(new ConnectException()),
            new ConnectException(), new SocketException(), new IOException(), new IllegalStateException()};
        String[] codes = {"L-DNS", "L-CERT-EXPIRED", "L-CERT-TIME", "L-RESPONSE-TIMEOUT", "L-TLS",
            "L-CONNECT", "L-CONNECTION", "L-NETWORK", "L-CLIENT"};
        for (int i = 0; i < codes.length; i++) assertEquals(codes[i], from(errors[i], "READ").code);
        // The same timeout gives L-CONNECT-TIMEOUT at CONNECT, against L-RESPONSE-TIMEOUT at READ.
        assertEquals("L-CONNECT-TIMEOUT", from(new SocketTimeoutException(), "CONNECT").code);
    }

    @Test
    public void failureKeepsFirstCode() {
        LoginFailure first = from(new RuntimeException(new UnknownHostException()), "CONNECT");
        // The first failure is returned itself, so its code and CONNECT stage survive a later
        // stage.
        assertSame(first, from(first, "READ"));
        assertEquals("无法解析登录服务器地址（L-DNS）", first.getMessage());
        assertEquals("code=L-DNS stage=CONNECT causes=java.lang.RuntimeException>java.net.UnknownHostException",
                first.diagnostic());
    }

    @Test
    public void causeChainIsCutAtEight() {
        // A cause that points to itself would never end, yet the diagnostic lists exactly eight
        // causes.
        Exception loop = new Exception() {
            @Override public synchronized Throwable getCause() { return this; }
        };
        assertEquals(8, from(loop, "READ").diagnostic().split(">").length);
    }

    @Test
    public void responseMessagesNameTheirCode() {
        // 303 with no message reports a missing session. Another status with an empty message
        // names its HTTP status, and 503 appends L-SERVICE. A 302 with a message returns it
        // unchanged.
        assertEquals("登录响应未包含会话凭据（L-SESSION）", responseMessage(303, null));
        assertEquals("登录服务器响应异常（L-HTTP-301）", responseMessage(301, ""));
        assertEquals("登录服务暂时不可用（L-SERVICE）", responseMessage(503, "登录服务暂时不可用"));
        assertEquals("密码错误", responseMessage(302, "密码错误"));
    }
}
