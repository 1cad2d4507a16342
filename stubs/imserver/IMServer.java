/*
 * Replacement for the IM server, which can't be had here: a small working server written from the
 * project's IM clients and codecs. TCP speaks com.dorriza.im.codec (length-prefixed JSON text), UDP
 * com.dorriza.beacon.filter.json (JSON datagrams).
 */
package imserver;

import com.dorriza.beacon.data.Command;
import com.dorriza.beacon.filter.json.CommandProtocolDecoder;
import com.dorriza.data.Account;
import com.dorriza.im.codec.CodeFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs users in (command 8), lists them (3), forwards talk (4) to the session logged in as destID,
 * hands out queued system messages (9), echoes heartbeats (0 and 6) and logs out (2).
 */
public class IMServer extends IoHandlerAdapter {
    private static final String USER = "imserver.user";

    private final Map<String, User> usersByName = new ConcurrentHashMap<>();
    private final Map<Long, IoSession> sessionsById = new ConcurrentHashMap<>();
    private final Map<Long, List<String>> systemMessages = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
    private final List<IoAcceptor> acceptors = new ArrayList<>();
    private final AtomicInteger msgIds = new AtomicInteger();

    private static class User {
        final long id;
        final String userName;
        final String nickname;
        final String password;

        User(long id, String userName, String nickname, String password) {
            this.id = id;
            this.userName = userName;
            this.nickname = nickname;
            this.password = password;
        }
    }

    public void addAccount(long id, String userName, String nickname, String password) {
        usersByName.put(userName, new User(id, userName, nickname, password));
    }

    /** Queues a system message for the user; it is handed out at the user's next request (9). */
    public void queueSystemMessage(long userId, long id, String title, String content, Date created) {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("MESSAGE");
        root.addElement("ID").addText("" + id);
        root.addElement("TITLE").addText(title);
        root.addElement("CONTENT").addText(content);
        root.addElement("CREATE_TIME").addText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created));
        systemMessages.computeIfAbsent(userId, key -> new CopyOnWriteArrayList<>()).add(document.asXML());
    }

    /** Every message received, in order. */
    public List<Map<String, Object>> getReceived() {
        return received;
    }

    /** Listens on TCP at the port (0: any free one) and returns the port. */
    public int startTcp(int port) throws IOException {
        return start(new NioSocketAcceptor(), new CodeFactory(), port);
    }

    /** Listens on UDP at the port (0: any free one) and returns the port. */
    public int startUdp(int port) throws IOException {
        return start(new NioDatagramAcceptor(), new com.dorriza.beacon.filter.json.CodeFactory(), port);
    }

    private int start(IoAcceptor acceptor, ProtocolCodecFactory codec, int port) throws IOException {
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
        acceptor.setHandler(this);
        acceptor.bind(new InetSocketAddress("127.0.0.1", port));
        acceptors.add(acceptor);
        return ((InetSocketAddress) acceptor.getLocalAddress()).getPort();
    }

    public void stop() {
        for (IoAcceptor acceptor : acceptors) {
            acceptor.dispose(true);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void messageReceived(IoSession session, Object message) throws Exception {
        Map<String, Object> msg = message instanceof Map ? (Map<String, Object>) message
                : CommandProtocolDecoder.toMap(new JSONObject(message.toString()));
        received.add(msg);
        User user = (User) session.getAttribute(USER);
        switch (Integer.parseInt(String.valueOf(msg.get("command")))) {
            case Command.MSG_COMMAND_LOGIN_VALIDATION:
                login(session, msg);
                break;
            case Command.MSG_COMMAND_GET_USER_LIST:
                JSONArray members = new JSONArray();
                for (User member : usersByName.values()) {
                    members.put(new JSONObject().put("ryid", member.id).put("nc", member.nickname));
                }
                session.write(reply(Command.MSG_COMMAND_GET_USER_LIST, null,
                        new JSONArray().put(new JSONObject().put("qzcy", members)).toString()));
                break;
            case Command.MSG_COMMAND_TALK:
                IoSession dest = sessionsById.get(Long.parseLong(String.valueOf(msg.get("destID"))));
                if (user != null && dest != null) {
                    Map<String, Object> talk = new HashMap<>(msg);
                    talk.put("userID", "" + user.id);
                    talk.put("userName", user.nickname);
                    talk.put("msgID", "" + msgIds.incrementAndGet());
                    dest.write(talk);
                }
                break;
            case Command.MSG_COMMAND_GET_MSG:
                List<String> queued = systemMessages.remove(Long.parseLong(String.valueOf(msg.get("msgContent"))));
                for (String xml : queued == null ? new ArrayList<String>() : queued) {
                    session.write(reply(Command.MSG_COMMAND_GET_MSG, null, xml));
                }
                break;
            case Command.MSG_COMMAND_NONE:
            case Command.MSG_COMMAND_HEART:
                session.write(msg);
                break;
            case Command.MSG_COMMAND_EXIT:
                logout(session);
                break;
            default:
                break;
        }
    }

    private void login(IoSession session, Map<String, Object> msg) {
        User user = usersByName.get(String.valueOf(msg.get("userName")));
        if (user != null && Account.encrypt(user.password).equals(msg.get("msgContent"))) {
            session.setAttribute(USER, user);
            sessionsById.put(user.id, session);
            session.write(reply(Command.MSG_COMMAND_LOGIN_VALIDATION, "" + user.id, ""));
        } else {
            session.write(reply(Command.MSG_COMMAND_LOGIN_VALIDATION, "用户名或密码错误", ""));
        }
    }

    private void logout(IoSession session) {
        User user = (User) session.removeAttribute(USER);
        if (user != null) {
            sessionsById.remove(user.id, session);
        }
    }

    private static Map<String, Object> reply(int command, String userID, String msgContent) {
        Command reply = new Command();
        reply.setCommand(command);
        reply.setUserID(userID);
        reply.setMsgContent(msgContent);
        return reply.getMap();
    }

    @Override
    public void sessionClosed(IoSession session) {
        logout(session);
    }
}
