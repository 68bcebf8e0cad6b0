package app.address;

/**
 * A message: holds one address string, read and replaced as a whole.
 */
public interface Message {
    void setAddress(String address);
    String getAddress();
}
