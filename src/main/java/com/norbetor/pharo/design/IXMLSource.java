package com.norbetor.pharo.design;

import com.solreto.xml.Node;

/**
 * Interface that defines a source to resolve remote content. 
 * 
 */
public interface IXMLSource
{
	/**
	 * Retrieves the XML representation of the last-fetched XML source. 
	 * 
	 * @return XML source, null if no XML was fetched.
	 */
	public Node getXML();
	
	/**
	 * Retrieves an item from XML resource.
	 * 
	 * @param xPath Xpath to object item.
	 * 
	 * @return Item of type byte[], Image, or Midi. Can be null if the resource does not exist.
	 */
	public Object getItem(String xPath);

	/**
	 * Retrieves the type of an item from XML resource.
	 * 
	 * @param xPath Xpath to object item.
	 * 
	 * @return The item type.
	 */
	public int getItemType(String xPath);

	/**
	 * Fetches local XML file, and sets optional caller notification object.
	 * @param xPath Xpath to identify local data file. Its use is implementer specific.
	 * @param progress Notification object to monitor the progress of an asynch operation.
	 */
	public void fetchLocal(String xPath, IProgressNotify progress);

	/**
	 * Fetch remote XML file, and sets optional caller notification object. Use of the xPath parameter is implementer specific.
	 * 
	 * @param xPath Xpath to identify remote data file. The use of the path and file name itself is implementer specific.
	 * @param dataConfig Optional caller data config to allow implementer to fine tune its remote access.
	 * @param progress Notification object to monitor the progress of asynch operation.
	 */
	public void fetchRemote(String xPath, Node dataConfig, IProgressNotify progress);

	/**
	 * Clears cached storage for data alias.
	 * 
	 * @param alias Data storage alias. 
	 */
	public void deleteCache(String alias);

	/**
	 * Retrieves the effective cache version.
	 * 
	 * @param alias Data storage alias. 
	 * @return The cache version for the alias.
	 */
	public int getCacheVersion(String alias);
}
