/*
 * Converts objects to XStream XML and back, creating a new DomDriver-backed XStream on each call
 * with annotation autodetection on, so no configuration carries over between calls. Aliases passed
 * in a map set element names for the given classes, and reading also limits which classes XStream
 * may build.
 */
package com.mimevex.vsphere;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Map;

public class XmlUtils {

	/* Convert Java Object to XML */
	public static String ObjToXML(Object objectToSerialize) {
		XStream xStream = new XStream(new DomDriver());
		// Autodetection processes a class's XStream annotations when serialization first meets
		// that class.
		xStream.autodetectAnnotations(true);
		return xStream.toXML(objectToSerialize);
	}

	/* Convert Java Object to XML using the given aliases */
	public static String ObjToXML(Object objectToSerialize, Map<String, Class> aliasClass_map) {
		XStream xStream = new XStream(new DomDriver());
		xStream.autodetectAnnotations(true);
		// Each map key becomes the element name written for its class.
		for (Map.Entry<String, Class> aliasClass : aliasClass_map.entrySet()) {
			xStream.alias(aliasClass.getKey(), aliasClass.getValue());
		}
		return xStream.toXML(objectToSerialize);
	}

	/* Convert XML to Java Object; the map must hold an alias for every element in the xml */
	public static Object XMLtoObj(String xml, Map<String, Class> aliasClass_map) {
		XStream xStream = new XStream(new DomDriver());
		xStream.autodetectAnnotations(true);
		// Starts from denying every type, then allows nulls, primitives, arrays, any Collection or
		// Map implementation, String and each class named in the map; XML naming any other class
		// makes fromXML throw.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.addPermission(ArrayTypePermission.ARRAYS);
		xStream.allowTypeHierarchy(Collection.class);
		xStream.allowTypeHierarchy(Map.class);
		xStream.allowTypes(new Class[] { String.class });
		for (Map.Entry<String, Class> classMap : aliasClass_map.entrySet()) {
			xStream.alias(classMap.getKey(), classMap.getValue());
			xStream.allowTypes(new Class[] { classMap.getValue() });
		}
		return xStream.fromXML(xml);
	}

}
