/* Stand-in for the host station framework that loads this module. */
package com.tridium.file.types.gzip;

import javax.baja.file.BDataFile;

public class BGzipFile
  extends BDataFile
  implements BIGzipFile
{
}
