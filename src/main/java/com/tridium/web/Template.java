package com.tridium.web;

import com.tridium.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;

/**
 * Fills the login page templates. Each ${name} placeholder is replaced by the value of that name,
 * inserted as it is because callers escape their values; a placeholder with no value is left as
 * it stands.
 */
public final class Template
{
  private Template()
  {
  }

  /**
   * The template file's text as it is.
   */
  public static String process(BOrd template)
    throws IOException
  {
    BIFile file = (BIFile)template.get(BLocalHost.INSTANCE, null);
    try (InputStream in = file.getInputStream())
    {
      return StreamUtil.readFully(in);
    }
  }

  public static String process(Map<String, String> params, BOrd template)
    throws IOException
  {
    return process(params, process(template));
  }

  public static String process(Map<String, String> params, String text)
  {
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuffer out = new StringBuffer();
    while (m.find())
    {
      String value = params.get(m.group(1));
      m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(out);
    return out.toString();
  }

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");
}
