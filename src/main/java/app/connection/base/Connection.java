package app.connection.base;

import java.io.DataOutputStream;

/**
 * Base contract: open a data output stream, create the target, and test whether it already exists.
 */
public interface Connection 
{
 public DataOutputStream openDataOutputStream();
 public void create();
 public boolean exists();
}
