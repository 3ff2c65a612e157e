package com.norbetor.pharo.design;

import com.solreto.xml.Node;
import com.norbetor.pharo.core.App;

import j2ab.android.app.J2ABMIDletActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Manages replaceable data which is identified on an alias basis.
 */
public class DataSource implements Runnable
{
    /**
     * Sentinel returned by getCacheVersion when no data handler can be created for the alias.
     */
    public static final int CACHEVERSION_NOTAVAILABLE = -1000;
    public static final int CACHEVERSION_UNKNOWN = -1;
    public static final int ITEMTYPE_3GP = 3;
    public static final int ITEMTYPE_BYTES = 0;
    public static final int ITEMTYPE_FILESET = 4;
    public static final int ITEMTYPE_IMAGE = 1;
    public static final int ITEMTYPE_MIDI = 2;
    public static final int ITEMTYPE_NOTFOUND = -1;
    public static final int ITEMTYPE_UNKNOWN = 0;

    /**
     * System data source consulted by getSystemFile after the current view's data.
     */
    private static DataObject m_system = null;
    private static DataObject m_data = null;
    /**
     * Alias of the data held in m_data; getDataResult only hands out m_data when the caller's
     * alias matches this.
     */
    private static String m_currentContent = null;
    /**
     * One proxy is shared by all fetches and restarted by each one, so only one fetch at a time
     * can be tracked.
     */
    private static NotifyProxy m_proxy = null;
    static Thread m_thread;
    private static boolean m_configInit = false;
    /**
     * Kept only while loadConfig found keep="true" on the data element; otherwise it is null and
     * /data.xml is parsed again on demand.
     */
    private static Node m_configRoot = null;
    public static String dataFormat = null;

