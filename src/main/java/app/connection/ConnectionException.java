/*
 * An IOException subtype that adds no fields or constructors.
 */
package app.connection;

import java.io.IOException;

public class ConnectionException extends IOException
{

}
