/*
 * Holds one published field as a type string, the field's XML text and a value object; the type is
 * used raw or with its spaces removed.
 */
package com.tallarix.xpression.model;

/**
 * used within PublishedObject
 * there can be multiple OnePublishedField for each PublishedObject
 *
 */
public class OnePublishedField
{
	private String type;
	private String xmlString;
	private Object value;

	public String getType()
	{
		return type;
	}

	/**
	 * Removes only space characters, so "Text Field" gives "TextField" while tabs stay; a null
	 * type throws here.
	 */
	public String getTypeNoSpace()
	{
		return type.replaceAll(" ","");
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public String getXmlString()
	{
		return xmlString;
	}

	public void setXmlString( String xmlString )
	{
		this.xmlString = xmlString;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue( Object value )
	{
		this.value = value;
	}

	/**
	 * The argument order is type, XML string, value, which differs from the field declaration
	 * order.
	 */
	public OnePublishedField(String t, String x, Object v)
	{
		this.type = t;
		this.value = v;
		this.xmlString = x;
	}
}
