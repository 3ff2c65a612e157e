/*
 * Parses one XML string by recursive descent over a single cursor shared by every helper. parse
 * resets the cursor and fills a bare root node through parseContent. parseContent collects text
 * and hands each start tag to parseElement. parseElement reads the name and attributes, calls
 * parseContent again for the body, and then checks the matching end tag. All text of an element,
 * including CDATA, is joined into one trimmed value. Comments, processing instructions and
 * declarations are skipped. Entities are decoded in text and attribute values, but not in CDATA.
 */
package com.solreto.xml;

/**
 * A small XML parser: elements, quoted attributes, text, the usual entities, comments, a prolog
 * and CDATA. parse returns a root node whose children are the document's top-level elements.
 */
public class Xparse {
	/**
	 * The whole input, and the cursor into it; each helper starts at pos and leaves it just past
	 * what it consumed.
	 */
	private String doc;
	private int pos;

	public Node parse(String document) {
		doc = document;
		pos = 0;
		Node root = new Node();
		parseContent(root);
		// At the top level, parseContent stops only at the end or at a "</" with no open element,
		// so "<a/></b>" stops at index 4 and is rejected here.
		if (pos < doc.length())
			throw new IllegalArgumentException("unexpected end tag at " + pos);
		return root;
	}

	/** Reads children and text until an end tag or the end of the document. */
	private void parseContent(Node parent) {
		StringBuffer text = new StringBuffer();
		while (pos < doc.length()) {
			// The comment and CDATA tests must come before the general "<!" test, which would
			// otherwise also match them and skip only to their first ">".
			if (doc.startsWith("<!--", pos)) {
				pos = skipPast("-->");
			} else if (doc.startsWith("<![CDATA[", pos)) {
				int end = skipPast("]]>");
				// end lies just past "]]>", so the content sits between pos + 9, the length of
				// "<![CDATA[", and end - 3. For "<![CDATA[x]]>" at 0, end is 13 and the text is
				// "x".
				text.append(doc.substring(pos + 9, end - 3));
				pos = end;
			} else if (doc.startsWith("<?", pos)) {
				pos = skipPast("?>");
			} else if (doc.startsWith("<!", pos)) {
				pos = skipPast(">");
			} else if (doc.startsWith("</", pos)) {
				// pos is left on the "</" so that parseElement can check the end tag's name.
				break;
			} else if (doc.charAt(pos) == '<') {
				// Children are stored in document order, each at an index equal to the count so
				// far.
				parent.contents.setElementAt(parseElement(), parent.contents.length());
			} else {
				int end = doc.indexOf('<', pos);
				if (end < 0)
					end = doc.length();
				text.append(decode(doc.substring(pos, end)));
				pos = end;
			}
		}
		// Text pieces on both sides of child elements join before trimming, so "<a> x <b/> y </a>"
		// gets "x  y". A body of only whitespace leaves value null.
		String value = text.toString().trim();
		parent.value = value.length() > 0 ? value : null;
	}

	private Node parseElement() {
		Node node = new Node();
		pos++;
		node.name = readName();
		while (true) {
			skipSpace();
			if (pos >= doc.length())
				throw new IllegalArgumentException("unterminated tag " + node.name);
			char c = doc.charAt(pos);
			// "/>" ends the element at once: no body is parsed, no end tag is looked for, and
			// value stays null.
			if (c == '/' && doc.startsWith("/>", pos)) {
				pos += 2;
				return node;
			}
			if (c == '>') {
				pos++;
				break;
			}
			String attr = readName();
			skipSpace();
			// A bare attribute such as "<a b>" has no '=' and is rejected. An empty name is
			// rejected in the same way.
			if (attr.length() == 0 || pos >= doc.length() || doc.charAt(pos) != '=')
				throw new IllegalArgumentException("bad attribute in " + node.name);
			pos++;
			skipSpace();
			// A space stands for "no quote" when the input ends, so the next check throws.
			char quote = pos < doc.length() ? doc.charAt(pos) : ' ';
			if (quote != '"' && quote != '\'')
				throw new IllegalArgumentException("unquoted attribute " + attr);
			// The value runs to the next quote of the same kind, so the other kind may appear
			// inside. A repeated attribute name replaces the earlier value.
			int end = doc.indexOf(quote, pos + 1);
			if (end < 0)
				throw new IllegalArgumentException("unterminated attribute " + attr);
			node.attributes.put(attr, decode(doc.substring(pos + 1, end)));
			pos = end + 1;
		}
		parseContent(node);
		String close = "</" + node.name;
		// This is a prefix test, so "</ab>" passes it for name "a"; the '>' check below then
		// rejects it. Spaces before '>' are allowed.
		if (!doc.startsWith(close, pos))
			throw new IllegalArgumentException("missing end tag of " + node.name);
		pos += close.length();
		skipSpace();
		if (pos >= doc.length() || doc.charAt(pos) != '>')
			throw new IllegalArgumentException("bad end tag of " + node.name);
		pos++;
		return node;
	}

	/**
	 * Stops at whitespace, '=', '>', '/' or '<', and returns an empty string when pos is already
	 * on one of these.
	 */
	private String readName() {
		int start = pos;
		while (pos < doc.length()) {
			char c = doc.charAt(pos);
			if (Character.isWhitespace(c) || c == '=' || c == '>' || c == '/' || c == '<')
				break;
			pos++;
		}
		return doc.substring(start, pos);
	}

	private void skipSpace() {
		while (pos < doc.length() && Character.isWhitespace(doc.charAt(pos)))
			pos++;
	}

	/**
	 * Returns the index just past the marker. The error message quotes up to 9 characters from
	 * pos.
	 */
	private int skipPast(String marker) {
		int end = doc.indexOf(marker, pos);
		if (end < 0)
			throw new IllegalArgumentException("unterminated " + doc.substring(pos, Math.min(pos + 9, doc.length())));
		return end + marker.length();
	}

	/**
	 * Handles the five named entities and the decimal and hex character references; unknown names
	 * are copied back with their '&' and ';'. For example, "a&lt;b&#65;" becomes "a<bA". An '&'
	 * with no later ';' ends the loop, and the rest is copied as it is.
	 */
	private static String decode(String s) {
		int amp = s.indexOf('&');
		if (amp < 0)
			return s;
		StringBuffer out = new StringBuffer();
		int from = 0;
		while (amp >= 0) {
			int semi = s.indexOf(';', amp);
			if (semi < 0)
				break;
			out.append(s.substring(from, amp));
			String ent = s.substring(amp + 1, semi);
			if (ent.equals("lt"))
				out.append('<');
			else if (ent.equals("gt"))
				out.append('>');
			else if (ent.equals("amp"))
				out.append('&');
			else if (ent.equals("quot"))
				out.append('"');
			else if (ent.equals("apos"))
				out.append('\'');
			else if (ent.startsWith("#x") || ent.startsWith("#X"))
				out.append((char) Integer.parseInt(ent.substring(2), 16));
			else if (ent.startsWith("#"))
				out.append((char) Integer.parseInt(ent.substring(1)));
			else
				out.append('&').append(ent).append(';');
			// Scanning goes on after the ';', so an entity's output is never decoded again.
			from = semi + 1;
			amp = s.indexOf('&', from);
		}
		out.append(s.substring(from));
		return out.toString();
	}
}
