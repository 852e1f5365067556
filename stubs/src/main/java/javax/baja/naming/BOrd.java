/* Stand-in for the host station framework that loads this module. */
package javax.baja.naming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BDataFile;
import javax.baja.spy.BSpy;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

/**
 * An object resolution descriptor: queries "scheme:body" joined by '|'. The station resolves
 * local:, station:, slot:, file:^, module://, spy: and view:; sql: parses but never resolves.
 */
public final class BOrd
  extends BSimple
{
  public static final BOrd NULL = new BOrd("null");

  public static BOrd make(String s)
  {
    return s == null || s.trim().isEmpty() || s.trim().equals("null") ? NULL : new BOrd(s.trim());
  }

  public static BOrd make(BOrd base, String child)
  {
    return base.isNull() ? make(child) : make(base + "|" + child);
  }

  private BOrd(String text)
  {
    this.text = text;
  }

  public boolean isNull()
  {
    return this == NULL;
  }

  public OrdQuery[] parse()
  {
    if (isNull()) return new OrdQuery[0];
    List<OrdQuery> queries = new ArrayList<>();
    for (String part : text.split("\\|"))
    {
      Matcher m = QUERY.matcher(part);
      if (!m.matches())
        throw new SyntaxException("Invalid ORD query: " + part);
      queries.add(new OrdQuery(m.group(1), m.group(2)));
    }
    return queries.toArray(new OrdQuery[0]);
  }

  /**
   * Drop what stands before the last query that ignores its base.
   */
  public BOrd normalize()
  {
    OrdQuery[] queries = parse();
    int start = 0;
    for (int i = 0; i < queries.length; i++)
      if (ABSOLUTE.contains(queries[i].getScheme())) start = i;
    return join(queries, start);
  }

  /**
   * The ORD without its leading local host queries.
   */
  public BOrd relativizeToSession()
  {
    OrdQuery[] queries = parse();
    int start = 0;
    while (start < queries.length - 1 && queries[start].getScheme().equals("local"))
      start++;
    return join(queries, start);
  }

  public OrdTarget resolve(BObject base)
  {
    return resolve(base, null);
  }

  public OrdTarget resolve(BObject base, Context cx)
  {
    BObject obj = base;
    ViewQuery view = null;
    for (OrdQuery q : parse())
    {
      String body = q.getBody();
      switch (q.getScheme())
      {
        case "local": obj = BLocalHost.INSTANCE; break;
        case "station": obj = Sys.getStation(); break;
        case "slot": obj = resolveSlot(body.startsWith("/") ? Sys.getStation() : obj, body); break;
        case "file": obj = (BObject)BDataFile.resolveFile(body); break;
        case "module": obj = (BObject)BDataFile.resolveModule(body); break;
        case "spy": obj = BSpy.resolve(body); break;
        case "view": view = new ViewQuery(body); break;
        // Any scheme outside this switch throws, whereas the framework resolves every scheme that
        // its installed modules register.
        default: throw new UnresolvedException("Cannot resolve " + q);
      }
      if (obj == null)
        throw new UnresolvedException("Cannot resolve " + this);
    }
    return new OrdTarget(this, obj, view, cx);
  }

  public BObject get(BObject base, Context cx)
  {
    return resolve(base, cx).get();
  }

  @Override
  public BSimple decodeFromString(String s)
  {
    return make(s);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof BOrd && ((BOrd)o).text.equals(text);
  }

  @Override
  public int hashCode()
  {
    return text.hashCode();
  }

  @Override
  public String toString()
  {
    return text;
  }

  private static BObject resolveSlot(BObject obj, String path)
  {
    for (String name : path.split("/"))
    {
      if (name.isEmpty()) continue;
      if (!(obj instanceof BComponent)) return null;
      // Each segment is read as a child name only; unlike the framework's slot scheme, a ".."
      // segment does not step to the parent here.
      obj = ((BComponent)obj).get(SlotPath.unescape(name));
    }
    return obj;
  }

  private static BOrd join(OrdQuery[] queries, int start)
  {
    StringBuilder s = new StringBuilder();
    for (int i = start; i < queries.length; i++)
      s.append(i > start ? "|" : "").append(queries[i]);
    return make(s.toString());
  }

  private static final Pattern QUERY = Pattern.compile("([A-Za-z][A-Za-z0-9_-]*):(.*)", Pattern.DOTALL);
  private static final List<String> ABSOLUTE = Arrays.asList("local", "station", "file", "module", "spy", "sql");

  private final String text;
}
