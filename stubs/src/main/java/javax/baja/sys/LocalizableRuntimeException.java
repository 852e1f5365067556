/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

import javax.baja.util.Lexicon;

/**
 * An exception whose message is a lexicon entry, shown in the reader's language.
 */
public class LocalizableRuntimeException
  extends RuntimeException
{
  public LocalizableRuntimeException(String module, String key, Object[] args, Throwable cause)
  {
    super(module + ":" + key, cause);
    this.module = module;
    this.key = key;
    this.args = args;
  }

  public String getLocalizedMessage(Context cx)
  {
    Lexicon lex = Lexicon.make(module, cx == null ? null : cx.getLanguage());
    return args == null ? lex.get(key) : lex.getText(key, args);
  }

  private final String module;
  private final String key;
  private final Object[] args;
}
