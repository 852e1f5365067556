/* Stand-in for the host station framework that loads this module. */
package javax.baja.file.types.image;

import javax.baja.file.BDataFile;

public class BImageFile
  extends BDataFile
{
}
