package app.address;

public class AddressImpl implements ExtendedAddress {

    /**
     * Both start empty rather than null, until a setter stores otherwise.
     */
    private String address = "";
    private String tag = "";

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Example: "a/b/c" becomes "c"; text with no '/' stays whole; null throws.
     */
    @Override
    public void setAddress(String address) {
        // keeps only the part after the last '/'
        this.address = address.substring(address.lastIndexOf("/") + 1);
    }

}
