/*
 * Static helpers that pull the text of the first Run element out of a Paragraph XML message, and
 * post a notification that opens MainActivity when tapped. extractMessage strips the "av:" prefix
 * before parsing, so the XPath can match plain element names. A parse failure is printed and
 * yields null.
 */
package com.dorriza.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.StringReader;
import java.util.Date;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.ralrevia.MainActivity;
import org.ralrevia.R;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MessageUtils {

    public static String extractMessage(String message) {
        // replaceAll treats "av:" as a regex and removes every occurrence, including inside text:
        // "<av:Paragraph><av:Run>av:hi</av:Run></av:Paragraph>" yields "hi".
        message = message.replaceAll("av:", "");
        String value = null;
        try {
            Document document = parseText(message);
            // The absolute path requires Paragraph to be the root, and only the first Run is read.
            // A message with no Run returns null.
            XPath xPath = document.createXPath("/Paragraph/Run");
            Node node = xPath.selectSingleNode(document);
            if (node != null) {
                value = node.getText();
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Malformed text raises DocumentException, which the caller catches.
     */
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

    /**
     * id serves both as the PendingIntent request code and as the notification id, so a later call
     * with the same id replaces the shown notification and updates its intent. A null when stamps
     * the current time.
     */
    public static void sendNotification(Context context, int id, String title, String content, String ticker, Date when) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentText(content);
        builder.setContentTitle(title);
        builder.setWhen(when == null ? System.currentTimeMillis() : when.getTime());
        builder.setTicker(ticker);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(uri);

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // AUTO_CANCEL dismisses the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    public Map<String,Object> getAccountInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_INFO", 0);
        long yhid = preferences.getLong("yhid", -1l);
        return null;
    }
}
