/* Stand-in for the host station framework that loads this module. */
package javax.baja.web.servlets;

import javax.servlet.http.HttpServlet;

/**
 * A servlet the station serves without a login.
 */
public abstract class UnauthenticatedServlet
  extends HttpServlet
{
}