    /**
     * Retrieves the config node containing configuration for a particular data source. 
     *  
     * @param alias The data source alias. 
     * @param localOnly If set, returns null.
     * @return The config node, if any is present for this alias and localOnly is not set. Otherwise, returns null.
     */
    protected static Node getDataConfigNode(String alias, boolean localOnly)
    {
        // Feeds are looked up by the 1-based index that loadConfig stored under "sys.df.<alias>";
        // -1 means the alias is not configured.
        Node ret = null;
        if (!localOnly)
        {
            int ndx = App.getGlobalValueInt("sys.df." + alias, -1);
            if (ndx != -1)
            {
                // A root loaded only for this lookup is dropped again afterwards, so a kept root
                // stays as it was and a temporary one is not retained.
                boolean releaseRoot = false;
                if (m_configRoot == null)
                {
                    m_configRoot = loadDataXml();
                    releaseRoot = true;
                }
                if (m_configRoot != null)
                {
                    int[] counter = { 1, ndx };
                    ret = m_configRoot.find("data/feed", counter);
                    if (releaseRoot)
                    {
                        m_configRoot = null;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Retrieves the data handler interface for a particular data source alias.
     * 
     * @param alias The data source alias. A data handler can be defined per alias in the /data.xml configuration
     * file. If no data handler is defined for the alias, the default "pharo.data" handler is used.
     * @param localOnly If set, only the default data handler is used.
     * @return The matching data handler.
     */
    protected static IXMLSource getDataHandler(String alias, boolean localOnly)
    {
        // Falls back to "pharo.data" when the alias has no index or its feed has no data-handler
        // attribute, and always when localOnly is set.
        String dh = null;
        if (!localOnly)
        {
            int ndx = App.getGlobalValueInt("sys.df." + alias, -1);
            if (ndx != -1)
            {
                dh = App.getGlobalValue("sys.df." + ndx + ".dh");
            }
        }
        if (dh == null)
        {
            dh = "pharo.data";
        }
        return App.createXMLSource(dh);
    }

    protected static void checkLoadConfig()
    {
        // The flag is set only after loadConfig returns, so an exception while loading leaves it
        // unset and the next call tries again.
        if (!m_configInit)
        {
            loadConfig();
            m_configInit = true;
        }
    }

    /**
     * Retrieves the XML config node for the entire data subsystem.
     * 
     * @return Config node, or null if non is found.
     */
    public static Node getConfigData()
    {
        // Parses /data.xml again on every call unless the config root was kept.
        return m_configRoot != null ? m_configRoot : loadDataXml();
    }

    protected static Node loadDataXml()
    {
        return App.loadXML("/data.xml");
    }

    /**
     * Call once to load config file, and store pertinent information.
     */
    protected static void loadConfig()
    {
        // Publishes the feed table as global values. For example, with three feeds named a, b and
        // c: sys.df.1.nm=a, sys.df.a=1, up to sys.df.3.nm=c, and sys.df.count=3.
        Node root = loadDataXml();
        int[] counter = { 1, 1 };
        Node d = root.find("data", counter);
        String keep = App.getXMLAttrib(d, "keep");
        dataFormat = App.getXMLAttrib(d, "format");
        m_configRoot = root;
        // The counter is reset because the same array was used to find the data element.
        counter[1] = 1;
        while (true)
        {
            d = root.find("data/feed", counter);
            if (d == null)
            {
                break;
            }
            String at = App.getXMLAttrib(d, "name");
            if (at != null)
            {
                App.setGlobalValue("sys.df." + counter[1] + ".nm", at, false);
                App.setGlobalValue("sys.df." + at, "" + counter[1], false);
                at = App.getXMLAttrib(d, "data-handler");
                if (at != null)
                {
                    App.setGlobalValue("sys.df." + counter[1] + ".dh", at, false);
                }
            }
            // Feeds without a name still use up an index, so their numbers stay in line with the
            // feed position; they can just never be looked up by alias.
            ++counter[1];
        }
        App.setGlobalValue("sys.df.count", "" + (counter[1] - 1), false);
        // Any value other than exactly "true" (case-sensitive) lets the parsed tree be released.
        if ((keep == null) || (keep.compareTo("true") != 0))
        {
            m_configRoot = null;
        }
    }

    /**
     * Pharo-private method to initialize the pharo system file after reset.
     */
    public static void initSystemFiles()
    {
        if (m_proxy == null)
        {
            m_proxy = new NotifyProxy();
        }
        // Runs without a caller progress indicator and blocks in waitForData until the local
        // system fetch has finished.
        m_proxy.progress = null;
        m_proxy.start();
        IXMLSource xs = App.createXMLSource("pharo.data");
        if (xs != null)
        {
            xs.fetchLocal("$system", m_proxy);
            if (waitForData())
            {
                m_system = new DataObject();
                m_system.attach(xs);
            }
        }
    }

    /**
     * Retrieves a system file. The lookup order for system files is as follows:
     * <ol>
     * <li>the "design" source attached to the current view is used.</li>
     * <li>the "system" data file that stores user and system values.</li>
     * </ol>
     * If the requested system file is populated, an object of the specified type is returned, otherwise null is
     * returned.
     * 
     * @param key The name of the system entry to retrieve.
     * @param type An item type, which is passed to the system data source to lookup the requested data.
     * 
     * @return If the system source is populated, and the named key and type exist, an object of the specified type is
     * returned, otherwise null.
     */
    public static Object getSystemFile(String key, int type)
    {
        // The view's data wins; m_system is used only when the view has no item of that key and
        // type.
        Object ret = null;
        DataObject dataO = DesignView.getViewData();
        if (dataO != null)
        {
            if (dataO.getItemType(key) == type)
            {
                ret = dataO.getItem(key);
            }
        }
        if (ret == null)
        {
            if (m_system != null)
            {
                if (m_system.getItemType(key) == type)
                {
                    ret = m_system.getItem(key);
                }
            }
        }
        return ret;
    }

    /**
     * Retrieves the last result set that came from a fetch operation.
     * 
     * @param alias If not equal to the last fetched data set (case sensitive), returns null.
     * 
     * @return The last result of a data fetch operation. Returns null if alias does not match the fetch
     * operation that is currently cached.
     */
    public static DataObject getDataResult(String alias)
    {
        // The comparison is case-sensitive; null alias or no cached fetch gives null.
        return ((alias != null) && (m_currentContent != null) && (m_currentContent.compareTo(alias) == 0)) ? m_data
                : null;
    }

    /**
     * Removes all previously fetched and cached data.
     */
    public static void clearAll()
    {
        m_data = null;
        m_currentContent = null;
    }

    /**
     * Fetches local data for a data source alias.
     * 
     * @param alias Data source alias.
     * @param progress Custom progress indicator.
     */
    public static void fetchLocalData(String alias, IProgressNotify progress)
    {
        checkLoadConfig();
        if (alias != null)
        {
            if (m_proxy == null)
            {
                m_proxy = new NotifyProxy();
            }
            // The caller's indicator is attached to the proxy before start() so the handler's
            // notifications reach it.
            m_proxy.progress = progress;
            m_proxy.start();
            IXMLSource xs = getDataHandler(alias, false);
            if (xs != null)
            {
                // m_data and m_currentContent are replaced before fetchLocal, so getDataResult
                // returns the new, possibly still filling, object for this alias.
                m_data = new DataObject();
                m_data.attach(xs);
                m_currentContent = alias;
                xs.fetchLocal(alias, m_proxy);
            }
        }
    }

    /**
     * Waits for an asynch data operation started by a fetch operation to complete.
     * 
     * @return The return status.
     */
    public static boolean waitForData()
    {
        // Returns false when no fetch has ever created the proxy. Otherwise it polls every 100 ms
        // until the proxy reports done, on the calling thread.
        boolean ret = false;
        if (m_proxy != null)
        {
            // poll until done
            while (!m_proxy.isDone())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }
            ret = m_proxy.succeeded;
        }
        return ret;
    }

    /**
     * Deletes a data source's cached data.
     * 
     * @param alias Data source alias to purge from cache.
     */
    public static void deleteCache(String alias)
    {
        IXMLSource xs = getDataHandler(alias, false);
        if (xs != null)
        {
            xs.deleteCache(alias);
        }
    }

    /**
     * Updates all configured data sources.
     * 
     * @param progress Custom progress indicator.
     */
    public static void updateCache(IProgressNotify progress)
    {
        checkLoadConfig();
        // The feed list is built on the new thread in run(); the caller's indicator is handed over
        // through m_progress and gets -1 immediately.
        DataSource ds = new DataSource();
        ds.m_updateList = null;
        ds.m_updateAll = true;
        ds.m_progress = progress;
        m_thread = new Thread(ds);
        m_thread.start();
    }

    /**
     * Retrieves the effective cache version for a data source.
     * 
     * @param alias Data source alias.
     * 
     * @return CACHEVERSION_NOTAVAILABLE if no data handler exists for the data source, otherwise the cache version
     * reported by the data handler.
     */
    public static int getCacheVersion(String alias)
    {
        int version = CACHEVERSION_NOTAVAILABLE;
        IXMLSource xs = getDataHandler(alias, false);
        if (xs != null)
        {
            version = xs.getCacheVersion(alias);
        }
        return version;
    }

    protected String buildUpdateList(boolean updateAll)
    {
        checkLoadConfig();
        int nr = App.getGlobalValueInt("sys.df.count", 0);
        String feeds = "";
        for (int i = 1; i <= nr; ++i)
        {
            String name = App.getGlobalValue("sys.df." + i + ".nm");
            if ((name != null) && (name.length() > 0))
            {
                if (feeds.length() > 0)
                {
                    feeds += ";";
                }
                feeds += name;
            }
        }
        return feeds;
    }

    /**
     * Updates a set of data sources owned by one or more data handler.
     * 
     * @param aliases List of data source aliases, consists of individual aliases separated by semi colon. Data aliases
     * do not contain the semi colon character. If null or empty list, updates no data sources.
     * @param progress Custom progress indicator.
     */
    public static void updateCache(String aliases, IProgressNotify progress)
    {
        // The proxy is started here, before the thread runs, so a waitForData right after this
        // call does not see a finished proxy from an earlier fetch.
        if ((aliases != null) && (aliases.length() != 0))
        {
            checkLoadConfig();
            if (m_proxy == null)
            {
                m_proxy = new NotifyProxy();
            }
            m_proxy.progress = progress;
            m_proxy.start();
            DataSource ds = new DataSource();
            ds.m_updateList = getUpdateList(aliases);
            ds.m_updateAll = false;
            // Progress reaches the caller only through the proxy, so the worker does not hold the
            // indicator itself.
            ds.m_progress = null;
            m_thread = new Thread(ds);
            m_thread.start();
        }
    }

    /**
     * Splits an alias list into an array of data source aliases.
     * 
     * @param aliases The data source aliases, separated by semi colon.
     * 
     * @return The fragmented aliases, each fragement separated into its own array element.
     */
    public static String[] getUpdateList(String aliases)
    {
        return App.splitString(aliases, ';');
    }

    /**
     * Fetches the remote data for every data source in the update list.
     */
    protected void fetchRemoteImpl()
    {
        // start() set steps to 1; this spreads the overall percentage over all aliases. For
        // example, 4 aliases give 25% per alias.
        m_proxy.steps = m_updateList.length;
        for (int i = 0; i < m_updateList.length; ++i)
        {
            String alias = m_updateList[i];
            if (alias != null)
            {
                IXMLSource xs = getDataHandler(alias, false);
                if (xs != null)
                {
                    // Each alias replaces m_data, so after the loop getDataResult only serves the
                    // last alias fetched.
                    m_data = new DataObject();
                    m_data.attach(xs);
                    m_currentContent = alias;
                    // Load system file
                    if (alias.compareTo("$system") == 0)
                    {
                        m_system = new DataObject();
                        m_system.attach(xs);
                    }
                    xs.fetchRemote(alias, getDataConfigNode(alias, false), m_proxy);
                }
            }
            // Stops once the proxy is no longer in progress, either after an error or after the
            // last step reported 100.
            if (!m_proxy.inProgress)
            {
                break;
            }
            ++m_proxy.step;
        }
    }

    private boolean m_updateAll;
    private String[] m_updateList;
    private IProgressNotify m_progress;

    public void run()
    {
        // Converts an update-all request into an explicit list, then falls through to the same
        // path as a list request.
        if (m_updateAll)
        {
            if (m_progress != null)
            {
                m_progress.updateProgress(-1);
            }
            String updateList = buildUpdateList(true);
            // With no named feeds nothing is fetched, and the caller is told 100 directly so its
            // view can finish.
            if (updateList.length() <= 0)
            {
                if (m_progress != null)
                {
                    m_progress.updateProgress(100);
                }
                return;
            }
            if (m_proxy == null)
            {
                m_proxy = new NotifyProxy();
            }
            m_proxy.progress = m_progress;
            m_proxy.start();
            m_updateList = getUpdateList(updateList);
            m_updateAll = false;
            m_progress = null;
        }
        fetchRemoteImpl();
    }

    private static String getUA()
    {
        return J2ABMIDletActivity.m_sUA;
    }

    private static HttpConnection connect(String url) throws IOException
    {
        HttpConnection conn = null;
        // Follows redirects until a response that is not a redirect is received. The returned
        // connection is left open for the caller.
        while (url != null)
        {
            conn = (HttpConnection) Connector.open(url);
            // pass the user agent
            conn.setRequestProperty("x-Pharo-User-agent", getUA());
            int rc = conn.getResponseCode();
            switch (rc)
            {
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                case HttpConnection.HTTP_TEMP_REDIRECT:
                    url = conn.getHeaderField("Location");
                    if ((url != null) && url.startsWith("/"))
                    {
                        // relative to host
                        StringBuffer b = new StringBuffer();
                        b.append("http://");
                        b.append(conn.getHost());
                        b.append(':');
                        b.append(conn.getPort());
                        b.append(url);
                        url = b.toString();
                    }
                    conn.close();
                    break;
                default:
                    url = null;
                    break;
            }
        }
        return conn;
    }

    public static byte[] downloadFile(String url, IProgressNotify prg)
    {
        try
        {
            if (prg != null)
            {
                prg.updateProgress(-1);
            }
            // Create a URL for the desired page
            URL myURL = new URL(url);
            URLConnection ucon = myURL.openConnection();
            ucon.setRequestProperty("x-Pharo-User-agent", getUA());
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // Read the data into an appendable buffer
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current;
            try
            {
                while ((current = bis.read()) != -1)
                {
                    baf.append((byte) current);
                }
            }
            finally
            {
                bis.close();
            }

            if (prg != null)
            {
                prg.updateProgress(100);
            }

            return baf.toByteArray();
        }
        catch (Exception e)
        {
            if (prg != null)
            {
                prg.updateError(1);
            }
            return null;
        }
    }

    public static byte[] downloadFile(String url)
    {
        return downloadFile(url, null);
    }

}
