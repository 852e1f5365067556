/* Stand-in for the host station framework that loads this module. */
package com.tridium.nre.util;

import java.util.Arrays;

/**
 * A dotted version number, compared part by part.
 */
public final class Version
{
  public Version(String s)
  {
    String[] parts = s.trim().split("\\.");
    this.parts = new int[parts.length];
    for (int i = 0; i < parts.length; i++)
      this.parts[i] = Integer.parseInt(parts[i]);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof Version && Arrays.equals(((Version)o).parts, parts);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(parts);
  }

  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int part : parts)
      s.append(s.length() > 0 ? "." : "").append(part);
    return s.toString();
  }

  private final int[] parts;
}
