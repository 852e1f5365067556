/*
 * Checks WebSessionUtil.getSession against the shared station's Jetty session handler. A requested
 * id with a worker suffix (".node7") must find the existing session stored under the bare id and
 * bind it to the request. An unknown id must give null and also clear the request's requested
 * session id.
 */
package com.tridium.web.session;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.eclipse.jetty.server.Request;
import org.junit.Test;

import station.TestStation;

public class WebSessionUtilTest
{
  @Test
  public void anUnboundRequestedSessionIsFoundByItsIdWithoutTheWorkerSuffix()
    throws Exception
  {
    TestStation.Client client = new TestStation.Client();
    // Asking for /prelogin gives the client a session and its JSESSIONID cookie, which sessionId()
    // reads without its suffix.
    client.get("/prelogin");
    String id = client.sessionId();

    // A bare Jetty Request is enough, because only its session handler and requested id are set.
    Request request = new Request(null, null);
    request.setSessionHandler(TestStation.sessions());
    request.setRequestedSessionId(id + ".node7");
    NiagaraWebSession session = WebSessionUtil.getSession(request, false);
    assertNotNull(session);
    // Besides returning the session, getSession must bind it to the request so that
    // request.getSession(false) gives that same object.
    assertSame(TestStation.sessions().getSession(id), request.getSession(false));

    Request unknown = new Request(null, null);
    unknown.setSessionHandler(TestStation.sessions());
    unknown.setRequestedSessionId("missing.node0");
    assertNull(WebSessionUtil.getSession(unknown, false));
    // The unknown requested id must be cleared, not just left unanswered.
    assertNull(unknown.getRequestedSessionId());
  }
}
