package app.address;

/**
 * Holds one address string, read and replaced as a whole.
 */
public interface AddressHolder {
    void setAddress(String address);
    String getAddress();
}
