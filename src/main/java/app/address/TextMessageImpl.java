/*
 * Holds a message's address and text payload, both starting as empty strings; setting the address
 * drops any path-like prefix before it is stored.
 */
package app.address;

public class TextMessageImpl implements TextMessage {

    private String address = "";
    private String payloadText = "";

    @Override
    public String getPayloadText() {
        return payloadText;
    }

    @Override
    public void setPayloadText(String payloadText) {
        this.payloadText = payloadText;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        // keeps only the part after the last '/'
        this.address = address.substring(address.lastIndexOf("/") + 1);
    }

}
