/* Stand-in for the host station framework that loads this module. */
package com.tridium.file.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.types.text.BPxFile;

import com.tridium.util.StreamUtil;

public final class PxFileUtil
{
  private PxFileUtil()
  {
  }

  /**
   * The media named by the file's root element, or null when it names none or cannot be read.
   */
  public static String getMedia(BPxFile file)
  {
    try (InputStream in = file.getInputStream())
    {
      Matcher m = MEDIA.matcher(StreamUtil.readFully(in));
      return m.find() ? m.group(1) : null;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private static final Pattern MEDIA = Pattern.compile("media=\"([^\"]*)\"");
}
