// Stand-in for the unavailable JAXM library (javax.xml.messaging): reads the posted SOAP message
// with the SAAJ implementation, hands it to the subclass (a ReqRespListener) and writes its reply.
package javax.xml.messaging;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public abstract class JAXMServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * JAXM's init creates a default MessageFactory; this stub has no init, so msgFactory stays
	 * null until setMessageFactory is called.
	 */
	protected MessageFactory msgFactory;

	public void setMessageFactory(MessageFactory msgFactory) {
		this.msgFactory = msgFactory;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			MimeHeaders headers = new MimeHeaders();
			for (Enumeration<?> e = req.getHeaderNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				headers.addHeader(name, req.getHeader(name));
			}
			SOAPMessage reply = ((ReqRespListener) this).onMessage(msgFactory.createMessage(headers, req.getInputStream()));
			if (reply == null) {
				resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return;
			}
			resp.setContentType("text/xml; charset=utf-8");
			reply.writeTo(resp.getOutputStream());
		}
		catch (SOAPException e) {
			throw new ServletException(e);
		}
	}
}
