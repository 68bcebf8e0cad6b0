package app.connection;

/**
 * The HTTPS connection type; adds nothing to HttpConnection, so callers cast to HttpConnection.
 */
public interface HttpsConnection extends HttpConnection
{
}
