/* Stand-in for the host station framework that loads this module. */
package com.tridium.json;

public class JSONObject
  extends org.json.JSONObject
{
  public JSONObject()
  {
  }

  public JSONObject(JSONTokener tokener)
  {
    super(tokener);
  }
}
