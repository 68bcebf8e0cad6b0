package app.address;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.solsatra.android.wrapper.AppUtils;
import com.solsatra.android.wrapper.GamePermission;

/**
 * The "sms:" connection: makes the message for an address and sends its text through Android's
 * SmsManager.
 */
public class MessageConnectionImpl implements MessageConnection {

    /** Without the SMS permission, the running app asks for it (GamePermission) before the text goes. */
    public MessageConnectionImpl(String url) {
        Context context = AppUtils.getContext();
        if (context != null && context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            context.startActivity(new Intent(context, GamePermission.class)
                    .putExtra("permission", new String[] {Manifest.permission.SEND_SMS}));
        }
    }

    @Override
    public Message newMessage(String address) {
        TextMessageImpl message = new TextMessageImpl();
        message.setAddress(address);
        return message;
    }

    /**
     * Sends the message's text as an SMS to its address.
     */
    @Override
    public void send(Message message) {
        SmsManager.getDefault().sendTextMessage(message.getAddress(), null,
                ((TextMessage) message).getPayloadText(), null, null);
    }

    @Override
    public void close() {
    }
}
