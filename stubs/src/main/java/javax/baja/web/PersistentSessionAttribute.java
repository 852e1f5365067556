/* Stand-in for the host station framework that loads this module. */
package javax.baja.web;

/**
 * Marks session attribute values that survive a session being recreated at login.
 */
public interface PersistentSessionAttribute
{
}
