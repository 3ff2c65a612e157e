/*
 * Wraps an attachable IXMLSource and forwards calls to it, returning null or ITEMTYPE_NOTFOUND
 * while nothing is attached. Image items are also registered in the App image store under their
 * item name.
 */
package com.norbetor.pharo.design;

import com.solreto.xml.Node;
import com.norbetor.pharo.core.App;

import javax.microedition.lcdui.Image;

public class DataObject
{
	private IXMLSource source;

	public void attach(IXMLSource s)
	{
		source = s;
	}

	public Node getXML()
	{
		return source != null ? source.getXML() : null;
	}

	public int getItemType(String itemName)
	{
		return source != null ? source.getItemType(itemName) : DataSource.ITEMTYPE_NOTFOUND;
	}

	public Object getItem(String itemName)
	{
		Object o;
		if(source != null)
		{
			if(getItemType(itemName) == DataSource.ITEMTYPE_IMAGE)
			{
				Image img = (Image)source.getItem(itemName);
				// Registration happens only when no image is already stored under that name, so
				// the first one stays.
				if(App.getImage(itemName) == null) App.putImage(itemName, img, false);
				o = img;
			}
			else
			{
				o = source.getItem(itemName);
			}
		}
		else
		{
			o = null;
		}

	  return o;
	}

}
