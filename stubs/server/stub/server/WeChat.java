/*
 * Part of the stand-in backend: WeChat's OAuth sign-in, as a plain stand-in. A code that the WeChat SDK stand-in hands
 * out is "<account>.<nonce>", <account> being one WeChat account of that install: GET /sns/oauth2/access_token?code=
 * answers {access_token, expires_in, openid, unionid, scope} for it, and GET /sns/userinfo?access_token=&openid= that
 * account's {openid, unionid, nickname, sex, headimgurl}, the avatar a placeholder picture (placeholders/wechat-avatar.png)
 * on the image host. Anything else is answered as WeChat answers an error: {errcode, errmsg}.
 */
package stub.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static stub.server.StubServer.obj;

public class WeChat {
    private final ImageHost images;
    /** access_token -> openid. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    WeChat(ImageHost images) {
        this.images = images;
    }

    void serve(HttpExchange ex, Map<String, String> q, String imageUrl) throws IOException {
        String path = ex.getRequestURI().getPath();
        String code = q.getOrDefault("code", "");
        String openId = q.getOrDefault("openid", "");
        JsonObject out;
        if (path.equals("/sns/oauth2/access_token") && code.indexOf('.') > 0) {
            openId = code.substring(0, code.indexOf('.'));
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, openId);
            out = obj("access_token", token, "expires_in", 7200, "openid", openId, "unionid", "u" + openId,
                    "scope", "snsapi_userinfo");
        } else if (path.equals("/sns/userinfo") && openId.equals(tokens.get(q.getOrDefault("access_token", "")))) {
            String key = "avatars/wx" + openId;
            if (images.get(key) == null) {
                images.put(key, OperatorData.resource("placeholders/wechat-avatar.png"));
            }
            out = obj("openid", openId, "unionid", "u" + openId, "nickname", "微信用户", "sex", 1,
                    "headimgurl", imageUrl + key);
        } else {
            out = path.endsWith("access_token") ? obj("errcode", 40029, "errmsg", "invalid code")
                    : obj("errcode", 40001, "errmsg", "invalid credential");
        }
        System.out.println("[wechat] " + path + " -> " + out);
        StubServer.send(ex, 200, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8), null);
    }
}
