package app.address;

import app.connection.Connection;

/**
 * Makes a message for an address and sends messages, on top of Connection.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String address);
    void send(Message message);
}
