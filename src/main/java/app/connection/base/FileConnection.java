package app.connection.base;

import java.io.DataOutputStream;

/**
 * A file connection: open a data output stream, create the file, and test whether it already exists.
 */
public interface FileConnection 
{
 public DataOutputStream openDataOutputStream();
 public void create();
 public boolean exists();
}
