package app.address;

/**
 * An address holder that also carries a free-form text tag.
 */
public interface ExtendedAddress extends AddressHolder {
    String getTag();
    void setTag(String tag);
}
