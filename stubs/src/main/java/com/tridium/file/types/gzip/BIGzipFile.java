/* Stand-in for the host station framework that loads this module. */
package com.tridium.file.types.gzip;

import javax.baja.file.BIFile;

/**
 * A file whose bytes are gzip compressed.
 */
public interface BIGzipFile
  extends BIFile
{
}
