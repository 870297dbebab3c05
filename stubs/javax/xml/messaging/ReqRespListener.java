// Stand-in for the unavailable JAXM library (javax.xml.messaging): a servlet that answers each
// SOAP request with a SOAP reply.
package javax.xml.messaging;

import javax.xml.soap.SOAPMessage;

public interface ReqRespListener {
	SOAPMessage onMessage(SOAPMessage message);
}
