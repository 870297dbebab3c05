/*
 * Answers SOAP updateBill notifications for the QIWI payment system and applies them to stored
 * invoices. init reads the RPC host and port from the servlet context properties and sets up the
 * SQL engine. loadQiwiParams fetches the QIWI settings over a cajo RPC bridge as XStream XML.
 * onMessage parses login, password, txn and status from the first body element and checks the
 * login against those settings. Depending on the status it updates the invoice through updateBill
 * or deletes it, then replies with a numeric result code built by createResponse. init must run
 * first, because rpc_path and db are set only there.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaySystem;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.messaging.JAXMServlet;
import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPService extends JAXMServlet implements ReqRespListener
{
	private static final long	serialVersionUID	= 1L;
	static Logger	            logger	            = Logger.getLogger(SOAPService.class);

	/**
	 * Set in init from the context properties; every invoice lookup, change and delete goes
	 * through its invoice DAO.
	 */
	private AbstractSQLEngine   db;
	/**
	 * Cajo lookup path shared by loadQiwiParams and updateBill; it is null until init has run.
	 */
	private String              rpc_path;
	/**
	 * Stays null until a remote load succeeds; onMessage retries the load on each request while it
	 * is null.
	 */
	private PaySystem           qiwi;

	public void init()
	{
		try
		{
			// Keeps a factory that is already set; a failure here is only logged and init goes on.
			if (msgFactory == null) setMessageFactory(MessageFactory.newInstance());
		}
		catch (Exception e)
		{
			logger.error("init error", e);
		}
		// Precondition: the servlet context attribute "properties" must hold a Properties object
		// before init runs.
		Properties p = (Properties) getServletContext().getAttribute("properties");
		String ho = p.getProperty("rpc.listen.host", "localhost");
		String po = p.getProperty("rpc.listen.port", "1198");
		if (ho.equals("localhost")) ho = "127.0.0.1";
		rpc_path = "//" + ho + ":" + po + "/jserverRPCbridge";
		// Must come after rpc_path is assigned, since the load looks up that path.
		loadQiwiParams();
		db = MySQLEngineImpl.getSQLEngine(p);
	}

	private void loadQiwiParams()
	{
		try
		{
			Object rpc = Remote.getItem(rpc_path);
			XStream xs = new XStream();
			// The filter selects the paysystem rows whose mod_key is QIWI's string form, over the
			// range 0 to Integer.MAX_VALUE, with "unidata" as the last argument.
			Object[] args = new Object[] { "mod_name=paysystem and mod_key=" + PaymentMethod.QIWI, 0, Integer.MAX_VALUE,
			        "unidata" };
			String tmp = (String) Remote.invoke(rpc, "collection_subset", args);
			collection<obj4_unidata> coll = (collection<obj4_unidata>) xs.fromXML(tmp);
			qiwi = new PaySystem(PaymentMethod.QIWI, coll.values());
		}
		catch (Exception e)
		{
			// On any failure qiwi keeps its previous value, so on the first failure it stays null.
			logger.warn("Connection to jserver failed");
		}
	}

	public SOAPMessage onMessage(SOAPMessage message)
	{
		try
		{
			// A second attempt covers a bridge that was down during init; if it still fails, no
			// SOAP reply is sent.
			if (qiwi == null) loadQiwiParams();
			if (qiwi == null) return null;

			SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
			SOAPBody body = envelope.getBody();

			// Only the body's first child is examined; any other root name falls through to code
			// 300.
			Node node = (Node) body.getFirstChild();
			if ("updateBill".equals(node.getLocalName()))
			{
				UpdateBill bill = new UpdateBill();

				NodeList childs = node.getChildNodes();
				// Unknown child elements are ignored. A non-numeric status, or a missing login,
				// throws; the catch below then returns null.
				for (int i = 0; i < childs.getLength(); i++)
				{
					Node n = childs.item(i);
					if ("login".equals(n.getLocalName()))
					{
						bill.setLogin(n.getFirstChild().getNodeValue());
					}
					else if ("password".equals(n.getLocalName()))
					{
						bill.setPassword(n.getFirstChild().getNodeValue());
					}
					else if ("txn".equals(n.getLocalName()))
					{
						bill.setTxn(n.getFirstChild().getNodeValue());
					}
					else if ("status".equals(n.getLocalName()))
					{
						bill.setStatus(Integer.parseInt(n.getFirstChild().getNodeValue()));
					}
				}
				logger.debug("Qiwi updateBill txn=" + bill.getTxn() + ", status=" + bill.getStatus());
				// The login must equal the QIWI id from the remote settings.
				if ((bill.getLogin().equals(qiwi.getId())) && checkPassword(bill))
				{

					// txn is parsed as the invoice id, so a non-numeric txn throws and the reply
					// is null.
					if ((bill.getStatus() == 60) || (bill.getStatus() == 50) || (bill.getStatus() == 52))
					{
						// txn == Invoice ID
						updateBill(Integer.parseInt(bill.getTxn()), bill.getStatus());
					}
					else if ((bill.getStatus() == 160) || (bill.getStatus() == 150) || (bill.getStatus() == 151)
                            || (bill.getStatus() == 161))
					{
						// canceled
						db.getInvoiceDAO().delete(Integer.parseInt(bill.getTxn()));
					}
					// Any status outside both lists is also answered with 0 and leaves the invoice
					// untouched.
					return createResponse(0);
				}
			}

			return createResponse(300);
		}
		catch (Exception e)
		{
			logger.error("Error in processing or replying to a message", e);
		}
		return null;
	}

	/**
	 * Skips the invoice when it is missing or already has status 60. Only status 60 calls
	 * changeBalance and stamps the current time; statuses 50 and 52 are stored with time 0.
	 */
	private void updateBill(int txn, int status) throws Exception
	{
		Invoice invoice = db.getInvoiceDAO().getInvoice(txn);
		if (invoice == null)
		{
			logger.error("Invoice with id=" + txn + " not found");
			return;
		}
		if (invoice.getStatus() == 60)
		{
			logger.error("Invoice with id=" + txn + " already paid");
			return;
		}

		Map<String,String> p = new HashMap<String, String>();
		Object rpc = Remote.getItem(rpc_path);
		p.put("account", invoice.getAccountId() + "");
		p.put("amount", invoice.getAmount() + "");
		p.put("ref_id", invoice.getDescr());
		p.put("invoice", txn + "");
		p.put("pay_type", PaymentMethod.QIWI.getName());
		p.put("user_login", invoice.getUser());
		// The IP is stored as a long and converted back to a string here.
		p.put("user_from", Utils.longToString(invoice.getIp()));
		long time = 0;
		if (status == 60)
		{
			Remote.invoke(rpc, "changeBalance", new Object[]{p});
			time = System.currentTimeMillis();
		}
		db.getInvoiceDAO().changePayment(txn, status, time);
	}

	private boolean checkPassword(UpdateBill bill)
	{
		return true;
	}

	/**
	 * Produces a body of updateBillResponse holding updateBillResult with the code as text, e.g.
	 * "0" or "300".
	 */
	protected SOAPMessage createResponse(int code) throws SOAPException
	{
		SOAPMessage response = msgFactory.createMessage();
		SOAPEnvelope envelope = response.getSOAPPart().getEnvelope();
		SOAPBody body = envelope.getBody();
		SOAPElement el = body.addChildElement("updateBillResponse");
		SOAPElement result = el.addChildElement("updateBillResult");
		result.addTextNode(code + "");
		logger.debug("Qiwi updateBillResult=" + code);
		return response;
	}

	/**
	 * Depth-first, this prints each node's local name and value to standard output, parent before
	 * children.
	 */
	protected void printNode(Node node)
	{
		System.out.println(node.getLocalName() + "=" + node.getNodeValue());
		if (node.hasChildNodes())
		{
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node n = nodes.item(i);
				printNode(n);
			}
		}
	}
}
