/* Stand-in for the host station framework that loads this module. */
package javax.baja.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import org.owasp.encoder.Encode;

/**
 * A module's localized texts, read from the class path resource "lexicon/&lt;module&gt;.lexicon"
 * or its "_&lt;language&gt;" variant.
 */
public final class Lexicon
{
  public static Lexicon make(String module)
  {
    return make(module, Locale.getDefault());
  }

  public static Lexicon make(String module, Locale locale)
  {
    return make(module, locale == null ? null : locale.getLanguage());
  }

  public static Lexicon make(String module, String language)
  {
    Lexicon lex = new Lexicon();
    lex.load("/lexicon/" + module + ".lexicon");
    if (language != null && !language.isEmpty())
      lex.load("/lexicon/" + module + "_" + Locale.forLanguageTag(language).getLanguage() + ".lexicon");
    return lex;
  }

  private Lexicon()
  {
  }

  /**
   * The text of the key, or the key itself when the lexicon has none.
   */
  public String get(String key)
  {
    return get(key, key);
  }

  public String get(String key, String def)
  {
    return texts.getProperty(key, def);
  }

  /**
   * The text with its {0}-style placeholders filled.
   */
  public String getText(String key, Object[] args)
  {
    return MessageFormat.format(get(key), args);
  }

  public String getHtmlSafe(String key)
  {
    return Encode.forHtml(get(key));
  }

  public String getHtmlSafe(String key, String def)
  {
    return Encode.forHtml(get(key, def));
  }

  public String getHtmlSafeText(String key)
  {
    return getHtmlSafeText(key, new Object[0]);
  }

  public String getHtmlSafeText(String key, Object[] args)
  {
    return Encode.forHtml(getText(key, args));
  }

  private void load(String resource)
  {
    try (InputStream in = Lexicon.class.getResourceAsStream(resource))
    {
      if (in != null)
        texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot read " + resource, e);
    }
  }

  private final Properties texts = new Properties();
}
