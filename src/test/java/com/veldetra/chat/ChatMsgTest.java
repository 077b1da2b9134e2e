/*
 * Tests the ChatMsg plugin through the page bridge with the push server running. login saves the
 * token and makes the push client log in with it. send passes a chat message to the server. Pushed
 * messages are stored as unread and handed out only once. An unknown action still replies success,
 * with code 1.
 */
package com.veldetra.chat;

import static org.junit.Assert.assertEquals;

import com.evtavio.zouke.CordovaPage;
import com.plugin.push.DbProxy;
import com.plugin.push.PushHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatMsgTest {
    private PushHost push;
    private CordovaPage page;

    @Before
    public void start() throws Exception {
        push = new PushHost();
        page = new CordovaPage();
    }

    @After
    public void stop() throws Exception {
        page.close();
        push.close();
    }

    private String reply(String action, String args) throws Exception {
        String reply = page.awaitReply(page.exec("ChatMsg", action, args), 0);
        // Every ChatMsg reply here is a success, 'S', even for an unknown action; the status char
        // is cut off before parsing.
        assertEquals('S', reply.charAt(0));
        return reply.substring(1);
    }

    private void login(String token) throws Exception {
        JSONObject reply = new JSONObject(reply("login", "[{\"token\":\"" + token + "\"}]"));
        assertEquals(0, reply.getInt("code"));
        assertEquals("操作成功", reply.getString("msg"));
    }

    @Test
    public void loginSavesTheTokenAndThePushClientLogsInWithIt() throws Exception {
        login("tk-login");
        // The saved user row holds the token and is_online 1.
        JSONObject user = DbProxy.getInstance(RuntimeEnvironment.getApplication()).getUserInfo();
        assertEquals("tk-login", user.getString("app_token"));
        assertEquals("1", user.getString("is_online"));
        assertEquals("tk-login", push.runStartedServices().getString("app_token"));
    }

    @Test
    public void sendHandsTheTextAndReceiverToThePushServer() throws Exception {
        login("tk-send");
        // Runs the started service and waits for its login, so a client exists to carry the send.
        push.runStartedServices();
        JSONObject reply = new JSONObject(reply("send", "[{\"msg\":\"你好\",\"ruid\":\"42\",\"type\":\"chat\"}]"));
        assertEquals("tk-send", reply.getString("app_token"));
        // Runs any service start the send made before the sent JSON is awaited.
        push.runStartedServices();
        JSONObject sent = push.nextReceived(false);
        assertEquals("你好", sent.getString("alert"));
        assertEquals("42", sent.getString("ruid"));
        assertEquals("chat", sent.getString("task"));
        // The sender comes out as 0, the same id that relayed pushes in these tests name as the
        // receiver.
        assertEquals("0", sent.getString("suid"));
        assertEquals("tk-send", sent.getString("app_token"));
    }

    @Test
    public void aPushedMessageIsUnreadOnce() throws Exception {
        login("tk-unread");
        push.runStartedServices();
        // Drains anything already unread so the count below starts from zero.
        reply("getUnReadMessage", "[{}]");
        push.server.relay(new JSONObject().put("ruid", "0").put("suid", "7").put("task", "chat").put("alert", "晚上好"));
        JSONArray unread = new JSONArray();
        // Polls for up to 100 × 50 ms, which is 5 s, because the push is stored on the client's
        // thread.
        for (int i = 0; i < 100 && unread.length() == 0; i++) {
            Thread.sleep(50);
            unread = new JSONArray(reply("getUnReadMessage", "[{}]"));
        }
        assertEquals(1, unread.length());
        assertEquals("晚上好", unread.getJSONObject(0).getString("msg"));
        // user_id is the pushed message's suid.
        assertEquals("7", unread.getJSONObject(0).getString("user_id"));
        // A read marks the messages as read, so a second call returns none.
        assertEquals(0, new JSONArray(reply("getUnReadMessage", "[{}]")).length());
    }

    @Test
    public void anUnknownActionRepliesCode1() throws Exception {
        JSONObject reply = new JSONObject(reply("x", "[{}]"));
        assertEquals(1, reply.getInt("code"));
        assertEquals("调用方法无效", reply.getString("msg"));
    }
}
