/* Stand-in for the host station framework that loads this module. */
package com.tridium.authn;

import javax.security.auth.callback.Callback;

import com.tridium.nre.auth.ScramServer;

/**
 * Asks a login handler for its SCRAM server and the user name of its handshake.
 */
public class ScramServerCallback
  implements Callback
{
  public void setServer(ScramServer server)
  {
    this.server = server;
  }

  public ScramServer getServer()
  {
    return server;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public String getUsername()
  {
    return username;
  }

  private ScramServer server;
  private String username;
}
