/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.authn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An authentication header value: a scheme and comma separated parameters,
 * e.g. "SCRAM hash=SHA-256, data=abc".
 */
public final class AuthMessage
{
  public static AuthMessage decodeFromString(String s)
  {
    if (s == null || s.trim().isEmpty())
      throw new IllegalArgumentException("Empty authentication message");
    AuthMessage message = new AuthMessage();
    String[] parts = s.trim().split("\\s+", 2);
    message.setScheme(parts[0]);
    if (parts.length > 1)
    {
      for (String param : parts[1].split(","))
      {
        int eq = param.indexOf('=');
        if (eq <= 0)
          throw new IllegalArgumentException("Invalid parameter: " + param);
        message.setParameter(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
      }
    }
    return message;
  }

  public void setScheme(String scheme)
  {
    this.scheme = scheme;
  }

  public String getScheme()
  {
    return scheme;
  }

  public void setParameter(String name, String value)
  {
    parameters.put(name, value);
  }

  public String getParameter(String name)
  {
    return parameters.get(name);
  }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder(scheme);
    String separator = " ";
    for (Map.Entry<String, String> e : parameters.entrySet())
    {
      s.append(separator).append(e.getKey()).append('=').append(e.getValue());
      separator = ", ";
    }
    return s.toString();
  }

  private String scheme;
  private final Map<String, String> parameters = new LinkedHashMap<>();
}
