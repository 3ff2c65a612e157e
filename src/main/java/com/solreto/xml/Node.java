package com.solreto.xml;

import java.util.Hashtable;

/**
 * One element of a parsed document: its name, attributes, child elements and text.
 */
public class Node {
	public String name;
	public Hashtable attributes = new Hashtable();
	public JSArray contents = new JSArray();
	public String value;

	/**
	 * Walks direct child elements by name, one path step a level: occur[i] picks the 1-based i-th
	 * child of that name at level i (1 where occur has no entry). Returns null when a level has
	 * too few.
	 */
	public Node find(String path, int[] occur) {
		Node current = this;
		int level = 0;
		int start = 0;
		// A path of k steps runs the loop k times: start passes the length only after the last
		// step, so "a/b" looks for a, then b inside it.
		while (current != null && start <= path.length()) {
			int end = path.indexOf('/', start);
			if (end < 0)
				end = path.length();
			String step = path.substring(start, end);
			int wanted = (occur != null && level < occur.length) ? occur[level] : 1;
			Node found = null;
			for (int i = 0; i < current.contents.length() && found == null; i++) {
				Node child = (Node) current.contents.elementAt(i);
				// Only a name match counts down, so an occur entry of 0 or less never reaches 0
				// and that level yields null.
				if (step.equals(child.name) && --wanted == 0)
					found = child;
			}
			current = found;
			level++;
			start = end + 1;
		}
		return current;
	}

	public String getCharacters() {
		return value;
	}
}
