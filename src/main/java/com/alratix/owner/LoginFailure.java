/*
 * Turns any exception raised during login into a checked failure that carries a short error code,
 * a display message with that code appended, the stage name and the class names along the cause
 * chain. from walks up to eight causes and sets one flag per exception family, then picks the
 * first matching category in a fixed priority order. diagnostic renders code, stage and cause
 * chain on one line for logs, and responseMessage builds display text from an HTTP status and a
 * server message.
 */
package com.alratix.owner;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLException;

final class LoginFailure extends Exception {
    final String code;
    final String stage;
    private final String causeTypes;

    private LoginFailure(String code, String publicMessage, String stage, Exception cause, String causeTypes) {
        // The shown message is the public text followed by the code in full-width parentheses,
        // e.g. "登录连接中断（L-CONNECTION）".
        super(publicMessage + "（" + code + "）", cause);
        this.code = code;
        this.stage = stage;
        this.causeTypes = causeTypes;
    }

    static LoginFailure from(Exception error, String stage) {
        // An existing LoginFailure is returned unchanged, so re-wrapping it at a later stage keeps
        // its original code and stage.
        if (error instanceof LoginFailure) return (LoginFailure) error;
        StringBuilder chain = new StringBuilder();
        Throwable cursor = error;
        boolean dns = false, certExpired = false, certNotYet = false, tls = false, readTimeout = false;
        boolean connection = false, transfer = false, io = false;
        // The depth cap limits both the recorded chain and the flag checks to eight links, and
        // also ends a cause chain that loops back on itself.
        for (int depth = 0; cursor != null && depth < 8; depth++, cursor = cursor.getCause()) {
            if (chain.length() > 0) chain.append('>');
            chain.append(cursor.getClass().getName());
            dns |= cursor instanceof UnknownHostException;
            certExpired |= cursor instanceof CertificateExpiredException;
            certNotYet |= cursor instanceof CertificateNotYetValidException;
            tls |= cursor instanceof SSLException;
            readTimeout |= cursor instanceof SocketTimeoutException;
            connection |= cursor instanceof ConnectException || cursor instanceof NoRouteToHostException;
            transfer |= cursor instanceof SocketException || cursor instanceof EOFException;
            // Every IOException subclass sets this, so it is the broadest network flag and is
            // checked only after all narrower ones.
            io |= cursor instanceof IOException;
        }
        String code;
        String message;
        // The order of these checks decides the code: an SSLException caused by
        // CertificateExpiredException yields L-CERT-EXPIRED rather than L-TLS, and a timeout beats
        // TLS.
        if (dns) {
            code = "L-DNS";
            message = "无法解析登录服务器地址";
        } else if (certExpired) {
            code = "L-CERT-EXPIRED";
            message = "登录连接证书已过期";
        } else if (certNotYet) {
            code = "L-CERT-TIME";
            message = "登录连接证书尚未生效，请核对手机时间";
        } else if (readTimeout) {
            // The same timeout is split by stage: "CONNECT" gives L-CONNECT-TIMEOUT, and any other
            // stage, including null, gives L-RESPONSE-TIMEOUT.
            code = "CONNECT".equals(stage) ? "L-CONNECT-TIMEOUT" : "L-RESPONSE-TIMEOUT";
            message = "登录服务器连接超时";
        } else if (tls) {
            code = "L-TLS";
            message = "登录连接安全验证失败";
        } else if (connection) {
            code = "L-CONNECT";
            message = "无法连接登录服务器";
        } else if (transfer) {
            code = "L-CONNECTION";
            message = "登录连接中断";
        } else if (io) {
            code = "L-NETWORK";
            message = "登录请求传输失败";
        } else {
            code = "L-CLIENT";
            message = "登录软件处理异常";
        }
        return new LoginFailure(code, message, stage, error, chain.toString());
    }

    String diagnostic() {
        return "code=" + code + " stage=" + stage + " causes=" + causeTypes;
    }

    static String responseMessage(int status, String message) {
        if (message == null || message.isEmpty()) {
            // With no server message, 302 or 303 means L-SESSION; any other status is embedded,
            // e.g. 500 gives "登录服务器响应异常（L-HTTP-500）".
            return status == 302 || status == 303
                ? "登录响应未包含会话凭据（L-SESSION）"
                : "登录服务器响应异常（L-HTTP-" + status + "）";
        }
        // Only server text containing the service-unavailable phrase gets L-SERVICE appended;
        // other text is returned as is.
        return message.contains("登录服务暂时不可用") ? message + "（L-SERVICE）" : message;
    }
}
