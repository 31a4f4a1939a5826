package com.privotec.mobile.services;

import android.util.Pair;
import android.util.Xml;

import com.privotec.mobile.core.error.ErrorCode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/*
 * Reads the in-app product catalogue, MKStoreKitConfigs.plist: a property list whose top dict holds
 * "Non-Consumables", a dict of product name to the array of its sub-product names (in file order: the
 * full version first, remove ads second), and "Consumables", an array of product ids
 */
public class XmlService {

	/**
	 * The non-consumable products in file order with their sub-products (null when there are none),
	 * and the consumables. Null when the file can't be read or has no "Non-Consumables" dict.
	 */
	public static Pair<Map<String, Vector<String>>, Vector<String>> getInAppItemsIDsUsingParser(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				parser.nextTag(); // plist
				parser.nextTag(); // its dict
				Map<?, ?> root = (Map<?, ?>) readValue(parser);

				Map<?, ?> nonConsumables = (Map<?, ?>) root.get("Non-Consumables");
				if (nonConsumables == null) {
					return null;
				}
				Map<String, Vector<String>> products = new LinkedHashMap<String, Vector<String>>();
				for (Map.Entry<?, ?> entry : nonConsumables.entrySet()) {
					// A product whose value isn't an array fails this cast, and then the whole
					// read returns null.
					Vector<String> subProducts = (Vector<String>) entry.getValue();
					// Empty arrays become null, so callers test for null, not for emptiness.
					products.put((String) entry.getKey(), subProducts.isEmpty() ? null : subProducts);
				}
				// A missing "Consumables" gives an empty vector, never null.
				Vector<String> consumables = (Vector<String>) root.get("Consumables");
				return new Pair<Map<String, Vector<String>>, Vector<String>>(products,
						consumables != null ? consumables : new Vector<String>());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ErrorCode.Trace.print("XmlService: can't read " + path + ": " + e);
			return null;
		}
	}

	// The value whose start tag the parser is at: a dict as a map, an array as a vector, else its text
	private static Object readValue(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			Map<String, Object> dict = new LinkedHashMap<String, Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				// nextText stops on the key's end tag, and nextTag then moves to the value's start
				// tag.
				String key = parser.nextText();
				parser.nextTag();
				dict.put(key, readValue(parser));
			}
			return dict;
		}
		if (tag.equals("array")) {
			List<Object> array = new Vector<Object>();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				// Each value returns with the parser on its own end tag, so the next nextTag finds
				// the next item or the array's end.
				array.add(readValue(parser));
			}
			return array;
		}
		return parser.nextText();
	}
}
