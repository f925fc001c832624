/*
 * Converts objects to and from XML with XStream, creating a new instance on each call; annotations
 * on the model classes set element names and attributes, and optional alias maps add more
 * element-to-class names.
 */
package com.mimevex.vcloud;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Map;

public class XmlUtils {
	public static String ObjToXML(Object objectToSerialize) {

		XStream xStream = new XStream(new DomDriver());
		xStream.autodetectAnnotations(true);
		return xStream.toXML(objectToSerialize);
	}
	
	public static String ObjToXML(Object objectToSerialize,Map<String , Class> aliasClass_map) {

		XStream xStream = new XStream(new DomDriver());
		xStream.autodetectAnnotations(true);
		for (Map.Entry<String, Class> aliasClass : aliasClass_map.entrySet()) {
			xStream.alias(aliasClass.getKey(), aliasClass.getValue());
		}
		return xStream.toXML(objectToSerialize);
	}
	
	public static Object XMLtoObj(String xml,Map<String , Class> aliasClass_map) {

		XStream xStream = new XStream(new DomDriver());
		// Deserialization accepts only permitted types: every class in this package and its
		// subpackages, plus each class named in the alias map.
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypesByWildcard(new String[] {XmlUtils.class.getPackage().getName() + ".**"});
		xStream.autodetectAnnotations(true);
		for (Map.Entry<String, Class> classMap : aliasClass_map.entrySet()) {
			xStream.alias(classMap.getKey(),classMap.getValue());
			xStream.allowTypes(new Class[] {classMap.getValue()});
		}
		return xStream.fromXML(xml);
	}
}
