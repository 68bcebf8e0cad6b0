package app.address;

import android.telephony.SmsManager;

/**
 * The "sms:" connection: makes the message for an address and sends its text through Android's
 * SmsManager.
 */
public class AddressConnection implements AddressRegistry {

    public AddressConnection(String url) {
    }

    @Override
    public AddressHolder findByAddress(String address) {
        AddressImpl message = new AddressImpl();
        message.setAddress(address);
        return message;
    }

    /**
     * Sends the holder's tag as the text of an SMS to its address.
     */
    @Override
    public void attach(AddressHolder addressHolder) {
        SmsManager.getDefault().sendTextMessage(addressHolder.getAddress(), null,
                ((ExtendedAddress) addressHolder).getTag(), null, null);
    }

    @Override
    public void close() {
    }
}
