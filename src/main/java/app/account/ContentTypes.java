/*
 * Builds versioned media type strings, e.g. jsonContentType() returns
 * "application/json;version=1.1".
 */
package app.account;

public class ContentTypes {

	private static String buildContentType(String dataType) {
		return String.format("application/%s;version=%s" , dataType,  "1.1");
	}

	public static String jsonContentType() {
		return buildContentType("json");
	}

	public static String xmlContentType() {
		return buildContentType("xml");
	}
}
