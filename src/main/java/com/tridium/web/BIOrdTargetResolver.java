package com.tridium.web;

import java.io.IOException;

import javax.baja.naming.OrdTarget;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A type that finds the target of a request from the request itself, for the resolver path.
 */
public interface BIOrdTargetResolver
{
  /**
   * The request's target, or null when the request names none.
   */
  OrdTarget resolve(HttpServletRequest req, HttpServletResponse resp)
    throws IOException, ServletException;
}
