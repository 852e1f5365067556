/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

import javax.baja.file.BIFile;

/**
 * A file whose bytes are made anew for each request, so they are never cached.
 */
public interface BIDynamicFile
  extends BIFile
{
}
