/*
 * A Vector that ksoap2 treats as one KvmSerializable property: the property value is the vector
 * itself, named by getItemDescriptor and typed by the subclass's getElementClass. Each setProperty
 * call appends a value. register maps the SOAP type to the concrete subclass, and it also maps the
 * element class when an instance of that class is KvmSerializable.
 */
package com.syvivia.mobile.android.scra;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Used for serialization of Java vector as literal element that
 * can be used without size
 *
 */
public abstract class LiteralArrayVector extends Vector implements KvmSerializable
{
	public void getPropertyInfo(int index, Hashtable properties,
			PropertyInfo info)
	{
		info.name = getItemDescriptor();
		info.type = getElementClass();
	}

	public Object getProperty(int index)
	{
		return this;
	}

	public int getPropertyCount()
	{
		return 1;
	}

	public void setProperty(int index, Object value)
	{
		// The index is ignored, so each value the envelope sets is appended in arrival order.
		addElement(value);
	}

	protected String getItemDescriptor()
	{
		return "item";
	}

	protected abstract Class getElementClass();

	public void register(SoapSerializationEnvelope envelope, String typeName,
			String namespace)
	{
		envelope.addMapping(typeName, namespace, this.getClass());
		addElementMapping(envelope, typeName);
	}

	private void addElementMapping(SoapSerializationEnvelope envelope,
								   String typeName)
	{
		Class elementClass = getElementClass();
		try
		{
			// This needs a public no-argument constructor on the element class. Any failure is
			// printed, and the element mapping is skipped.
			if (elementClass.newInstance() instanceof KvmSerializable)
			{
				// The element mapping reuses the vector's type name with an empty namespace.
				envelope.addMapping(typeName, "", elementClass);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
