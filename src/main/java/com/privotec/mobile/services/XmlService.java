package com.privotec.mobile.services;

import android.util.Pair;

import com.privotec.mobile.core.error.ErrorCode;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * Reads the in-app products of MKStoreKitConfigs.plist: under "Non-Consumables" a dict of products in
 * file order, each with an array of its sub-products (or none), and under "Consumables" the consumable
 * product ids (dict keys or array strings)
 */
public class XmlService {

	public static Pair<Map<String, Vector<String>>, Vector<String>> getInAppItemsIDsUsingParser(String path) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
			Element dict = next(root.getFirstChild(), "dict");
			Map<String, Vector<String>> products = new LinkedHashMap<String, Vector<String>>();
			Vector<String> consumables = new Vector<String>();
			for (Element key = next(dict.getFirstChild(), "key"); key != null; key = next(key.getNextSibling(), "key")) {
				Element value = next(key.getNextSibling(), null);
				if (key.getTextContent().equals("Non-Consumables") && value.getTagName().equals("dict")) {
					for (Element product = next(value.getFirstChild(), "key"); product != null; product = next(product.getNextSibling(), "key")) {
						Vector<String> subProducts = strings(next(product.getNextSibling(), null));
						products.put(product.getTextContent().trim(), subProducts.isEmpty() ? null : subProducts);
					}
				} else if (key.getTextContent().equals("Consumables")) {
					consumables.addAll(strings(value));
				}
			}
			return new Pair<Map<String, Vector<String>>, Vector<String>>(products, consumables);
		} catch (Exception e) {
			ErrorCode.Trace.print("XmlService: cannot read " + path + ": " + e);
			return null;
		}
	}

	// The next element from node on with that tag (any tag for null)
	private static Element next(Node node, String tag) {
		for (; node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (tag == null || ((Element) node).getTagName().equals(tag))) {
				return (Element) node;
			}
		}
		return null;
	}

	// The strings of an array, or the keys of a dict
	private static Vector<String> strings(Element container) {
		Vector<String> result = new Vector<String>();
		String tag = container != null && container.getTagName().equals("dict") ? "key" : "string";
		for (Element item = container == null ? null : next(container.getFirstChild(), tag); item != null; item = next(item.getNextSibling(), tag)) {
			result.add(item.getTextContent().trim());
		}
		return result;
	}
}
