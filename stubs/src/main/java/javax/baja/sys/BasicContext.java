/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import javax.baja.user.BUser;

public class BasicContext
  implements Context
{
  public BasicContext(Context base, String language)
  {
    this(base, base == null ? null : base.getUser(), language, null);
  }

  public BasicContext(Context base, BFacets facets)
  {
    this(base, base == null ? null : base.getUser(), base == null ? null : base.getLanguage(), facets);
  }

  public BasicContext(BUser user, Context base)
  {
    this(base, user, base == null ? null : base.getLanguage(), null);
  }

  private BasicContext(Context base, BUser user, String language, BFacets facets)
  {
    this.base = base;
    this.user = user;
    this.language = language;
    this.facets = facets;
  }

  @Override
  public BUser getUser()
  {
    return user;
  }

  @Override
  public String getLanguage()
  {
    return language;
  }

  @Override
  public Object getFacet(String name)
  {
    Object value = facets == null ? null : facets.get(name);
    return value != null || base == null ? value : base.getFacet(name);
  }

  private final Context base;
  private final BUser user;
  private final String language;
  private final BFacets facets;
}
