/* Stand-in for the host station framework that loads this module. */
package com.tridium.json.quick;

import java.io.Writer;

import com.tridium.json.JSONWriter;

public final class QuickJSONWriter
{
  private QuickJSONWriter()
  {
  }

  public static JSONWriter make(Writer out)
  {
    return new JSONWriter(out);
  }
}
