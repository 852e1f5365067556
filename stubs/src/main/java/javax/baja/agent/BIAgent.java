/* Stand-in for the host station framework that loads this module. */
package javax.baja.agent;

/**
 * Marks a type that is an agent on other types.
 */
public interface BIAgent
{
}
