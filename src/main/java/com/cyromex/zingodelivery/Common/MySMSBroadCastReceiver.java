/*
 * Receives incoming SMS broadcasts and republishes the message text inside the app as a local
 * "otp" broadcast, with the text in the "message" extra.
 */
package com.cyromex.zingodelivery.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MySMSBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs;
        String msg_body = "";
        String msgBody;

        if (bundle != null) {
            // Each entry of the "pdus" extra is one raw PDU; a long message split over several
            // PDUs arrives as several entries.
            Object[] pdu = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdu.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);
                msgBody = "\r\nMessage: " + msgs[i].getMessageBody().toString();
                // msg_body grows on every pass, so each broadcast carries the text of all parts
                // read so far, each with a "Message:" prefix and CRLF line breaks.
                msg_body = msg_body + msgBody + "\r\n";

                msgs[i].getOriginatingAddress();
                Intent otpIntent = new Intent("otp");
                otpIntent.putExtra("message", msg_body);
                // A local broadcast reaches only receivers registered in this app's process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent);
            }
        }
    }
}
