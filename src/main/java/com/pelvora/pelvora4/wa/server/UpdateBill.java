package com.pelvora.pelvora4.wa.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         <complexType name="updateBill">
 *         <complexContent>
 *         <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *         <sequence>
 *         <element name="login" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="password" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="txn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="status" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         </sequence>
 *         </restriction>
 *         </complexContent>
 *         </complexType>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateBill", propOrder = { "login", "password", "txn", "status" })
public class UpdateBill
{

	// SOAPService compares this to the pay system id with String.equals, so the match is exact and
	// case-sensitive.
	protected String	login;
	protected String	password;
	// Kept as text. SOAPService parses it as the invoice ID with Integer.parseInt, so a
	// non-numeric value fails the request.
	protected String	txn;
	// Primitive, so it stays 0 when the element is absent. 0 matches none of the statuses
	// SOAPService handles.
	protected int		status;

	/**
	 * Gets the value of the login property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getLogin()
	{
		return login;
	}

	/**
	 * Sets the value of the login property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLogin(String value)
	{
		this.login = value;
	}

	/**
	 * Gets the value of the password property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Sets the value of the password property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPassword(String value)
	{
		this.password = value;
	}

	/**
	 * Gets the value of the txn property.
	 * 
	 * @return
	 *         possible object is {@link String }
	 * 
	 */
	public String getTxn()
	{
		return txn;
	}

	/**
	 * Sets the value of the txn property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTxn(String value)
	{
		this.txn = value;
	}

	/**
	 * Gets the value of the status property.
	 * 
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Sets the value of the status property.
	 * 
	 */
	public void setStatus(int value)
	{
		this.status = value;
	}

}
