/*
 * Stand-in for WeChat's web API (a sign-in service, not rebuilt): an HTTP server on 127.0.0.1
 * that answers the /sns paths that WxHelper calls from the codes and tokens it issued.
 */
package wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatWebApi {
    private final HttpServer server;
    private final Map<String, String> openIdByCode = new HashMap<>();
    private final Map<String, String> openIdByAccessToken = new HashMap<>();
    private final Map<String, String> openIdByRefreshToken = new HashMap<>();
    private final Map<String, String> nicknameByOpenId = new HashMap<>();

    /** Starts on a free port and points NetworkUtil at it through lu.network.host. */
    public WeChatWebApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sns/", this::answer);
        server.start();
        System.setProperty("lu.network.host", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** The code that WeChat's app hands back once the user with this nickname allows the login. */
    public synchronized String issueCode(String nickname) {
        String openId = "o" + UUID.randomUUID();
        nicknameByOpenId.put(openId, nickname);
        String code = UUID.randomUUID().toString();
        openIdByCode.put(code, openId);
        return code;
    }

    private JSONObject tokens(String openId) throws JSONException {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        openIdByAccessToken.put(accessToken, openId);
        openIdByRefreshToken.put(refreshToken, openId);
        // Replies hold only access_token, refresh_token and openid; WeChat's token replies also
        // carry expires_in and scope.
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("openid", openId);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            query.put(pair.replaceAll("=.*", ""), pair.replaceAll("^[^=]*=?", ""));
        }
        String path = exchange.getRequestURI().getPath();
        // Each code works once because it is removed on first use, as with WeChat. Unlike WeChat,
        // codes and tokens here never expire, and appid and secret are never checked.
        String openId = path.equals("/sns/oauth2/access_token") ? openIdByCode.remove(query.get("code"))
                : path.equals("/sns/oauth2/refresh_token") ? openIdByRefreshToken.get(query.get("refresh_token"))
                : openIdByAccessToken.get(query.get("access_token"));
        try {
            // userinfo returns only openid, nickname and a relative headimgurl path, fewer fields
            // than WeChat gives.
            JSONObject body = openId == null || path.matches("/sns/(auth|userinfo)") && !openId.equals(query.get("openid"))
                    ? error(40001, "invalid credential")
                    : path.equals("/sns/auth") ? error(0, "ok")
                    : path.equals("/sns/userinfo") ? new JSONObject().put("openid", openId)
                            .put("nickname", nicknameByOpenId.get(openId)).put("headimgurl", "/avatar/" + openId)
                    : tokens(openId);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject error(int errcode, String errmsg) throws JSONException {
        return new JSONObject().put("errcode", errcode).put("errmsg", errmsg);
    }
}
