/*
 * A variant of MessageUtils whose extractMessage chooses preview text by Command message type. Its
 * sendNotification puts a data string into the MainActivity intent and raises the app badge by one
 * before posting.
 */
package com.dorriza.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dorriza.beacon.data.Command;

import java.io.StringReader;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.ralrevia.MainActivity;
import org.ralrevia.R;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class NotificationUtils {

    public static final String NAME = "NOTIFICATION_TYPE";
    /**
     * The extra key under which sendNotification stores the data string on the MainActivity
     * intent.
     */
    public static final String NOTIFICATION_DATA = "NOTIFICATION_DATA";
    public static final String NEW_NOTIFICATION = "NEW_NOTIFICATION";
    public static final String TYPE_DB = "DB";
    public static final String TYPE_SQ = "SQ";
    public static final String TYPE_IM_TALK = "IM_TALK";

    /**
     * For a text message, returns the first Run's text. If there is no Run but an Image element
     * exists, it returns a fixed image text. Audio and video messages get fixed texts without
     * parsing. Any other type, a parse failure, or a text message with neither element returns
     * null. A Run with empty text returns "", not the image text.
     */
    public static String extractMessage(String message, int msgType) {
        if (msgType == Command.MSG_TYPE_TEXT) {
            message = message.replaceAll("av:", "");
            try {
                Document document = parseText(message);
                XPath xPath = document.createXPath("/Paragraph/Run");
                XPath xPathImg = document.createXPath("/Paragraph/Image");
                Node node = xPath.selectSingleNode(document);
                if (node != null) {
                    return node.getText();
                } else {
                    node = xPathImg.selectSingleNode(document);
                    if (node != null) {
                        return "收到一张图片";
                    }
                }
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        } else if (msgType == Command.MSG_TYPE_AUDIO) {
            return "收到一条语音";
        } else if (msgType == Command.MSG_TYPE_VIDEO) {
            return "收到一个视频";
        }
        return null;
    }

    private static Document parseText(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        // external entities are resolved to empty content
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return reader.read(new StringReader(text));
    }

    public static void sendNotification(Context context, int id, String title, String content, String ticker, Date when, String data) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentText(content);
        builder.setContentTitle(title);
        builder.setWhen(when == null ? System.currentTimeMillis() : when.getTime());
        builder.setTicker(ticker);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        // The small icon is the platform chat icon, while the large icon is the launcher bitmap.
        builder.setSmallIcon(android.R.drawable.stat_notify_chat);

        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(uri);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(NOTIFICATION_DATA, data);
        // With id as the request code and FLAG_UPDATE_CURRENT, a later notification with the same
        // id overwrites the data extra of the earlier pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The badge grows by one on every call, even when the same id replaces a notification
        // already shown.
        BadgeUtils.addBadgeCount(context, 1);
        notificationManager.notify(id, notification);
    }

}
