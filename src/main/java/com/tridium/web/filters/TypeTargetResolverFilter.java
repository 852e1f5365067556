package com.tridium.web.filters;

import com.tridium.web.BIOrdTargetResolver;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * TypeTargetResolverFilter takes a 'typeSpec' parameter to locate a
 * specific {@link BIOrdTargetResolver} and resolve an OrdTarget.
 *
 */
public final class TypeTargetResolverFilter
  implements Filter
{

  /**
   * Initialize the filter, load supported types from 'types' parameter.
   */
  public void init(FilterConfig filterConfig) throws ServletException
  {
    Collections.addAll(supportedTypes,
        Objects.toString(filterConfig.getInitParameter("types"), "").split(";"));
  }

  /**
   * Retrieve the 'typeSpec' parameter, and resolve an OrdTarget
   * from the specified {@link BIOrdTargetResolver}. If successful,
   * the resolved OrdTarget will be added to the request attribute 
   * 'niagara.target'. Filter chaining will continue.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    // Check our request/response type
    final HttpServletRequest req = (HttpServletRequest)request;
    final HttpServletResponse resp = (HttpServletResponse)response;

    // Ensure 'typeSpec' parameter is provided
    String type = Objects.toString(request.getParameter("typeSpec"), "");
    if (type.isEmpty())
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    
    type = type.replace("%3A", ":");

    // confirm specified type is supported
    if (!supportedTypes.contains(type))
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    // Load the Type and resolve the OrdTarget
    BIOrdTargetResolver resolver;
    try
    {
      resolver = (BIOrdTargetResolver)Sys.getType(type).getInstance();
    }
    catch (Throwable t)
    {
      req.getServletContext().log("Unable to resolve BIOrdTargetResolver", t);
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    OrdTarget target = resolver.resolve(req, resp);
    if (target == null)
    {
      req.getServletContext().log("BIOrdTargetResolver resolved to 'null' OrdTarget");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    
    req.setAttribute("niagara.target", target);

    // Done; follow the next link in the chain
    chain.doFilter(req, resp);
  }

  /**
   * Cleanup any resources.
   */
  public void destroy()
  {
    supportedTypes.clear();
  }

  private Set<String> supportedTypes = new HashSet<>();

}
