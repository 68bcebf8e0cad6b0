package app.address;

import app.connection.Connection;

/**
 * Lookup by address plus attaching holders, on top of Connection.
 */
public interface AddressRegistry extends Connection {
    AddressHolder findByAddress(String address);
    void attach(AddressHolder addressHolder);
}
