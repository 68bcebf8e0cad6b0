package app.address;

import app.connection.SensorHandle;

/**
 * Lookup by address plus attaching holders, on top of SensorHandle.
 */
public interface AddressRegistry extends SensorHandle {
    AddressHolder findByAddress(String address);
    void attach(AddressHolder addressHolder);
}
