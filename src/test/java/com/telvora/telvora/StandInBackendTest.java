package com.telvora.telvora;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.telvora.telvora.manager.ChatManager;
import com.telvora.telvora.manager.UserManager;
import com.telvora.telvora.model.ChatMsgMod;
import com.telvora.telvora.register.LoginWithPhoneActivity;
import com.telvora.telvora.service.MsgService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StandInBackendTest {

    @Test
    public void aCodeFromTheStandInLogsInAndTheUserIsStored() throws Exception {
        final StubServer backend = AppDriver.backend();
        final String tel = "13900000001";
        String id = AppDriver.register(tel, "阿青");
        final String used = backend.getSmsCode(tel);

        LoginWithPhoneActivity login = (LoginWithPhoneActivity) AppDriver.start(
                new Intent(RuntimeEnvironment.getApplication(), LoginWithPhoneActivity.class));
        ((EditText) login.findViewById(R.id.et_phone)).setText(tel);
        login.onClickGetCode(null);
        AppDriver.until(() -> !used.equals(backend.getSmsCode(tel)));
        ((EditText) login.findViewById(R.id.et_code)).setText(backend.getSmsCode(tel));
        login.onClickLogin(null);
        AppDriver.until(login::isFinishing);

        UserManager users = new UserManager(RuntimeEnvironment.getApplication());
        assertEquals(id, users.getLoginedUserMod().getId());
        assertEquals("阿青", users.getLoginedUserMod().getUname());
    }

    @Test
    public void aChatMessageFromASecondUserArrivesThroughTheSocket() throws Exception {
        StubServer backend = AppDriver.backend();
        Application app = RuntimeEnvironment.getApplication();
        final String me = AppDriver.register("13900000002", "阿蓝");
        final String other = AppDriver.register("13900000003", "阿紫");
        UserManager users = new UserManager(app);
        users.saveLoginedUserMod(new JSONObject().put("id", me).put("uname", "阿蓝"));
        ServiceController<MsgService> service = Robolectric.buildService(MsgService.class).create();
        AppDriver.until(() -> backend.chat().isOnline(me));

        final ChatManager chats = new ChatManager(app);
        assertEquals(0, chats.getMsgList(other).size());

        IO.Options secondDevice = new IO.Options();
        secondDevice.forceNew = true;
        final Socket socket = IO.socket(backend.getMsgUrl(), secondDevice);
        socket.on(Socket.EVENT_CONNECT, args -> {
            try {
                socket.emit("post", new JSONObject().put("url", "/socket/init")
                        .put("data", new JSONObject().put("userId", other).put("deviceId", "second")));
                socket.emit("post", new JSONObject().put("url", "/chat/message").put("data", new JSONObject()
                        .put("id", "m1").put("type", 1).put("from", other).put("to", me).put("fromName", "阿紫")
                        .put("time", 1700000000L).put("content", "你好").put("feelAvatar", "").put("feelName", "")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        socket.connect();
        try {
            AppDriver.until(() -> !chats.getMsgList(other).isEmpty());
            List<ChatMsgMod> received = chats.getMsgList(other);
            assertEquals("你好", received.get(0).getContent());
            assertEquals(other, received.get(0).getFrom());
        } finally {
            socket.disconnect();
            service.destroy();
        }
    }
}
