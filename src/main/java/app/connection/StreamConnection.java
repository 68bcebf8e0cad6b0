/*
 * Joins input and output on one closeable connection and adds no methods of its own.
 */
package app.connection;

public interface StreamConnection extends InputConnection, OutputConnection
{
}
