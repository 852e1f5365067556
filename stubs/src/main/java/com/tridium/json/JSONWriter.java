/* Stand-in for the host station framework that loads this module. */
package com.tridium.json;

/**
 * Writes JSON text as it is built, to any Appendable.
 */
public class JSONWriter
  extends org.json.JSONWriter
{
  public JSONWriter(Appendable out)
  {
    super(out);
  }
}
