/*
 * Wraps a Vector as a JavaScript-style array whose elements are reached by index. A second
 * setElementAt overwrites one field of a Node element, chosen by property name. split and join
 * convert between this array and a delimited string.
 */
package com.solreto.xml;

import java.util.Hashtable;
import java.util.Vector;

public class JSArray {
   static final String Name="name";
   static final String Attributes="attributes";
   static final String Contents="contents";
   static final String Value="value";
   
 private Vector items=new Vector();
 
 /**
   * Return value at index - Array[5]
   */
public Object elementAt(int idx)
    {
	return items.elementAt(idx);
    }
	
/**
   * Insert value at index, shifting later elements up
   */
public void setElementAt(Object val,int idx)
    {
    	items.insertElementAt(val, idx);
    }

/**
   * Set the given property of the node at index to a new value
   */
public void setElementAt(Object val,int idx,String prop)
    {
    	Node node=(Node)items.elementAt(idx);
    	    // prop is compared with ==, so it must be the same String instance as one of these
    	    // constants. A literal such as "name" is interned and matches; a string built at
    	    // runtime does not, and then nothing changes.
    	    if(prop==Name)
    	    	node.name=(String)val;
    	    else if(prop==Attributes)
    	    	node.attributes=(Hashtable)val;
    	    else if(prop==Contents)
    	    	node.contents=(JSArray)val;
    	    else if(prop==Value)
    	    	node.value=(String)val;
    }

   /**
   * Return length
   */
public int length()
    {
	return(items.size());
    }

  

/**
 * Replaces the contents with the pieces between separators, keeping empty pieces: split("a,,b",
 * ",") gives "a", "", "b", and text without the separator gives one item.
 */
void split(String text, String sep)
    {
	final int skip=sep.length();
	int newidx;
	int oldidx=0; 
	items.removeAllElements();
	for(;;)
	    {
		newidx=text.indexOf(sep, oldidx);
		if(newidx==-1) break;
		items.addElement(text.substring(oldidx, newidx));
		oldidx=newidx+skip;
	    }
	items.addElement(text.substring(oldidx));
    }

/**
 * Separators go only between items, so one item yields just that item and an empty array yields
 * "".
 */
String join(String sep)
    {
	int no=0;    
	StringBuffer sb=new StringBuffer();
	while(no<items.size())
	    {
		sb.append(items.elementAt(no));
		no++;
		if(no<items.size()) sb.append(sep);
	    }
	return sb.toString();
    }
	

}
