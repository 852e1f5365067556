/* Stand-in for the host station framework that loads this module. */
package javax.baja.sys;

/**
 * Marks values that must never be set from outside, such as passwords.
 */
public interface BIUnlinkable
{
}
