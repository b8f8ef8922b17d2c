/*
 * Receives Firebase Cloud Messaging tokens and messages for the app, saving each new token through
 * AppDataManager under "pushId". A message with a data payload is passed to sendNotification in
 * string form. sendNotification expects a JSON object holding URL-encoded "data" and "custom"
 * strings, decodes them, and extracts the alert title, body and custom link. It stores those three
 * values in AppDataManager. It then either shows a system notification that opens PushActivity, or
 * posts them as a JSONObject to ActiveMessageHandler when the app is in front with an attached
 * activity and the screen is unlocked.
 */
package com.ixrilor.stamp.push;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixrilor.stamp.ESLog;
import com.ixrilor.stamp.R;
import com.ixrilor.stamp.activity.PushActivity;
import com.ixrilor.stamp.manager.AppDataManager;
import com.ixrilor.stamp.util.ActiveMessageHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.d("NEW_TOKEN",s);
        AppDataManager.getInstance().saveData("pushId", s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData().toString());
            sendNotification(remoteMessage.getData().toString());
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String noti) {
        ESLog.d( "Received Message : " + noti );
        String data = null;
        String custom = null;
        try {
            JSONObject job = new JSONObject(noti);
            // getString throws JSONException when either key is missing, and the outer catch turns
            // that into a silent return.
            data = job.getString("data");
            custom = job.getString("custom");
            if(data == null || data == "" || custom == null || custom == ""){
                return;
            }
            try {
                // Both fields arrive percent-encoded, e.g. "%7B%7D" decodes to "{}" and "+" to a
                // space.
                data = URLDecoder.decode(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                data = null;
            }
            try {
                custom = URLDecoder.decode(custom, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                custom = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            // The decoded data must be a JSON object with an "alert" object carrying "title" and
            // "body", and custom must hold a "link" string. Any missing key throws into the empty
            // catch below, so neither a notification nor a message is produced.
            JSONObject jobData = new JSONObject(data);
            JSONObject jobAlert = jobData.getJSONObject("alert");
            String title = jobAlert.getString("title");
            String body = jobAlert.getString("body");
            // The values are stored before the delivery path is chosen, so both paths leave them
            // in AppDataManager.
            AppDataManager.getInstance().putData("alertTitle", title);
            AppDataManager.getInstance().putData("alertBody", body);

            ESLog.d( "Received Decoded Message(alertTitle) : " + title );
            ESLog.d( "Received Decoded Message(alertBody) : " + body );

            JSONObject jobCustom = new JSONObject(custom);
            String customStr = jobCustom.getString("link");
            AppDataManager.getInstance().putData("customLink", customStr);

            ESLog.d( "Received Decoded Message(customStr1) : " + customStr );

            ActiveMessageHandler handler = ActiveMessageHandler.instance(this);

            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            // The in-app path is taken only when all three conditions hold: the app's process is
            // in the foreground, the handler has an activity, and the keyguard is not restricting
            // input. Otherwise a system notification is built.
            if( !isTopRunning(this) || handler.getActivity() == null || myKM.inKeyguardRestrictedInputMode()) {

                JSONObject pushJob = new JSONObject();
                pushJob.put("alertTitle", title);
                pushJob.put("alertBody", body);
                pushJob.put("customLink", customStr);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Intent intent = new Intent(this, PushActivity.class);
                intent.putExtra("PUSH_DATA", pushJob.toString());

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its PUSH_DATA extra with the latest push.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String channelId = getString(R.string.default_notification_channel_id);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setTicker(body)
                        .setSmallIcon(R.drawable.push_icon)
                        .setWhen(System.currentTimeMillis())
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelName = getString(R.string.default_notification_channel_name);
                    // On Oreo and later the channel must exist before notify is called. Older
                    // versions ignore the channel ID given to the builder.
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }

                // The fixed ID 0 makes each new push replace the previous notification instead of
                // stacking.
                notificationManager.notify(0 /* ID of notification */, builder.build());
            } else {
                // Message.obtain(handler) sets the target. The JSON carries the same three keys as
                // the notification's PUSH_DATA extra.
                Message msg = Message.obtain(handler);
                JSONObject pushJob = new JSONObject();
                pushJob.put("alertTitle", title);
                pushJob.put("alertBody", body);
                pushJob.put("customLink", customStr);
                msg.obj = pushJob;
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
        }
    }

    private boolean isTopRunning(Context context)
    {
        // Only the first entry of the running process list is examined. For example, foreground
        // importance with this app's package in pkgList returns true, while any other importance
        // returns false without checking packages.
        List<ActivityManager.RunningAppProcessInfo> procInfos = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = procInfos.get(0);

        if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            String[] pkgList = runningAppProcessInfo.pkgList;
            for (String pkg : pkgList) {
                if (pkg.equals(context.getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }


}
