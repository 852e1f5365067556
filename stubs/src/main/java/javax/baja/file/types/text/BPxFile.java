/* Stand-in for the host station framework that loads this module. */
package javax.baja.file.types.text;

import javax.baja.file.BDataFile;

/**
 * A presentation file.
 */
public class BPxFile
  extends BDataFile
{
}
