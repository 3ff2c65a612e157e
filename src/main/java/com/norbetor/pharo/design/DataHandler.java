/*
 * Loads an XML document and a set of named items for an alias, from a remote or local source, and
 * serves them by name through IXMLSource. fetchRemote, or run on a remote handler, reads the
 * config, counts items, fetches and parses the XML, then resolves item entries into parallel
 * arrays and downloads them. With caching on, the XML and each item are written to records under
 * "sys_cache_" plus the alias, along with a lookup of name, type and record. fetchLocal later
 * rebuilds the XML and that lookup from those records. Without caching, only images are kept, in
 * memory. Progress and errors go to the IProgressNotify given to the fetch call.
 */
package com.norbetor.pharo.design;

import com.solreto.xml.Node;
import com.solreto.xml.Xparse;
import com.norbetor.pharo.core.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class DataHandler implements IXMLSource, Runnable
{
	int m_type; // remote, local

	/**
	 * Filled only on the uncached path: item name to downloaded Image.
	 */
	Hashtable m_imgInMem;

	boolean m_cache;
	String m_src;
	String m_alias;
	Node m_config;
	Node m_xmlRoot;

	/**
	 * Parallel arrays indexed by item position while items are being resolved; after a cached
	 * download they are compacted to the items that were actually stored.
	 */
	int[] m_itemType;
	String[] m_itemNameS;
	String[] m_itemSrc;
	Hashtable m_itemName; // name-> item-nr (into m_itemNameS)
	int[] m_itemRecord;
	int m_itemCount;

	IProgressNotify m_progress;
	/**
	 * Total progress steps: one for the XML download, one for parsing, one per item.
	 */
	int m_progressSteps;

	private static final int TYPE_REMOTE = 2;
	private static final int TYPE_LOCAL = 3;
	private static final int DEFAULT_MAX_ITEMS = 10;

	private static final int CACHE_XML_RECORD = 1;
	private static final int CACHE_ITEMLOOKUP_RECORD = 2;
	private static final int CACHE_FIRSTITEM_RECORD = 3;

	protected void initConfig(Node cfg)
	{
		String at = App.getXMLAttrib(cfg, "cache");
		// Only the exact value "true" turns caching on; a missing or differently spelled attribute
		// leaves it off.
		m_cache = (at != null && at.compareTo("true") == 0);
		m_src = App.getXMLAttrib(cfg, "src");
	}

	protected byte[] downloadData(String url)
	{
		return DataSource.downloadFile(url);
	}

	public void fetchRemote(String alias, Node cfg, IProgressNotify prg)
	{
		m_progress = prg;
		m_type = TYPE_REMOTE;
		m_alias = alias;
		m_config = cfg;
		initConfig(cfg);

		fetchRemoteImpl();
	}

	/**
	 * Decodes bytes with the charset named in DataSource.dataFormat when one is set, falling back
	 * to the platform default if that name is rejected.
	 */
	private String stringFromData(byte[] dat)
	{
		String ret;
		if(DataSource.dataFormat != null && DataSource.dataFormat.length() > 0)
		{
			try
			{
				ret = new String(dat, DataSource.dataFormat);
			}
			catch(Exception e)
			{
				ret = new String(dat);
			}
		}
		else
			ret = new String(dat);
		return ret;
	}

	public void fetchLocal(String alias, IProgressNotify prg)
	{
		m_progress = prg;
		m_type = TYPE_LOCAL;
		m_alias = alias;
		m_config = null;
		m_xmlRoot = null;
		m_cache = true;
		// Reports -1 before loading, 100 on success, and updateError(-1) if nothing is stored or
		// the stored XML fails to parse or read.
		if(prg != null) prg.updateProgress(-1);

		byte[] data = App.loadData("sys_cache_" + m_alias);
		if(data != null)
		{
			String xmlstring = stringFromData(data);
			try
			{
				m_xmlRoot = (new Xparse()).parse(xmlstring);
				initItemsFromCache();

				if(prg != null) prg.updateProgress(100);
				return;
			}
			catch(Exception e)
			{
			}
		}

		m_xmlRoot = null;
		if(prg != null) prg.updateError(-1);
	}

	/**
	 * Reads the lookup record written by writeCacheItemsLookup: an int count, then for each item a
	 * UTF name, an int type and an int record. Types land at index i in write order, and the name
	 * maps to its record, which getItemType turns back into an index. A count of zero leaves the
	 * arrays untouched; a read failure is ignored.
	 */
	protected void initItemsFromCache()
	{
		byte[] data = App.loadData("sys_cache_" + m_alias, CACHE_ITEMLOOKUP_RECORD);
		if(data != null)
		{
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);
			try
			{
				int nr = din.readInt();
				if(nr > 0)
				{
					m_itemType = new int[nr];
					m_itemName = new Hashtable();
					for(int i = 0; i < nr; i++)
					{
						String sName = din.readUTF();
						int type = din.readInt();
						int record = din.readInt();
						m_itemName.put(sName, new Integer(record));
						m_itemType[i] = type;
					}
				}
				m_itemCount = nr;
			}
			catch(Exception e)
			{
			}
		}
	}

	public Node getXML()
	{
		return m_xmlRoot;
	}

	public int getItemType(String itemName)
	{
		if(m_cache)
		{
			if( m_itemType != null && m_itemName != null )
			{
				Integer i = (Integer) m_itemName.get(itemName);
				if( i != null )
				{
					// Stored record numbers are turned into array indexes by subtracting the first
					// item record; a record outside m_itemType gives ITEMTYPE_NOTFOUND.
					int arrayNdx = i.intValue() - CACHE_FIRSTITEM_RECORD;
					if(arrayNdx >= 0 && arrayNdx < m_itemType.length) return m_itemType[arrayNdx];
				}
			}
		}
		else
		{
			// Without caching, only images are kept in memory, so any name found there is an image.
			if(m_imgInMem != null && m_imgInMem.get(itemName) != null) return DataSource.ITEMTYPE_IMAGE;
		}
		return DataSource.ITEMTYPE_NOTFOUND;
	}

	public Object getItem(String itemName)
	{
		Object ret = null;
		if(m_cache)
		{
			if( m_itemType != null && m_itemName != null )
			{
				Integer i = (Integer) m_itemName.get(itemName);
				if( i != null )
				{
					int record = i.intValue();
					byte[] data = App.loadData("sys_cache_" + m_alias, record);
					// The type is checked through the same lookup, so stored image bytes are
					// rebuilt as an Image and any other type is returned as raw bytes.
					if(getItemType(itemName) == DataSource.ITEMTYPE_IMAGE)
					{
						ret = Image.createImage(data, 0, data.length);
					}
					else
					{
						ret = data;
					}
				}
			}
		}
		else
		{
			ret = (m_imgInMem != null ? m_imgInMem.get(itemName) : ret);
		}
		return ret;
	}

	/**
	 * Lets a remote fetch run on its own thread after fetchRemote has set the alias and config; a
	 * local handler does nothing here.
	 */
	public void run()
	{
		if(m_type == TYPE_REMOTE)
		{
			fetchRemoteImpl();
		}
	}

	/**
	 * Maps a step and a percent within it onto the overall bar. With 4 steps, base is 2500, and
	 * step 2 at 100% gives 2500*1/100 + 2500*100/10000 = 25 + 25 = 50. The result is kept within
	 * 1..99 so that only the final report shows 100.
	 */
	protected void updateProgress(int step, int pct)
	{
		if(m_progress != null)
		{
			int base = 10000/m_progressSteps;
			int realPct = base*(step-1)/100 + base*pct/10000;
			if(realPct <= 0) realPct = 1;
			if(realPct >= 100) realPct = 99;
			m_progress.updateProgress(realPct);
		}
	}

	protected void fetchRemoteImpl()
	{
		// This is an upper bound used to size the arrays; populateItemsForDownload replaces it
		// with the number of items actually resolved.
		m_itemCount = calcNrOfItems();
		m_progressSteps = 1+1+m_itemCount;
		byte[] data;
		if(m_src != null && m_src.length() > 0)
		{
			// A source starting with "/" is read as a local application file; anything else is
			// downloaded.
			if(m_src.indexOf("/") == 0)
				data = App.loadFile(m_src); // load local
			else
				data = downloadData(m_src);
		}
		else
		{
			// no xml-source specified, but datahandler with additional items
			data = "<no-xml/>".getBytes();
		}
		updateProgress(1, 100);

		if(data != null) // XML
		{
			String xmlstring = stringFromData(data);
			// A short reply containing <fetch-local makes this read the XML and item records
			// already stored for this alias instead of the downloaded data. The caller's
			// listener is kept over it and told the result below.
			if(xmlstring.length() < 100 && xmlstring.indexOf("<fetch-local") > -1)
			{
				IProgressNotify progress = m_progress;
				fetchLocal(m_alias, null);
				m_progress = progress;
				if(m_progress != null)
				{
					if(m_xmlRoot != null)
					{
						m_progress.updateProgress(100);
					}
					else
					{
						m_progress.updateError(-3);
					}
				}
				return;
			}

			// The raw XML is stored before parsing; if the save fails, the error text goes to the
			// global "sys.error" and the fetch stops with -2.
			if(m_cache)
			{
				try
				{
					App.saveData("sys_cache_" + m_alias, data);
				}
				catch(Exception e)
				{
					App.setGlobalValue("sys.error", "cache error: "+e.getMessage());
					if(m_progress != null) m_progress.updateError(-2);
					return;
				}
			}

			m_xmlRoot = null;
			try
			{
				m_xmlRoot = (new Xparse()).parse(xmlstring);

				updateProgress(2, 100);

				if(m_cache)
				{
					if(m_itemCount > 0)
					{
						m_itemNameS = new String[m_itemCount];
						m_itemName = new Hashtable();
						m_itemSrc = new String[m_itemCount];
						m_itemType = new int[m_itemCount];
						populateItemsForDownload();
						// Recomputed because populateItemsForDownload may have resolved fewer
						// items than calcNrOfItems counted.
						m_progressSteps = 1+1+m_itemCount;
						downloadItems();
					}
					else
					{
						writeCacheNullItemsLookup();
					}
				}
				else
				{
					if(m_itemCount > 0)
					{
						m_itemNameS = new String[m_itemCount];
						m_itemName = new Hashtable();
						m_itemSrc = new String[m_itemCount];
						m_itemType = new int[m_itemCount];
						populateItemsForDownload();
						m_progressSteps = 1+1+m_itemCount;
						downloadItemsNoGache();
					}
				}
			}
			catch(Exception e)
			{
				// A parse failure or any exception during item handling is reported as 404.
				if(m_progress != null) m_progress.updateError(404);
				return;
			}

			if(m_progress != null) m_progress.updateProgress(100);
		}
		else
		{
			if(m_progress != null) m_progress.updateError(-3);
		}
	}

	/**
	 * Returns 0 for a null or unknown type, so such items are neither images nor filesets.
	 */
	protected int getTypeFromString(String type)
	{
		int ret = 0;
		if(type != null)
		{
			if(type.compareTo("img") == 0) ret = DataSource.ITEMTYPE_IMAGE;
			else if(type.compareTo("fileset") == 0) ret = DataSource.ITEMTYPE_FILESET;
		}
		return ret;
	}

	protected void populateItemsForDownload()
	{
		int itemPos = 0;

		// A one-element array is passed to find as a counter; it is raised after each item so that
		// the next call is given the next index.
		int[] counter = new int[1];
		counter[0] = 1;

		for(Node ch = m_config.find("item", counter); ch != null; ch = m_config.find("item", counter))
		{
			String at = App.getXMLAttrib(ch, "name");
			if(at != null)
			{
				// item
				if( ! m_itemName.containsKey(at) )
				{
					m_itemName.put(at, new Integer(itemPos));
					m_itemNameS[itemPos] = at;
					m_itemSrc[itemPos] = App.getXMLAttrib(ch, "src");
					m_itemType[itemPos] = getTypeFromString(App.getXMLAttrib(ch, "type"));
					itemPos++;
				}
			}
			else
			{
				at = App.getXMLAttrib(ch, "max");
				int max = DEFAULT_MAX_ITEMS;
				int type = getTypeFromString(App.getXMLAttrib(ch, "type"));

				if(at != null)
				{
					// A max that does not parse as an integer becomes 0, so the fileset or
					// binding adds no items.
					max = 0;
					try{ max = Integer.parseInt(at); }
					catch(Exception e){}
				}

				if(type == DataSource.ITEMTYPE_FILESET)
				{
					// fileset !
					at = App.getXMLAttrib(ch, "root");
					if(at != null && at.length() > 0)
					{
						String rootXml = at;
						rootXml += "/item";

						// One counter is made per path segment: root "a/b" becomes "a/b/item",
						// which has two slashes, so depth is 3. Only the last counter is advanced,
						// stepping through item nodes under that root.
						int depth = 1;
						int i;
						for(i = 0; i < rootXml.length(); i++)
						{
							if(rootXml.charAt(i) == '/') depth++;
						}
						int[] xcnt = new int[depth];
						for(i = 0; i < xcnt.length; i++) xcnt[i] = 1;

						for(Node xch = m_xmlRoot.find(rootXml, xcnt); xch != null; xch = m_xmlRoot.find(rootXml, xcnt))
						{
							String xnm = App.getXMLAttrib(xch, "name");
							// At most max entries are taken from a fileset: its max attribute,
							// else DEFAULT_MAX_ITEMS, as calcNrOfItems counts them.
							if(max > 0 && xnm != null && ! m_itemName.containsKey(xnm) )
							{
								m_itemName.put(xnm, new Integer(itemPos));
								m_itemNameS[itemPos] = xnm;
								m_itemSrc[itemPos] = App.getXMLAttrib(xch, "src");
								m_itemType[itemPos] = getTypeFromString(App.getXMLAttrib(xch, "type"));
								itemPos++;
								max--;
							}
							xcnt[xcnt.length-1]++;
						}
					}
				}
				else
				{
					Node n;
					// multi-item
					String bind = App.getXMLAttrib(ch, "data-binding");
					String iter = App.getXMLAttrib(ch, "data-iterate");

					if(bind != null)
					{
						// Each iteration yields a bound value that serves as both the item name
						// and its source, with the type taken from the config entry.
						for(n = DesignView.startDataIteration(bind, iter, m_xmlRoot); max > 0 && n != null;
								n = DesignView.nextDataIteration())
						{
							at = DesignView.parseBindValue(bind);
							if( ! m_itemName.containsKey(at) )
							{
								m_itemName.put(at, new Integer(itemPos));
								m_itemNameS[itemPos] = at;
								m_itemSrc[itemPos] = at;
								m_itemType[itemPos] = type;
								itemPos++;
								max--;
							}
						}
						DesignView.endDataIteration();
					}
				}
			}
			counter[0]++;
		}
		m_itemCount = itemPos;
	}

	/**
	 * Counts the items the config can produce, to size the arrays. A named item counts 1, a
	 * multi-item with no max counts 10, and an unparsable max counts 0. For example, one named
	 * item, one with no max and one with max="5" give 16. Any exception makes the total 0.
	 */
	protected int calcNrOfItems()
	{
		int nrOfItems = 0;

		int[] counter = new int[1];
		counter[0] = 1;
		try
		{
			for(Node ch = m_config.find("item", counter); ch != null; ch = m_config.find("item", counter))
			{
				String at = App.getXMLAttrib(ch, "name");
				if(at != null)
				{
					nrOfItems++;
				}
				else
				{
					// multi-item
					at = App.getXMLAttrib(ch, "max");
					if(at == null)
					{
						nrOfItems += DEFAULT_MAX_ITEMS;
					}
					else
					{
						int nrMax = 0;

						if(at != null)
						{
							try{ nrMax = Integer.parseInt(at); }
							catch(Exception e){}
						}
						nrOfItems += nrMax;
					}
				}
				counter[0]++;
			}
		}
		catch(Exception e)
		{
			nrOfItems = 0;
		}
		return nrOfItems;
	}

	/**
	 * Writes the lookup read back by initItemsFromCache, taking each record number from
	 * m_itemName, so m_itemNameS and m_itemName must describe the same items.
	 */
	protected void writeCacheItemsLookup()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try
		{
			dout.writeInt(m_itemCount);
			for(int i = 0; i < m_itemCount; i++)
			{
				dout.writeUTF(m_itemNameS[i]);
				dout.writeInt(m_itemType[i]);
				dout.writeInt(((Integer)m_itemName.get(m_itemNameS[i])).intValue());
			}
			App.saveData("sys_cache_" + m_alias, bout.toByteArray(), CACHE_ITEMLOOKUP_RECORD);
		}
		catch(Exception e)
		{
		}
	}

	protected void writeCacheNullItemsLookup()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bout);
		try
		{
			stream.writeInt(0);
			App.saveData("sys_cache_" + m_alias, bout.toByteArray(), true);
		}
		catch(Exception e)
		{
		}
	}

	protected void downloadItemsNoGache()
	{
		m_imgInMem = new Hashtable();

		for(int i = 0; i < m_itemCount; i++)
		{
			if(m_itemSrc[i] != null && m_itemSrc[i].indexOf("http://") >= 0)
			{
				if(m_itemType[i] == DataSource.ITEMTYPE_IMAGE)
				{
					byte[] data = downloadData(m_itemSrc[i]);
					if(data != null)
					{
						updateProgress(i+3, 50);
						Image img = Image.createImage(data, 0, data.length);
						if(img != null)
						{
							m_imgInMem.put(m_itemNameS[i], img);
						}
					}
				}
			}

			updateProgress(i+3, 100);
		}
		m_itemNameS = null;
		m_itemSrc = null;
	}

	/**
	 * Each downloaded item is appended as its own record. Items that fail to download or save are
	 * dropped by compacting names and types down to nameMapping, so the lookup written at the end
	 * lists only the stored items with their record numbers.
	 */
	protected void downloadItems()
	{
		Hashtable htNames = new Hashtable();

		writeCacheNullItemsLookup();

		int nameMapping = 0;
		for(int i = 0; i < m_itemCount; i++)
		{
			if(m_itemSrc[i] != null && m_itemSrc[i].indexOf("http://") >= 0)
			{
				byte[] data = downloadData(m_itemSrc[i]);
				if(data != null)
				{
					updateProgress(i+3, 50);
					try
					{
						// The returned record number is kept in htNames; getItemType later
						// subtracts CACHE_FIRSTITEM_RECORD from it to find the type.
						int rec = App.saveData("sys_cache_" + m_alias, data, true);
						if(rec > -1)
						{
							htNames.put(m_itemNameS[i], new Integer(rec));
							m_itemNameS[nameMapping] = m_itemNameS[i];
							m_itemType[nameMapping] = m_itemType[i];
							nameMapping++;
						}
					}
					catch(Exception e) // try next one
					{
					}
				}
			}
			updateProgress(i+3, 100);
		}

		m_itemName = null;
		m_itemName = htNames;
		m_itemCount = nameMapping;
		writeCacheItemsLookup();

		m_itemNameS = null;
		m_itemSrc = null;
	}

	public void deleteCache(String alias)
	{
		App.removeData("sys_cache_" + alias);
	}

	/**
	 * Opening a stored XML record yields no version number, only whether the record exists.
	 */
	public int getCacheVersion(String alias)
	{
		int version = DataSource.CACHEVERSION_NOTAVAILABLE;
		byte[] data = App.loadData("sys_cache_" + alias, CACHE_XML_RECORD);
		// Only tells whether the XML record exists: CACHEVERSION_UNKNOWN if stored,
		// CACHEVERSION_NOTAVAILABLE if not.
		if(data != null) version = DataSource.CACHEVERSION_UNKNOWN;
		return version;
	}

}
