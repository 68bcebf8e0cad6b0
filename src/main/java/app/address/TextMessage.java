package app.address;

/**
 * A message that also carries its text.
 */
public interface TextMessage extends Message {
    String getPayloadText();
    void setPayloadText(String text);
}
