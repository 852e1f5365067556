/* Stand-in for the host station framework that loads this module. */
package com.tridium.json;

import java.io.Reader;

public class JSONTokener
  extends org.json.JSONTokener
{
  public JSONTokener(Reader reader)
  {
    super(reader);
  }
}
