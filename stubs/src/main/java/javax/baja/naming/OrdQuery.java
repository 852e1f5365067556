/* Stand-in for the host station framework that loads this module. */
package javax.baja.naming;

/**
 * One "scheme:body" part of an ORD.
 */
public final class OrdQuery
{
  OrdQuery(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body;
  }

  public String getScheme()
  {
    return scheme;
  }

  public String getBody()
  {
    return body;
  }

  @Override
  public String toString()
  {
    return scheme + ":" + body;
  }

  private final String scheme;
  private final String body;
}
