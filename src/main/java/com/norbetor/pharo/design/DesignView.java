/*
 * Builds screen layouts from XML design nodes and keeps the shared data-binding state they use. A
 * DesignView reads its config, loads the view's data object and a design (inline or from a src
 * file), and turns each item into a child view (image, list, text, rectangle, animation or an
 * application-supplied view). It then forwards painting, keys, pointer events, frames and
 * lifecycle calls to those children in array order. Static members hold state shared by all views:
 * the current data object, named integer bookmarks, the listeners told when a bookmark is set, and
 * a single data-iteration cursor. Bindings of the form dat:path.attribute#bookmark,... are
 * resolved against the data XML using bookmark values as occurrence counters, so lists walk data
 * by advancing a bookmark, and bound text and images rebind when a bookmark their binding names is
 * set. Children must receive initPosition before init, because init lays out contents from the
 * stored box.
 */
package com.norbetor.pharo.design;

import com.solreto.xml.Node;
import com.solreto.xml.Xparse;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.BoxText;
import com.norbetor.pharo.core.IView;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances are containers whose children array holds one view per design item; the statics form
 * one process-wide registry, so every DesignView and inner item sees the same data, bookmarks and
 * listeners.
 */
public class DesignView implements IView {
	/**
	 * Data object that bindings resolve against when no iteration node is set; shared by all views
	 * and cleared by flushData on a top-level close.
	 */
	static DataObject viewData = null;

	/**
	 * Listener slots in use are indices 0 to nrOfNotifications-1.
	 */
	static IBookmarkNotify[] bookmarkNotify = null;
	static int nrOfNotifications = 0;

	/**
	 * Bookmark name to Integer value; created lazily by setBookmark, so every reader checks for
	 * null.
	 */
	static Hashtable bookmarks = null;

	/**
	 * Cursor of the one active data iteration: the bookmark it advances, the bind string it
	 * re-resolves, and an optional node searched instead of the view data. Starting another
	 * iteration replaces all three.
	 */
	static String iterBookmark = "";
	static String iterDrl = "";
	static Node nodeIter = null;

	/**
	 * Same as the full factory with no style.
	 */
	public static IView createTextDesign(String txt, int x, int y, int w, int h, boolean autoScroll, boolean vertical,
			String font, int color, String halign, String valign) {
		return createTextDesign(txt, x, y, w, h, autoScroll, vertical, font, color, halign, valign, null);
	}

	/**
	 * Wraps txt in a one-item design markup, parses it, and initialises a new view at the given
	 * box under the current view id. txt and the attribute values are spliced in without escaping,
	 * so they become part of the markup the parser reads. Any exception during parsing or init
	 * yields null instead of a view.
	 */
	public static IView createTextDesign(String txt, int x, int y, int w, int h, boolean autoScroll, boolean vertical,
			String font, int color, String halign, String valign, String sStyle) {
		IView vw;
		Node dsn;
		String exml;
		String sNewStyle = "";

		// A non-null style becomes a style attribute on the item; the text item only checks
		// whether it contains shadow.
		if (sStyle != null) {
			if (sStyle != "") {
				sNewStyle = " style=" + "\"" + sStyle + "\" "; 
			}
		}

		try {
			vw = new DesignView();
            exml = "<design><item class=\"text\"" + sNewStyle + " halign=\"" + halign + "\"" + " valign=\"" + valign + "\"" + " scroll-mode=\"" + (autoScroll ? "auto" : "manuel") + "\"" + " scroll-direction=\"" + (vertical ? "vertical" : "horizontal") + "\""
					+ " font=\"" + font + "\" color=\"" + color + "\">" + txt + "</item></design>";
			Xparse x1Parser = new Xparse();
			dsn = x1Parser.parse(exml);
			// Position is set before init because init builds the text child from this box.
			vw.initPosition(x, y, w, h);
			vw.init(App.getCurrentView(), -1, dsn, false);
			return vw;
		} catch (Exception e) {
		}
		return null;
	}

	public static IView createTextDesign(String txt, int x, int y, int w, int h, boolean autoScroll, boolean vertical) {
		// Defaults: the default font, colour 0xFFFFFF, centred both ways.
		return createTextDesign(txt, x, y, w, h, autoScroll, vertical, "", 0xFFFFFF,
				"center", "center");
	}

	public static IView createTextDesign(String txt, int x, int y, int w, int h) {
		// Auto-scrolling vertical text with the defaults above.
		return createTextDesign(txt, x, y, w, h, true, true);
	}

	public static void setViewData(DataObject doa) {
		viewData = doa;
	}

	public static DataObject getViewData() {
		return viewData;
	}

	/**
	 * Root XML of the shared data object, or null when none is loaded.
	 */
	public static Node getViewXml() {
	    DataObject dao;
	    
	    dao = getViewData();
	    return dao != null ? dao.getXML() : null;
	    
	}
	
	/**
	 * Begins iterating the nodes matched by bind, counting occurrences with the named bookmark. An
	 * existing bookmark value is kept as the starting point; a missing one starts at 1. The # part
	 * of bind must name this bookmark for nextDataIteration to move the lookup, because
	 * parseBindHelper reads counters only from that part. An empty bind returns null and leaves
	 * the cursor untouched.
	 */
	public static Node startDataIteration(String bind, String bookmark, Node xml) {
	    Node retNode;
	    if ( bind.length() == 0 ) {
	        retNode = null;
	    } else {
	        iterDrl = bind;
	        iterBookmark = bookmark;
	        // When xml is non-null, bindings resolve against it instead of the view data until
	        // endDataIteration clears it.
	        nodeIter = xml;
	        if ( getBookmark ( iterBookmark ) == -1 ) {
	            setIterator(iterBookmark, 1);
	        }
	        retNode = parseBindNode(iterDrl);
	    }
	    return retNode;
	}

    public static Node startDataIteration(String bind, String bookmark) {
        return startDataIteration(bind, bookmark, null);
    }
	
	/**
	 * Advances the bookmark by one and resolves the bind string again, so with the bookmark at 2
	 * it becomes 3 and the lookup uses occurrence 3. When that finds nothing the iteration is
	 * ended, so a caller's loop stops at the first null. If the bookmark is already gone it
	 * returns null without ending anything.
	 */
	public static Node nextDataIteration() {
	    int bmv;
	    Node retNode;
	    
	    bmv = getBookmark(iterBookmark);
	    if ( bmv == -1 ) {
	        retNode = null;
	    } else {
            bmv++;
            // setIterator stores without notifying listeners, so advancing does not make bound
            // items rebind.
            setIterator(iterBookmark, bmv);
            retNode = parseBindNode(iterDrl);
            if ( retNode == null ) {
                endDataIteration();
            }
	    }
	    return retNode;
	}	
	
	/**
	 * Removing the bookmark means a later iteration with the same name starts again at 1.
	 */
	public static void endDataIteration() {
	    if ( iterDrl.length() > 0 ) {
	        removeBookmark(iterBookmark);
	        
	        iterBookmark = "";
	        iterDrl = "";
	    }
	    nodeIter = null;
	}
	
	/**
	 * Node form of a binding; null for anything parseBindHelper cannot resolve.
	 */
	public static Node parseBindNode(String drl) {
	    return (Node) parseBindHelper(drl, true); 
	}

	/**
	 * Value form of a binding; an unresolved binding gives an empty string, never null.
	 */
	public static String parseBindValue(String drl) {
	    Object obj = parseBindHelper(drl, false);
	    if ( obj == null ) {
	        obj = "";
	    }
	    return (String) obj; 
	}	
	
	/**
	 * Splits sb as dat:path[.attribute][#bookmark[,bookmark...]] and looks up path in the
	 * iteration node or the view data, passing the bookmark values as occurrence counters. For
	 * example dat:items/item.title#row gives path items/item, attribute title and bookmark row.
	 * Anything not starting with dat:, a missing data root, a failed lookup or any exception gives
	 * null; in value mode a found node gives its attribute or its text, with null replaced by an
	 * empty string.
	 */
	private static Object parseBindHelper(String sb, boolean getnode) {
		int cutpos;
		String dataPath, sVal;
		String attribute = "";
		String bookmark = "";
		Node cvd, findNode;
		
		int[] bookmarkNr;
        
		try {
			if (sb.indexOf("dat:") != 0) {
				return null;
			}
			dataPath = sb.substring(4, sb.length());
			
			// The first dot ends the path, so the path part itself cannot contain a dot.
			cutpos = dataPath.indexOf(".");
            if (cutpos >= 0) {
                // Parse attribute name
                dataPath = dataPath.substring(0, cutpos);
                cutpos = sb.indexOf("#");
                if (cutpos >= 0) {
                    // Parse: dat:path.attrib#bookmark
                    attribute = sb.substring(sb.indexOf(".")+1, cutpos);
                } else {
                    // Parse: dat:path.attrib
                    attribute = sb.substring(sb.indexOf(".")+1, sb.length());
                }
            } else {
            	// No attribute name
            	cutpos = dataPath.indexOf("#");
            	if (cutpos >= 0) {
                    // Parse: dat:path#bookmark
                    dataPath = dataPath.substring(0, cutpos);
            	}
            }

            // Everything after the first # is the bookmark list, whether or not an attribute came
            // before it.
            cutpos = sb.indexOf("#");
            if ( cutpos >= 0 ) {
            	bookmark = sb.substring(cutpos + 1, sb.length());
            }
            
            // An active iteration's node takes precedence over the view data.
            cvd  = nodeIter != null ? nodeIter : getViewXml();
            if ( cvd != null ) {
                bookmarkNr = parseBookmarkString(bookmark);
                findNode = cvd.find(dataPath, bookmarkNr);
                if ( findNode != null ) {                
                    if (getnode) {
                        return findNode;
                    }
                    // Node to value
                    if (attribute.length() > 0) {
                        sVal = App.getXMLAttrib(findNode, attribute);
                    } else {
                        sVal = App.getXMLValue(findNode);
                    }
                    return sVal != null ? sVal : "";
                }
            }
		} catch (Exception e) {
		}		
		return null;
	}
	
	/**
	 * Turns a comma-separated bookmark list into counter values: each part is a number taken as-is
	 * or a bookmark name looked up with default 1. With bookmark row set to 4, row,2 gives {4, 2};
	 * an unknown name alone gives {1}.
	 */
	protected static int[] parseBookmarkString(String bm) {
	    int cnt, ndx;
	    String part;
	    int[] ret;
	    
	    cnt = 0;
	    for ( int i = 0; i < bm.length(); i++ ) {
	        if ( bm.charAt(i) == ',' ) {
	            cnt++;
	        }
	    }
	    
	    if ( cnt > 0 ) {
	        // Parts are one more than commas.
	        cnt++;
	    	ret = new int[cnt];
	    	ndx = 0;
	        int cpos = bm.indexOf(",");
	    	// Each pass takes the text before the next comma; the remainder after the last comma
	    	// fills the final slot.
	    	while ( cpos >= 0 ) {
	            part = bm.substring(0, cpos);
	            bm = bm.substring(cpos + 1, bm.length());
	            cpos = bm.indexOf(",");
	    	    ret[ndx] = getBookmark(part, 1);
	    	    ndx++;
	    	}
	        ret[cnt-1] = getBookmark(bm, 1);
	    } else {
	    	ret = new int[] {getBookmark(bm, 1)};
	    }
	    return ret;
	}
	
	
	/**
	 * True when bookmark occurs anywhere in the text after the first # of drl, as a substring
	 * test; a drl with no # never matches.
	 */
	public static boolean containsBookmarkName(String drl, String bookmark) {
		int n;
		String sBmPart;
		boolean ret = false;

		n = drl.indexOf("#");
		
		if (n >= 0) {
			sBmPart = drl.substring(n + 1, drl.length());

			if (sBmPart.indexOf(bookmark) >= 0) {
				ret = true;
			} else {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Returns -1 when the string is neither a number nor a stored bookmark, which the iteration
	 * code uses as not set.
	 */
	public static int getBookmark(String bookmark) {
		return getBookmark(bookmark, -1);
	}	
	/**
	 * A numeric string is its own value, so bind strings may give fixed counters such as #2;
	 * otherwise the stored value is used, or def when the name is unknown or no bookmark exists
	 * yet. getBookmark("3", 1) is 3; getBookmark("row", 1) is 1 until row is set.
	 */
	public static int getBookmark(String bookmark, int def) {
		Integer it;
		int i;

		try {
			i = Integer.parseInt(bookmark);
		} catch (Exception e) {
			i = def;
			if (bookmarks != null) {
				it = (Integer) bookmarks.get(bookmark);
				if (it != null) {
					i = it.intValue();
				}
			}
		}
		return i;
	}

	/**
	 * Unknown names and an unallocated table are ignored.
	 */
	public static void removeBookmark(String bm) {
        if (bookmarks != null) {
            bookmarks.remove(bm);
        }	    
	}
	
	/**
	 * Stores a value without notifying listeners; used for iteration counters that change while
	 * items are being built.
	 */
	public static void setIterator(String bookmark, int val) {
	    setBookmark(bookmark, val, false);
	}
	/**
	 * The table is created on first use; listeners are told after the value is stored, so a
	 * listener that rebinds already sees the new value.
	 */
	private static void setBookmark(String bm, int val, boolean Notify) {
		if (bookmarks == null) {
			bookmarks = new Hashtable();
		}
		bookmarks.put(bm, new Integer(val));
		if ( Notify ) {
		    notifyBookmark(bm, val);
		}
	}
	
	/**
	 * Public form: stores the value and notifies every registered listener.
	 */
	public static void setBookmark(String bookmark, int val) {
		setBookmark(bookmark, val, true);
	}

	/**
	 * Appends a listener; there is no duplicate check, so a listener registered twice is notified
	 * twice.
	 */
	public static void setBookmarkNotify(IBookmarkNotify viewNotify) {
		IBookmarkNotify[] bmn;
		int i;

		// The first registration allocates ten slots.
		if (bookmarkNotify == null) {
			bookmarkNotify = new IBookmarkNotify[10];
			bookmarkNotify[0] = viewNotify;
			nrOfNotifications = 1;
		} else {
			if (nrOfNotifications == bookmarkNotify.length - 1) {
				bmn = new IBookmarkNotify[bookmarkNotify.length * 2];
				for (i = 0; i < nrOfNotifications; i++) {
					bmn[i] = bookmarkNotify[i];
				}
				bmn[nrOfNotifications] = viewNotify;
				flushBookmarkNotify();
				nrOfNotifications = bookmarkNotify.length;
				bookmarkNotify = bmn;
			} else {
				bookmarkNotify[nrOfNotifications] = viewNotify;
				nrOfNotifications = nrOfNotifications + 1;
			}
		}
	}

	/**
	 * Listeners run in registration order and synchronously, so any rebinding finishes inside
	 * setBookmark.
	 */
	protected static void notifyBookmark(String bookmark, int val) {
		int i;
		for (i = 0; i < nrOfNotifications; i++) {
			bookmarkNotify[i].bookmarkChange(bookmark, val);
		}
	}

	/**
	 * Drops every listener and empties the bookmark table; the data object stays, flushData clears
	 * that.
	 */
	protected static void flush() {
		flushBookmarkNotify();
		flushBookmarks();
	}
	
	protected static void flushData() {
		setViewData(null);
	}
	
	/**
	 * Drops one listener and keeps the others in order, so a closed item no longer rebinds.
	 */
	protected static void removeBookmarkNotify(IBookmarkNotify viewNotify) {
		for (int i = 0; i < nrOfNotifications; i++) {
			if (bookmarkNotify[i] == viewNotify) {
				nrOfNotifications--;
				// Shifts the later listeners down one slot. With four listeners and the match at
				// index 1, the count becomes 3, entries 2 and 3 move to 1 and 2, and the freed
				// slot 3 is cleared.
				System.arraycopy(bookmarkNotify, i + 1, bookmarkNotify, i, nrOfNotifications - i);
				bookmarkNotify[nrOfNotifications] = null;
				// Only the first matching entry is removed.
				return;
			}
		}
	}

	/**
	 * Clears the used slots but keeps the array for reuse.
	 */
	protected static void flushBookmarkNotify() {
		for (int i = 0; i < nrOfNotifications; i++) {
			bookmarkNotify[i] = null;
		}
		nrOfNotifications = 0;
	}
	
	protected static void flushBookmarks() {
		if (bookmarks != null) {
			bookmarks.clear();
		}
	}		

	/**
	 * Per-instance state: the view ids passed on to children, the config node, the children built
	 * from design items, and the box in screen coordinates.
	 */
	int viewId = -1;
	int lastView = -1;
	Node viewNode = null;

	/**
	 * Null until initDesign finds at least one item; each forwarding method checks for null before
	 * looping.
	 */
	IView[] children = null;

	int x;
	int y;
	int w;
	int h;

	/**
	 * Counts item children first, then builds one child per item from its class attribute
	 * (case-insensitive), choosing a built-in item type or App.createView. Each child's box is
	 * relative to this view: x and y offset from this view's corner, width and height replace the
	 * inherited size. For a view at (10,20) sized 100x50, an item with x=5 and width=40 gets
	 * (15,20) sized 40x50. Unparsable numbers are ignored and the inherited value kept.
	 */
	protected void initDesign(Node design) {
		int i;
		int nrOfViews;
		Node child;
		String cls;
		int xx;
		int yy;
		int ww;
		int hh;
		String p;
		int[] counter;

		counter = new int[1];
		nrOfViews = 0;
		counter[0] = 1;
		try {
			// Occurrence numbers start at 1, so the count is one less than the first number find
			// rejects.
			while (design.find("item", counter) != null) {
				counter[0]++;
			}
			nrOfViews = counter[0] - 1;
		} catch (Exception e) {
		}
		children = null;
		if (nrOfViews > 0) {
			children = new IView[nrOfViews];
			counter[0] = 1;
			for (i = 0; i < nrOfViews; i++) {
				child = design.find("item", counter);
				if (child != null) {
					cls = App.getXMLAttrib(child, "class");
					if (cls != null) {
						cls = cls.toLowerCase();
						if ((cls.compareTo("img") == 0)
								|| (cls.compareTo("pharo.img") == 0)) {
							children[i] = new DesignView.DesignImg();
						} else if ((cls.compareTo("list") == 0)
								|| (cls.compareTo("pharo.list") == 0)) {
							children[i] = new DesignView.DesignList();
						} else if ((cls.compareTo("text") == 0)
								|| (cls.compareTo("pharo.text") == 0)) {
							children[i] = new DesignView.DesignText();
						} else if ((cls.compareTo("rect") == 0)
								|| (cls.compareTo("pharo.rect") == 0)) {
							children[i] = new DesignView.DesignRect();
						} else if ((cls.compareTo("anim") == 0)
								|| (cls.compareTo("pharo.anim") == 0)) {
							children[i] = new DesignView.DesignAnim();
						} else {
							children[i] = App.createView(cls);
						}

						if (children[i] != null) {
							xx = x;
							yy = y;
							ww = w;
							hh = h;
							p = App.getXMLAttrib(child, "x");
							if (p != null) {
								try {
									xx = xx + Integer.parseInt(p);
								} catch (Exception e) {
								}
							}
							p = App.getXMLAttrib(child, "y");
							if (p != null) {
								try {
									yy = yy + Integer.parseInt(p);
								} catch (Exception e) {
								}
							}
							p = App.getXMLAttrib(child, "width");
							if (p != null) {
								try {
									ww = Integer.parseInt(p);
								} catch (Exception e) {
								}
							}
							p = App.getXMLAttrib(child, "height");
							if (p != null) {
								try {
									hh = Integer.parseInt(p);
								} catch (Exception e) {
								}
							}
							children[i].initPosition(xx, yy, ww, hh);
							// Children get this view's ids and are never top level, so their close
							// does not clear shared state.
							children[i].init(viewId, lastView, child, false);
						}
					}
				}
				// Advanced for every item, including skipped ones, so index i always matches
				// occurrence i+1.
				counter[0]++;
			}
		}
	}

	/**
	 * Uses a cached result for the alias if present; otherwise requests local data and blocks in
	 * waitForData before reading it again. The result, possibly null, becomes the shared view
	 * data.
	 */
	protected void initViewData(String alias) {
		DataObject doa;
		
		doa = DataSource.getDataResult(alias);
		if ( doa == null ) {
			DataSource.fetchLocalData(alias, null);
			DataSource.waitForData();
			doa = DataSource.getDataResult(alias);
		} 
		
		setViewData(doa);
	}
	
	/**
	 * Loads data only while none is shared, so nested views reuse what the outer view loaded; the
	 * first data child's alias chooses the source.
	 */
	protected void initViewData(Node config) {
		if ( viewData == null ) {
			String stemp;		
			Node data;
			
			int[] oc = { 1 };
			
			data = config.find("data", oc);
			if ( data != null ) {
				stemp = App.getXMLAttrib(data, "alias");				
				initViewData(stemp);
			}
		}		
	}
	
	/**
	 * Stores ids and config, loads shared data, then finds the design: an inline design child,
	 * replaced by a loaded file when it has a src, or else a file named by the view's design
	 * attribute. In both file cases the first design node of the loaded document is used.
	 */
	public void init(int viewN, int prevViewId, Node config, boolean isTopLevel) {
		viewId = viewN;
		lastView = prevViewId;
		viewNode = config;
		String stemp;
		int[] oc = new int[1];

		// Handle Data
		initViewData(config);
		
		// Handle Design
		oc[0] = 1;
		Node design = config.find("design", oc);
		if (design != null) {
			stemp = App.getXMLAttrib(design, "src");
			if ((stemp != null) && (stemp.length() > 0)) {
				design = App.loadXML(stemp);
				oc[0] = 1;
				design = design.find("design", oc);
			}
		} else {
			stemp = App.getXMLAttrib(config, "design");
			if (stemp != null) {
				design = App.loadXML(stemp);
				oc[0] = 1;
				design = design.find("design", oc);
			}
		}

		if (design != null) {
			initDesign(design);
		}
	}

	public void initPosition(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		w = width;
		h = height;
	}

	/**
	 * Clips to this view's box and paints children in array order, so later items draw over
	 * earlier ones.
	 */
	public void paint(Graphics g) {
		int i;
		if (children != null) {
			App.pushClip(g, x, y, w, h);
			for (i = 0; i < children.length; i++) {
				children[i].paint(g);
			}
			App.popClip(g);
		}
	}

	public void keyPressed(int key, int action) {
		int i;
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].keyPressed(key, action);
			}
		}
	}

	public void keyReleased(int key, int action) {
		int i;
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].keyReleased(key, action);
			}
		}
	}

	/**
	 * Moves by a delta, not to a position; children get the same delta so the layout keeps its
	 * shape.
	 */
	public void move(int x, int y) {
		int i;
		this.x = this.x + x;
		this.y = this.y + y;
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].move(x, y);
			}
		}
	}

	public void pause() {
		int i;
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].pause();
			}
		}
	}

	public void resume() {
		int i;
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].resume();
			}
		}
	}

	/**
	 * Only a top-level close clears listeners and shared data; children are always closed as
	 * non-top-level so that happens once.
	 */
	public void close(boolean isTopLevel) {
		int i;
		if (isTopLevel) {
			flushBookmarkNotify();
			flushData();
		}
		
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].close(false);
			}
		}
	}

	public void frame() {
		int i;
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].frame();
			}
		}
	}

	public void pointerDragged(int x, int y) {
		int i;
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].pointerDragged(x, y);
			}
		}
	}

	public void pointerPressed(int x, int y) {
		int i;
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].pointerPressed(x, y);
			}
		}
	}

	public void pointerReleased(int x, int y) {
		int i;
		if (children != null) {
			for (i = 0; i < children.length; i++) {
				children[i].pointerReleased(x, y);
			}
		}
	}

	/**
	 * Cycles through frames, each built as a full DesignView from a frame element, showing one at
	 * a time for that frame's time in milliseconds. A loop attribute limits the number of passes;
	 * without it the animation repeats for as long as frame is called.
	 */
	public class DesignAnim implements IView {
		/**
		 * One DesignView per frame in document order; its index matches frameTime.
		 */
		Vector animContent = new Vector();

		int[] frameTime = new int[0];
		/**
		 * loop is the number of passes or -1 for endless; loopCnt counts wraps back to the first
		 * frame.
		 */
		int loop;
		int loopCnt;

		/**
		 * frameTm is the time the current frame ends, -1 before the first frame call; frameCnt is
		 * the shown frame index.
		 */
		long frameTm;
		int frameCnt;

		Node animNode;
		IView currentView;

		int x;
		int y;
		int w;
		int h;

		/**
		 * View ids stored by init and handed to the frame views.
		 */
		int v;
		int last;

		/**
		 * Reads loop from the animation element, counts its frame children, then builds each frame
		 * view over this item's box. A frame with no or bad time gets 0, so it is left as soon as
		 * the clock moves past the moment it was shown. The first frame becomes the shown view.
		 */
		private void initAnim(Node cfg) {
			int i;
			int[] counter;
			Node frm;
			int nrOfItems;
			IView dv;
			int time;
			Node child;
			String at;

			counter = new int[1];
			counter[0] = 1;
			nrOfItems = 0;
			child = cfg.find("animation", counter);
			if (child != null) {
				at = App.getXMLAttrib(child, "loop");
				if (at != null) {
					try {
						loop = Integer.parseInt(at);
					} catch (Exception e) {

					}
				}
			}
			// counter is still 1 from finding the animation element, so counting starts at the
			// first frame.
			while (true) {
				frm = child.find("frame", counter);
				if (frm == null) {
					break;
				}
				nrOfItems++;
				counter[0]++;
			}
			frameTime = new int[nrOfItems];
			for (i = 0; i < nrOfItems; i++) {
				counter[0] = i + 1;
				frm = child.find("frame", counter);
				time = 0;
				at = App.getXMLAttrib(frm, "time");
				if (at != null) {
					try {
						time = Integer.parseInt(at);
					} catch (Exception e) {
					}
				}
				frameTime[i] = time;
				dv = new DesignView();
				dv.initPosition(x, y, w, h);
				dv.init(v, last, frm, false);
				animContent.addElement(dv);
				if (i == 0) {
					currentView = dv;
				}
			}
		}

		/**
		 * Resets all state before building so init can run again on the same object; initPosition
		 * must come first because the frames take this box.
		 */
		public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
			v = viewId;
			last = prevViewId;
			animNode = config;

			loop = -1;
			loopCnt = 0;
			animContent.removeAllElements();
			frameTime = null;
			frameTm = -1;
			frameCnt = 0;

			currentView = null;

			initAnim(config);
		}

		public void initPosition(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			w = width;
			h = height;
		}

		/**
		 * Moves every frame, not only the shown one, so switching frames keeps them aligned.
		 */
		public void move(int x, int y) {
			int i;
			this.x = this.x + x;
			this.y = this.y + y;
			for (i = 0; i < animContent.size(); i++) {
				((IView) animContent.elementAt(i)).move(x, y);
			}
		}

		public void paint(Graphics g) {
			if (currentView != null) {
				currentView.paint(g);
			}
		}

		/**
		 * Keys go to every frame, shown or not.
		 */
		public void keyPressed(int key, int action) {
			int i;
			for (i = 0; i < animContent.size(); i++) {
				((IView) animContent.elementAt(i)).keyPressed(key, action);
			}
		}

		public void keyReleased(int key, int action) {
			int i;
			for (i = 0; i < animContent.size(); i++) {
				((IView) animContent.elementAt(i)).keyReleased(key, action);
			}
		}

		/**
		 * Pointer events are not passed to frames.
		 */
		public void pointerPressed(int x, int y) {

		}

		public void pointerDragged(int x, int y) {

		}

		public void pointerReleased(int x, int y) {

		}

		public void pause() {
			int i;
			for (i = 0; i < animContent.size(); i++) {
				((IView) animContent.elementAt(i)).pause();
			}
		}

		public void resume() {
			int i;
			for (i = 0; i < animContent.size(); i++) {
				((IView) animContent.elementAt(i)).resume();
			}
		}

		public void close(boolean isTopLevel) {
			int i;
			for (i = 0; i < animContent.size(); i++) {
				((IView) animContent.elementAt(i)).close(false);
			}
		}

		/**
		 * Starts timing on the first call, then advances when the current frame's time has passed.
		 * Past the last frame it wraps to 0 while passes remain; otherwise it stays on the last
		 * frame. With three frames and loop=2, frames play 0,1,2,0,1,2 and then frame 2 stays.
		 * Only the shown frame receives frame calls.
		 */
		public void frame() {
			// Switch frame?
			if (frameTime.length > 0) {
				if (frameTm == -1) {
					frameCnt = 0;
					frameTm = System.currentTimeMillis() + frameTime[frameCnt];
				}
				if (System.currentTimeMillis() > frameTm) {
					frameCnt++;
					if (frameCnt >= frameTime.length) {
						frameCnt = frameTime.length - 1;
						// loopCnt counts wraps, so loop passes allow loop-1 wraps.
						if (loop == -1 || loopCnt < loop - 1) {
							loopCnt++;
							frameCnt = 0;
						}
					}
					frameTm = System.currentTimeMillis() + frameTime[frameCnt];
					currentView = (IView) animContent.elementAt(frameCnt);
				}

				if (currentView != null) {
					currentView.frame();
				}
			}
		}
	}

	/**
	 * Text item that wraps text into lines or keeps it on one line, and scrolls it by keys and
	 * drags or automatically back and forth. Text comes from a data binding, a file or the node's
	 * own content, and is rebound when a bookmark named in its binding is set.
	 */
	private class DesignText implements IView, IBookmarkNotify {
		/**
		 * Defaults applied by init; DEFAULT_SCROLL equals SCROLL_VER and DEFAULT_SCROLLMODE equals
		 * SCROLLMODE_NONE.
		 */
		protected static final boolean DEFAULT_ARROW = true;
		protected static final int DEFAULT_LINESPACING = 0;
		protected static final int DEFAULT_SCROLL = 1;
		protected static final int DEFAULT_SCROLLMODE = 0;
		protected static final int DEFAULT_SPEED_AUTO = 2;
		protected static final int DEFAULT_SPEED_MANUAL = 10;
		
		protected static final int SCROLLMODE_AUTO = 1;
		protected static final int SCROLLMODE_MANUAL = 2;
		protected static final int SCROLLMODE_NONE = 0;
		protected static final int SCROLL_HOR = 2;

		protected static final int SCROLL_NONE = 0;
		protected static final int SCROLL_VER = 1;

		/**
		 * Auto-scroll cycle: wait at the start, scroll to the end, wait there, scroll back to the
		 * start, then wait again.
		 */
		protected static final int STATE_SCROLL = 1;
		protected static final int STATE_SCROLLBACK = 3;
		protected static final int STATE_WAITEND = 2;
		protected static final int STATE_WAITSTART = 0;

		/**
		 * Wait before and after each auto-scroll pass, in milliseconds.
		 */
		protected static final int TM_WAIT = 1500;

		// Scroll measures
		int fullTextSize;

		int h;

		// Alignment
		int halign;
		/**
		 * Where a press started inside the box, or -1 when it started outside; drags act only
		 * after an inside press.
		 */
		int pointX;
		int pointY;

		// Shadow!
		boolean shadow;

		/**
		 * The item's node, re-read by initBinding and bookmarkChange; text holds the lines to
		 * draw.
		 */
		Node textNode = null;
		String[] text = null;
		Font ft = null;

		int valign;
		int w;
		int x;
		int y;

		int color = 0xFFFFFF;
		int scroll = SCROLL_VER;
		int scrollMode = SCROLLMODE_NONE;
		int linespacing = DEFAULT_LINESPACING;
		boolean arrowInside = DEFAULT_ARROW;
		int state = STATE_WAITSTART;
		/**
		 * Pixels per scroll step; -1 until init picks the XML value or the mode default.
		 */
		int scrollSpeed = -1;
		long tm = 0;
		/**
		 * Pixel offset of the text into its box, 0 at the start.
		 */
		int scrollPos = 0;

		/**
		 * Set by paintVText and read by the scrolling code, so scrolling depends on the most
		 * recent paint.
		 */
		boolean endVisible = false;
		boolean topVisible = true;

		/**
		 * Key state: a press sets one direction; keyReleased makes the next frame clear both after
		 * one more step.
		 */
		boolean upPressed = false;
		boolean downPressed = false;
		boolean keyReleased = false;

		/**
		 * Reads display attributes, leaving the values init reset for missing ones. Only exact
		 * lower-case values are recognised; others are ignored. Centre halign is stored as 64, and
		 * valign centre and bottom as 32 and 2, the values the paint code tests. Colour is parsed
		 * as a decimal number, and shadow is on when the style contains shadow.
		 */
		protected void initText(Node n) {
			String at;
			ft = App.getFont("");

			at = App.getXMLAttrib(n, "font");
			if (at != null) {
				ft = App.getFont(at);
			}
			at = App.getXMLAttrib(n, "scroll-direction");
			if (at != null) {
				if (at.compareTo("vertical") == 0) {
					scroll = SCROLL_VER;
				} else if (at.compareTo("horizontal") == 0) {
					scroll = SCROLL_HOR;
				}
			}
			at = App.getXMLAttrib(n, "scroll-mode");
			if (at != null) {
				if (at.compareTo("auto") == 0) {
					scrollMode = SCROLLMODE_AUTO;
				} else if (at.compareTo("manual") == 0) {
					scrollMode = SCROLLMODE_MANUAL;
				}
			}
			at = App.getXMLAttrib(n, "halign");
			if (at != null) {
				if (at.compareTo("right") == 0) {
					halign = Graphics.RIGHT;
				} else if (at.compareTo("center") == 0) {
					halign = 64;
				}
			}
			at = App.getXMLAttrib(n, "valign");
			if (at != null) {
				if (at.compareTo("bottom") == 0) {
					valign = 2;
				} else if (at.compareTo("center") == 0) {
					valign = 32;
				}
			}
			at = App.getXMLAttrib(n, "line-spacing");
			if (at != null) {
				try {
					linespacing = Integer.parseInt(at);
				} catch (Exception e) {
				}
			}
			at = App.getXMLAttrib(n, "arrow-pos");
			if (at != null) {
				if (at.compareTo("outside") == 0) {
					arrowInside = false;
				}
			}
			at = App.getXMLAttrib(n, "scroll-speed");
			if (at != null) {
				try {
					scrollSpeed = Integer.parseInt(at);
				} catch (Exception e) {
				}
			}
			at = App.getXMLAttrib(n, "color");
			if (at != null) {
				try {
					color = Integer.parseInt(at);
				} catch (Exception e) {
				}
			}
			
			at = App.getXMLAttrib(n, "style");
			shadow = false;
			if ( at != null ) {
			    if ( at.indexOf("shadow") > -1 ) {
			        shadow = true;
			    }
			}
		}

		/**
		 * Chooses the text: a non-empty bound value, else the file named by src, else the node's
		 * own content. Vertical text is wrapped by BoxText.Convert to width w; horizontal text
		 * stays one line. Empty or missing text becomes one empty line so paint always has
		 * text[0]. fullTextSize becomes the pixel width or total height, the scroll restarts at 0,
		 * and the result tells whether a binding attribute exists.
		 */
		protected boolean initBinding() {
			String bindString;
			String textVal = "";
			byte[] data;

			bindString = App.getXMLAttrib(textNode, "data-binding");
			if (bindString != null) {
				textVal = DesignView.parseBindValue(bindString);
			}
			if (textVal.length() == 0) {
				textVal = App.getXMLAttrib(textNode, "src");
				if ((textVal != null) && (textVal.length() > 0)) {
					data = App.loadFile(textVal);
					if (data != null) {
						textVal = new String(data);
					}
				} else {
					textVal = App.getXMLValue(textNode);
				}
			}
			if ( textVal != null && textVal.length() > 0 ) {
			    if (scroll != SCROLL_HOR) {
					text = BoxText.Convert(textVal, w, ft);
				} else {
					text = new String[1];
					text[0] = textVal;
				}
			} else {
				text = new String[1];
				text[0] = "";
			}

			if (scroll == SCROLL_HOR) {
				fullTextSize = ft.stringWidth(text[0]);
			} else {
				// Each line takes font height plus spacing: five lines of a 12-pixel font with
				// spacing 2 give 70.
				fullTextSize = text.length * (ft.getHeight() + linespacing);
			}

			tm = System.currentTimeMillis();
			scrollPos = 0;

			return (bindString != null);
		}

		/**
		 * Draws the visible lines offset by scrollPos and records whether the first and last lines
		 * are visible for the scroll logic. In manual mode with inside arrows the text area
		 * shrinks by the icon size plus 2 at top and bottom.
		 */
		void paintVText(Graphics g) {
			int i;
			int ypos;
			int hmax;
			int align;
			int start;
			int xa;
			int ya;
			int scrollIconSz;

			endVisible = false;
			topVisible = (scrollPos == 0);

			ypos = y;
			hmax = ypos + h;

			scrollIconSz = App.getScrollIconSize();
			if (arrowInside && scrollMode == SCROLLMODE_MANUAL) {
				ypos = ypos + scrollIconSz + 2;
				hmax = hmax - scrollIconSz - 2;
			}

			App.pushClip(g, x, ypos, w, hmax);

			// Reduce amount to work with
			start = 0;
			// Manual mode skips lines scrolled above the box, keeping one line in reserve. With
			// 14-pixel lines and scrollPos 50, start is 50/14-1 = 2 and ypos moves down 28.
			if (scrollMode == SCROLLMODE_MANUAL) {
				start = scrollPos / (ft.getHeight() + linespacing) - 1;
				if (start < 0) {
					start = 0;
				}
				ypos = ypos + start * (ft.getHeight() + linespacing);
			}

			// ypos is advanced past the skipped lines, so each line keeps its own place.
			for (i = start; i < text.length; i++) {
				// Stops at the first line whose bottom reaches the limit, so a partly fitting line
				// is not drawn and endVisible stays false.
				if (((ft.getHeight() + ypos) - scrollPos) >= hmax) {
					break;
				}
				xa = x;
				ya = ypos - scrollPos;
				if (halign == 64) {
					xa = xa + w / 2;
					align = 64;
				} else if (halign == Graphics.RIGHT) {
					xa = xa + w;
					align = 8;
				} else {
					align = Graphics.LEFT;
				}

				// Vertical alignment moves the block only when it is shorter than the box: h 100
				// and fullTextSize 40 put centred text 30 pixels lower.
				if (valign == 32) {
					align = align | Graphics.TOP;
					if (fullTextSize < h) {
						ya = ya + (h - fullTextSize) / 2;
					}
				} else if (valign == 2) {
					align = align | Graphics.TOP;
					if (fullTextSize < h) {
						ya = ya + (h - fullTextSize);
					}
				} else {
					align = align | Graphics.TOP;
				}

				if ( text[i] != null ) {
                    // The shadow draws the line in colour 0 one pixel down and right first, then
                    // restores the colour for the main pass.
                    if (shadow) {
                        int color;
                        
                        color = g.getColor();
                        g.setColor(0);
                        g.drawString(text[i], xa + 1, ya + 1,
                                align);
                        g.setColor(color);
                    }
                    
					g.drawString(text[i], xa, ya, align);
				}
				ypos = ypos + (ft.getHeight() + linespacing);

				// endVisible becomes true only when the last line was drawn.
				if (i == (text.length - 1)) {
					endVisible = true;
				}
			}

			// Arrows
			if (scrollMode == SCROLLMODE_MANUAL) {
				// Arrows lie outside the text clip, so the clip is opened to the whole display
				// first.
				g.setClip(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);

				if (arrowInside) {
					ypos = y;
				} else {
					ypos = y - scrollIconSz - 1;
				}

				// Arrows show only while more text lies that way, and only on flash phases, so
				// they blink.
				if (!topVisible) {
					if (App.isFlashed()) {
						App.drawUpScroll(g, x + w / 2, ypos, 80);
					}
				}

				if (arrowInside) {
					ypos = y + h;
				} else {
					ypos = y + h + scrollIconSz + 1;
				}
				if (!endVisible) {
					if (App.isFlashed()) {
						App.drawDownScroll(g, x + w / 2, ypos, 66);
					}
				}
			}

			App.popClip(g);
		}

		/**
		 * Draws the single line shifted left by scrollPos; right and centre alignment apply only
		 * when the line is narrower than the box, and vertical alignment places the line by font
		 * height.
		 */
		void paintHText(Graphics g) {
			int xa;
			int ya;
			int align;

			xa = x - scrollPos;
			ya = y;
			align = Graphics.LEFT | Graphics.TOP;

			if (halign == 64) {
				if (fullTextSize < w) {
					xa = xa + (w - fullTextSize) / 2;
				}
			} else if (halign == Graphics.RIGHT) {
				if (fullTextSize < w) {
					xa = xa + (w - fullTextSize);
				}
			}
			if (valign == 32) {
				ya = ya + h / 2 - ft.getHeight() / 2;
			} else if (valign == 2) {
				ya = ya + h - ft.getHeight();
			}

            if ( shadow ) {
                int color;
                
                color = g.getColor();
                g.setColor(0);
                g.drawString(text[0], xa + 1, ya + 1, align);
                g.setColor(color);
            }
			
			g.drawString(text[0], xa, ya, align);
		}

		/**
		 * Updates scrollPos once per frame. Manual mode moves by scrollSpeed while a direction is
		 * held and more text lies that way. Auto mode runs the wait, scroll, wait, return cycle,
		 * relying on endVisible from the last paint to know when the end is shown.
		 */
		void sampleVText() {
			int steps;

			if (scrollMode == SCROLLMODE_MANUAL) {
				if (downPressed && !endVisible) {
					scrollPos = scrollPos + scrollSpeed;
				}
				if (upPressed && !topVisible) {
					scrollPos = scrollPos - scrollSpeed;
					if (scrollPos < 0) {
						scrollPos = 0;
					}
				}
			} else if (scrollMode == SCROLLMODE_AUTO) {
				if (state == STATE_WAITSTART) {
					if (tm + TM_WAIT < System.currentTimeMillis()) {
						state = STATE_SCROLL;
					}
				} else if (state == STATE_SCROLL) {
					if (!endVisible) {
						scrollPos = scrollPos + scrollSpeed;
					} else {
						state = STATE_WAITEND;
						tm = System.currentTimeMillis();
					}
				} else if (state == STATE_WAITEND) {
					if (tm + TM_WAIT < System.currentTimeMillis()) {
						state = STATE_SCROLLBACK;
					}
				} else if (state == STATE_SCROLLBACK) {
					if (scrollPos > 0) {
						// The return step grows with text length relative to the box: 300 pixels
						// of text in a 100-pixel box gives (300/100)*10 = 30 per frame; text under
						// one box height gives 0 and falls back to 5.
						steps = (text.length * (ft.getHeight() + linespacing)
								/ h) * 10;
						if (steps <= 0) {
							steps = 5;
						}
						scrollPos = scrollPos - steps;
						if (scrollPos <= 0) {
							scrollPos = 0;
							state = STATE_WAITSTART;
							tm = System.currentTimeMillis();
						}
					}
				}
			}
		}

		/**
		 * Horizontal auto-scroll runs only when the line is wider than the box, until scrollPos
		 * passes the overflow. A 300-pixel line in a 100-pixel box scrolls until scrollPos exceeds
		 * 200, then returns 30 pixels per frame.
		 */
		void sampleHText() {
			int sw;
			int steps;

			if (scrollMode == SCROLLMODE_AUTO) {
				if (state == STATE_WAITSTART) {
					if (tm + TM_WAIT < System.currentTimeMillis()) {
						state = STATE_SCROLL;
					}
				} else if (state == STATE_SCROLL) {
					sw = ft.stringWidth(text[0]);
					if (sw > w) {
						scrollPos = scrollPos + scrollSpeed;
						if (scrollPos > (sw - w)) {
							state = STATE_WAITEND;
							tm = System.currentTimeMillis();
						}
					}
				} else if (state == STATE_WAITEND) {
					if (tm + TM_WAIT < System.currentTimeMillis()) {
						state = STATE_SCROLLBACK;
					}
				} else if (state == STATE_SCROLLBACK) {
					if (scrollPos > 0) {
						sw = ft.stringWidth(text[0]);
						steps = (sw / w) * 10;
						if (steps <= 0) {
							steps = 5;
						}
						scrollPos = scrollPos - steps;
						if (scrollPos <= 0) {
							scrollPos = 0;
							state = STATE_WAITSTART;
							tm = System.currentTimeMillis();
						}
					}
				}
			}
		}

		public void move(int xm, int ym) {
			x += xm;
			y += ym;
		}

		/**
		 * Resets defaults before reading attributes, because init may be called again on the same
		 * object. A scroll-speed from XML is kept; without one the mode default is used.
		 */
		public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {

			textNode = config;
			scroll = DEFAULT_SCROLL;
			scrollMode = DEFAULT_SCROLLMODE;
			linespacing = DEFAULT_LINESPACING;
			arrowInside = DEFAULT_ARROW;
			state = STATE_WAITSTART;
			halign = Graphics.LEFT;
			valign = Graphics.TOP;
			scrollSpeed = -1;

			initText(config);

			// Without a scroll-speed from XML, the speed depends on the scroll mode
			if (scrollSpeed < 0 && scrollMode == SCROLLMODE_MANUAL) {
				scrollSpeed = DEFAULT_SPEED_MANUAL;
			} else if (scrollSpeed < 0) {
				scrollSpeed = DEFAULT_SPEED_AUTO;
			}

			// Only bound items listen for bookmark changes; close removes the listener.
			if (initBinding()) {
				DesignView.setBookmarkNotify(this);
			}
		}

		public void initPosition(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			w = width;
			h = height;
		}

		/**
		 * Colour and font are set before the branch so both painters and the shadow restore use
		 * them.
		 */
		public void paint(Graphics g) {
			App.pushClip(g, x, y, w, h);

			g.setColor(color);
			g.setFont(ft);

			if (scroll == SCROLL_HOR) {
				paintHText(g);
			} else {
				paintVText(g);
			}

			App.popClip(g);
		}

		/**
		 * Action 20 sets downPressed and 19 upPressed; any other action clears both.
		 */
		public void keyPressed(int key, int action) {
			keyReleased = false;
			downPressed = action == 20;
			upPressed = action == 19;
		}

		public void keyReleased(int key, int action) {
			keyReleased = true;
		}

		/**
		 * The press point is kept only when it lies strictly inside the box; otherwise both
		 * coordinates stay -1 and drags are ignored.
		 */
		public void pointerPressed(int x, int y) {
			boolean pressedScroll;

			pressedScroll = false;

			pointX = -1;
			pointY = -1;
			if (!pressedScroll) {
				if ((x > this.x) && (x < this.x + w) && (y > this.y)
						&& (y < this.y + h)) {
					pointX = x;
					pointY = y;
				}
			}
		}

		/**
		 * In manual vertical mode the text follows the finger: moving up 10 pixels raises
		 * scrollPos by 10. Each call measures from the previous drag point, and forward scrolling
		 * stops once the end has been shown.
		 */
		public void pointerDragged(int x, int y) {
			int yDiff;
			if ((pointX != -1) || (pointY != -1)) {
				if ((scrollMode == SCROLLMODE_MANUAL) && (scroll != SCROLL_HOR)) {
					yDiff = pointY - y;
					pointY = y;
					if ((yDiff > 0) && (endVisible == false)) {
						scrollPos = scrollPos + yDiff;
					}
					if ((yDiff < 0) && (topVisible == false)) {
						scrollPos = scrollPos + yDiff;
						if (scrollPos < 0) {
							scrollPos = 0;
						}
					}
				}
			}
		}

		/**
		 * A release counts as a key release, so held scrolling stops after the next frame.
		 */
		public void pointerReleased(int x, int y) {
			keyReleased(App.KEY_DOWN, 20);
		}

		public void pause() {

		}

		/**
		 * Resuming restarts the text at the top with the start wait and no held keys.
		 */
		public void resume() {
			downPressed = false;
			upPressed = false;

			keyReleased = false;

			scrollPos = 0;
			state = STATE_WAITSTART;
			tm = System.currentTimeMillis();
		}

		/**
		 * Unregisters so a closed item no longer rebinds; scrollSpeed returns to its unset value.
		 */
		public void close(boolean isTopLevel) {
			scrollSpeed = -1;
			DesignView.removeBookmarkNotify(this);
		}

		/**
		 * Scrolls one step, then clears presses marked as released, so a quick tap still moves one
		 * step.
		 */
		public void frame() {
			if (scroll == SCROLL_HOR) {
				sampleHText();
			} else {
				sampleVText();
			}
			// Single press..
			if (keyReleased) {
				upPressed = false;
				downPressed = false;
			}
		}

		/**
		 * Rebinds when the changed bookmark appears in this item's binding; val is not used
		 * because initBinding reads the bookmarks itself.
		 */
		public void bookmarkChange(String bookmark, int val) {
			String bindString;
			bindString = App.getXMLAttrib(textNode, "data-binding");
			if (bindString != null) {
				if (DesignView.containsBookmarkName(bindString, bookmark)) {
					initBinding();
				}
			}
		}
	}

	/**
	 * Filled or outlined rectangle, optionally rounded and optionally blinking.
	 */
	private class DesignRect implements IView {
		int x;
		int y;
		int h;
		int w;

		int color;
		int round;
		boolean flash;
		boolean fillOn;

		/**
		 * Values reset before reading so re-init starts clean: colour 0, filled, square corners,
		 * steady. Colour is a decimal integer; round is the arc size used for both corner axes.
		 */
		public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
			String at;
			color = 0;
			fillOn = true;
			round = -1;
			flash = false;

			at = App.getXMLAttrib(config, "color");
			if (at != null) {
				try {
					color = Integer.parseInt(at);
				} catch (Exception e) {

				}
			}

			at = App.getXMLAttrib(config, "round");
			if (at != null) {
				try {
					round = Integer.parseInt(at);
				} catch (Exception e) {

				}
			}

			at = App.getXMLAttrib(config, "fill");
			if (at != null) {
				if (at.compareTo("false") == 0) {
					fillOn = false;
				}
			}
			at = App.getXMLAttrib(config, "flash");
			if (at != null) {
				if (at.compareTo("true") == 0) {
					flash = true;
				}
			}
		}

		public void initPosition(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			w = width;
			h = height;
		}

		public void move(int xm, int ym) {
			x += xm;
			y += ym;
		}

		/**
		 * With flash on, drawing happens only on flash phases. Outlines use w-1 and h-1 because an
		 * outline covers one pixel more than its width and height, which keeps it inside the box.
		 */
		public void paint(Graphics g) {
			App.pushClip(g, x, y, w, h);
			g.setColor(color);
			if (!flash || App.isFlashed()) {
				if (fillOn) {
					if (round == -1) {
						g.fillRect(x, y, w, h);
					} else {
						g.fillRoundRect(x, y, w, h, round, round);
					}
				} else {
					if (round == -1) {
						g.drawRect(x, y, w - 1, h - 1);
					} else {
						g.drawRoundRect(x, y, w - 1, h - 1, round, round);
					}
				}
			}
			App.popClip(g);
		}

		public void keyPressed(int key, int action) {

		}

		public void keyReleased(int key, int action) {

		}

		public void pointerPressed(int x, int y) {

		}

		public void pointerDragged(int x, int y) {

		}

		public void pointerReleased(int x, int y) {
		}

		public void pause() {
		}

		public void resume() {

		}

		public void close(boolean isTopLevel) {

		}

		public void frame() {

		}
	}

	/**
	 * Image item whose source comes from a binding or the src attribute, aligned inside its box
	 * and rebound when a bookmark in its binding is set.
	 */
	private class DesignImg implements IView, IBookmarkNotify {
		boolean flash;

		int h;
		Node imgNode;
		int valign;
		int w;
		int x;
		int y;
		int halign;

		Image img = null;

		/**
		 * Clears the image first so a failed rebind leaves nothing drawn. An empty bound value
		 * loads src, any failure giving no image. With a data object loaded, a bound value
		 * starting with / is loaded as a path; otherwise it names a data item, used only when the
		 * data object types it as an image, taken from App.getImage or, if that gives null, from
		 * the data object. Without a data object a non-empty bound value gives no image.
		 */
		protected boolean initBinding() {
			String bindString;
			String imgSrc = "";

			img = null; 
			
			bindString = App.getXMLAttrib(imgNode, "data-binding");
			if (bindString != null) {
				imgSrc = DesignView.parseBindValue(bindString);
			}
			if (imgSrc.length() == 0) {
				try {
					img = App.loadImage(App.getXMLAttrib(imgNode, "src"));
				} catch (Exception e) {
					img = null;
				}
			} else {
			    DataObject dao;
			    
				dao = DesignView.getViewData();
				if ( dao != null ) {
				    if ( imgSrc.indexOf("/") == 0) {
				        img = App.loadImage(imgSrc);
				    } else {
				        if ( dao.getItemType(imgSrc) == DataSource.ITEMTYPE_IMAGE ) {
				            img = App.getImage(imgSrc); 
				            if ( img == null ) {
				                img = (Image) dao.getItem(imgSrc);
				            }
				        }
				    }
				}
			}

			return (bindString != null);
		}

		public void move(int xm, int ym) {
			x += xm;
			y += ym;
		}

		/**
		 * Attributes reset before reading: steady, top-left aligned.
		 */
		public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
			String at;
			imgNode = config;

			flash = false;
			valign = Graphics.TOP;
			halign = Graphics.LEFT;
			at = App.getXMLAttrib(config, "flash");
			if (at != null) {
				if (at.compareTo("true") == 0) {
					flash = true;
				}
			}
			at = App.getXMLAttrib(config, "valign");
			if (at != null) {
				if (at.compareTo("bottom") == 0) {
					valign = 2;
				} else if (at.compareTo("center") == 0) {
					valign = 32;
				}
			}
			at = App.getXMLAttrib(config, "halign");
			if (at != null) {
				if (at.compareTo("right") == 0) {
					halign = Graphics.RIGHT;
				} else if (at.compareTo("center") == 0) {
					halign = 64;
				}
			}
			if (initBinding()) {
				DesignView.setBookmarkNotify(this);
			}
		}

		public void initPosition(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			w = width;
			h = height;
		}

		/**
		 * Alignment offsets the image inside the box; a larger image overhangs and is clipped. In
		 * a box at x=10 with width 100, a centred 40-pixel image starts at 10+50-20 = 40.
		 */
		public void paint(Graphics g) {
			int ax, ay;
			if (img != null) {
				if (!flash || App.isFlashed()) {
					App.pushClip(g, x, y, w, h);
					ax = x;
					ay = y;
					if (halign == Graphics.RIGHT) {
						ax = (x + w) - img.getWidth();
					} else if (halign == 64) {
						ax = (x + (w >> 1)) - (img.getWidth() >> 1);
					}
					if (valign == 2) {
						ay = (y + h) - img.getHeight();
					} else if (valign == 32) {
						ay = (y + (h >> 1)) - (img.getHeight() >> 1);
					}
					g.drawImage(img, ax, ay, Graphics.LEFT | Graphics.TOP);
					App.popClip(g);
				}
			}
		}

		public void keyPressed(int key, int action) {

		}

		public void keyReleased(int key, int action) {

		}

		public void pointerPressed(int x, int y) {

		}

		public void pointerDragged(int x, int y) {

		}

		public void pointerReleased(int x, int y) {

		}

		public void pause() {
		}

		public void resume() {

		}

		/**
		 * Drops the image and unregisters the binding listener.
		 */
		public void close(boolean isTopLevel) {
			img = null;
			DesignView.removeBookmarkNotify(this);
		}

		public void frame() {

		}

		/**
		 * Rebinds the same way as the text item, only when the binding's bookmark part contains
		 * the changed name.
		 */
		public void bookmarkChange(String bookmark, int val) {
			String bindString;
			bindString = App.getXMLAttrib(imgNode, "data-binding");
			if (bindString != null) {
				if (DesignView.containsBookmarkName(bindString, bookmark)) {
					initBinding();
				}
			}
		}
	}

	/**
	 * Scrolling list of items, each a DesignView built from a list-item template: static templates
	 * filtered by if conditions, or one item per data node when the list has a data binding. One
	 * position is highlighted and can carry hover designs drawn under or over it; selecting sets
	 * globals and an optional bookmark and may activate a view. Keys, taps and drags move the
	 * highlight or scroll, with movement animated through offset in paint.
	 */
	private class DesignList implements IView {

		/**
		 * -1 means the scroll speed is derived from the remaining distance on each paint.
		 */
		protected static final int DEFAULT_SCROLL_SPEED = -1;

		/**
		 * NONE only scrolls; AUTO selects whenever the highlight moves; MANUEL selects on action
		 * 23, the left softkey or a tap.
		 */
		protected static final int SELECT_MODE_AUTO = 1;
		protected static final int SELECT_MODE_MANUEL = 2;
		protected static final int SELECT_MODE_NONE = 0;

		int arrow_margin;
		boolean binding;

		/**
		 * Templates for hover designs, from list-items with display=hover; layer=under picks the
		 * lower one.
		 */
		Node designHoverTop;
		Node designHoverUnder;
		/**
		 * Set to -1 on press and to 0 once a drag has stepped a single-item list, so one drag
		 * steps only once.
		 */
		protected int dragPos;
		int h;
		int item_height;
		int item_width;
		/**
		 * Bookmark name used as the iteration counter for bound lists and for binding the hover
		 * designs.
		 */
		String iterate;

		int last;
		/**
		 * One view per shown item; listSelect and listXmlItem, filled only for static lists, hold
		 * each item's select-view and 1-based template number.
		 */
		Vector listContent = new Vector();
		/**
		 * Index the scrolling has reached; paint derives the visible range from it.
		 */
		int listScroll;
		Vector listSelect = new Vector();
		Vector listXmlItem = new Vector();
		Node listNode;

		protected int pointX;
		protected int pointY;

		int select_mode;
		/**
		 * View activated on selection when the item names none of its own.
		 */
		int select_view;

		int speed;
		int v;
		int valign;
		boolean vertical;
		IView viewHoverPost;

		IView viewHoverPre;

		int w;
		int x;
		int y;

		String select_bookmark = "";
		/**
		 * Highlighted index, 0-based; published as sys.menu.hover and, 1-based, as sys.data.hover.
		 */
		int selectedPos = -1;
		int hoverPos = -1;
		/**
		 * Pixels the content still has to animate; positive moves items up or left in paint,
		 * negative the other way.
		 */
		int offset = 0;

		/**
		 * A drag starts only past App.DRAG_MARGIN; draggedX and draggedY total the drag shift so
		 * resetDrag can undo it; select_point is the item under the press or -1.
		 */
		protected boolean dragging = false;
		protected int draggedY = 0;
		protected int draggedX = 0;
		protected int select_point = -1;

		/**
		 * Reads list attributes over defaults: items as wide as the list and 30 pixels high, arrow
		 * margin 1, derived scroll speed. item-select is 1-based and becomes the starting
		 * highlight, so item-select=2 highlights index 1. select-bookmark is lower-cased. Bad
		 * numbers are ignored.
		 */
		protected void initConfig(Node design) {
			arrow_margin = 1;
			item_width = w;
			item_height = 30;
			speed = DEFAULT_SCROLL_SPEED;
			String at;

			at = App.getXMLAttrib(design, "item-width");
			if (at != null) {
				try {
					item_width = Integer.parseInt(at);
				} catch (Exception e) {
				}
			}

			at = App.getXMLAttrib(design, "item-height");
			if (at != null) {
				try {
					item_height = Integer.parseInt(at);
				} catch (Exception e) {
				}
			}

			at = App.getXMLAttrib(design, "scroll-speed");
			if (at != null) {
				try {
					speed = Integer.parseInt(at);
				} catch (Exception e) {
				}
			}

			at = App.getXMLAttrib(design, "arrow-margin");
			if (at != null) {
				try {
					arrow_margin = Integer.parseInt(at);
				} catch (Exception e) {
				}
			}

			at = App.getXMLAttrib(design, "item-select");
			if (at != null) {
				try {
					hoverPos = Integer.parseInt(at) - 1;
				} catch (Exception e) {
				}
			}

			at = App.getXMLAttrib(design, "orientation");
			if (at != null) {
				at = at.toLowerCase();
				if (at.compareTo("horizontal") == 0) {
					vertical = false;
				}
			}

			at = App.getXMLAttrib(design, "select-mode");
			if (at != null) {
				at = at.toLowerCase();
				if (at.compareTo("manuel") == 0) {
					select_mode = SELECT_MODE_MANUEL;
				} else if (at.compareTo("auto") == 0) {
					select_mode = SELECT_MODE_AUTO;
				}
			}

			at = App.getXMLAttrib(design, "select-bookmark");
			if (at != null) {
				at = at.toLowerCase();
				select_bookmark = at;
			}

			at = App.getXMLAttrib(design, "select-view");
			if (at != null) {
				try {
					select_view = Integer.parseInt(at);
				} catch (Exception e) {
				}
			}

			at = App.getXMLAttrib(design, "valign");
			valign = Graphics.TOP;
			if (at != null) {
				at = at.toLowerCase();
				if (at.compareTo("center") == 0) {
					valign = 32;
				} else if (at.compareTo("bottom") == 0) {
					valign = 2;
				}
			}

		}

		public void move(int xm, int ym) {
			x += xm;
			y += ym;

			moveChildren(xm, ym);
		}

		/**
		 * Builds one item per data node. Templates are scanned first: hover templates are stored
		 * and marked -1, the rest record their occurrence number. Data nodes then take the
		 * non-hover templates in turn, so with templates A, hover, B the nodes use A, B, A, B.
		 * Items are placed one item size apart along the list axis, and sys.list.init holds the
		 * position while each item initialises.
		 */
		protected void buildListData(String bindString) {
			Node child;
			int i;
			int[] counter;
			int di;
			int nrRawListItems;
			int actualDesigns;
			int ndxNode;
			Node data;
			String disp;
			boolean hover;
			boolean layerUnder;
			int[] dataDesigns;

			iterate = App.getXMLAttrib(listNode, "data-iterate");

			counter = new int[1];
			counter[0] = 1;
			while (listNode.find("list-item", counter) != null) {
				counter[0]++;
			}
			nrRawListItems = counter[0] - 1;

			counter[0] = 1;

			dataDesigns = new int[nrRawListItems];
			actualDesigns = 0;

			for (i = 0; i < nrRawListItems; i++) {
				child = listNode.find("list-item", counter);
				if (child != null) {

					disp = App.getXMLAttrib(child, "display");
					hover = false;
					if (disp != null) {
						disp = disp.toLowerCase();
						if (disp.compareTo("hover") == 0) {

							hover = true;
							disp = App.getXMLAttrib(child, "layer");
							layerUnder = false;
							if (disp != null) {
								disp = disp.toLowerCase();
								if (disp.compareTo("under") == 0) {
									layerUnder = true;
								} else {
									layerUnder = false;
								}
							}
							if (layerUnder) {
								designHoverUnder = child;
							} else {
								designHoverTop = child;
							}
						}
					}
					if (hover) {
						dataDesigns[i] = -1;
					} else {
						dataDesigns[i] = counter[0];
						actualDesigns++;
					}
				}
				counter[0]++;
			}

			if (actualDesigns != 0) {
				di = 0;

				int list_pos = 0;
				// Each node's item is built while the iteration bookmark points at that node, so
				// bindings in the template that name that bookmark resolve to the current data.
				for (data = DesignView.startDataIteration(bindString, iterate); data != null; data = DesignView
						.nextDataIteration()) {

					// Skips hover slots, wrapping to the start; at least one real template exists
					// because actualDesigns is nonzero.
					ndxNode = dataDesigns[di];
					while (ndxNode == -1) {
						di++;
						if (di >= dataDesigns.length) {
							di = 0;
						}
						ndxNode = dataDesigns[di];
					}

					counter[0] = ndxNode;
					// The next data node takes the next template.
					di = (di + 1) % dataDesigns.length;

					child = listNode.find("list-item", counter);

					App.setGlobalValue("sys.list.init", "" + list_pos);

					DesignView newItem = new DesignView();

					if (vertical) {
						newItem.initPosition(x, y + item_height * list_pos,
								item_width, item_height);
					} else {
						newItem.initPosition(x + item_width * list_pos, y,
								item_width, item_height);
					}
					newItem.init(v, last, child, false);
					listContent.addElement(newItem);
					list_pos++;
				}

				// Auto mode starts with the first item selected through the bookmark, which
				// notifies bound items.
				if ((select_mode == SELECT_MODE_AUTO)
						&& (select_bookmark.length() > 0) && (list_pos > 0)) {
					setBookmark(select_bookmark, 1);
				}

				App.setGlobalValue("sys.list.init", "");
			}
		}

		/**
		 * Builds items from the static templates in order. Hover templates are stored, not shown.
		 * A template with an if attribute is shown only when the global it names is non-empty.
		 * Each shown item's select-view (default App.SYSTEMVIEW_NONE) and 1-based template number
		 * are recorded, so position and template stay linked when items are skipped.
		 */
		protected void buildList() {
			Node design;
			Node child;
			String ifitem;
			boolean addItem;
			int i;
			int[] counter;
			int list_pos;
			String disp;
			boolean hover;
			boolean layerUnder;
			int nrRawListItems;

			design = listNode;
			counter = new int[1];
			counter[0] = 1;
			while (design.find("list-item", counter) != null) {
				counter[0]++;
			}
			nrRawListItems = counter[0] - 1;

			counter[0] = 1;
			list_pos = 0;

			for (i = 0; i < nrRawListItems; i++) {
				child = design.find("list-item", counter);
				if (child != null) {
					// discard item
					disp = App.getXMLAttrib(child, "display");
					hover = false;
					if (disp != null) {
						disp = disp.toLowerCase();
						if (disp.compareTo("hover") == 0) {
							hover = true;
							disp = App.getXMLAttrib(child, "layer");
							layerUnder = false;
							if (disp != null) {
								disp = disp.toLowerCase();
								if (disp.compareTo("under") == 0) {
									layerUnder = true;
								} else {
									layerUnder = false;
								}
							}
							if (layerUnder) {
								designHoverUnder = child;
							} else {
								designHoverTop = child;
							}
						}
					}

					if (hover == false) {
						ifitem = App.getXMLAttrib(child, "if");
						addItem = true;
						if ((ifitem != null) && (ifitem.length() > 0)) {
							ifitem = App.getGlobalValue(ifitem);
							if ((ifitem == null) || (ifitem.length() == 0)) {
								addItem = false;
							}
						}
						if (addItem) {
							App.setGlobalValue("sys.list.init", "" + list_pos);
							DesignView newItem = new DesignView();
							if (vertical) {
								newItem.initPosition(x, y + item_height
										* list_pos, item_width, item_height);
							} else {
								newItem.initPosition(x + item_width * list_pos,
										y, item_width, item_height);
							}
							newItem.init(v, last, child, false);
							listContent.addElement(newItem);

							String vselV = App.getXMLAttrib(child, "select-view");
							int selView = App.SYSTEMVIEW_NONE;
							if (vselV != null) {
								try {
									selView = Integer.parseInt(vselV);
								} catch (Exception e) {
									selView = App.SYSTEMVIEW_NONE;
								}
							}
							Integer ndx = new Integer(selView);
							listSelect.addElement(ndx);

							Integer ndxi = new Integer(i + 1);
							listXmlItem.addElement(ndxi);

							list_pos += 1;
						}
					}
				}
				counter[0]++;
			}

			App.setGlobalValue("sys.list.init", "");
		}

		/**
		 * Lays out the hover designs over the highlighted item. For bound lists, the iterate
		 * bookmark is set to that item while the hover designs bind, then removed. An empty list
		 * (a feed with no entries) puts them at the origin.
		 */
		protected void updateHover() {
			int iter, xh, yh;
			DesignView dv;

			if (binding) {
				iter = hoverPos + 1;
				// setIterator does not notify, so moving the highlight does not rebind the list
				// items themselves.
				setIterator(iterate, iter);
			}
			xh = 0;
			yh = 0;

			dv = hoverPos < listContent.size() ? (DesignView) listContent.elementAt(hoverPos) : null;
			if (dv != null) {
				xh = dv.x;
				yh = dv.y;
			}
			if (designHoverUnder != null) {
				if (viewHoverPre == null) {
					viewHoverPre = new DesignView();
				} else {
					// A reused hover view is closed before re-init so its items unregister their
					// listeners first.
					viewHoverPre.close(false);
				}
				viewHoverPre.initPosition(xh, yh, item_width, item_height);
				viewHoverPre.init(v, last, designHoverUnder, false);
			}
			if (designHoverTop != null) {
				if (viewHoverPost == null) {
					viewHoverPost = new DesignView();
				} else {
					viewHoverPost.close(false);
				}
				viewHoverPost.initPosition(xh, yh, item_width, item_height);
				viewHoverPost.init(v, last, designHoverTop, false);
			}
			if (binding) {
				removeBookmark(iterate);
			}
		}

		/**
		 * Resets all state so re-init on the same object starts clean, reads the config, rebuilds
		 * the items, applies vertical alignment and lays out the hover designs, then publishes the
		 * highlight and clears the selection globals. A data-binding that is absent or empty
		 * selects the static build.
		 */
		public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {

			v = viewId;
			last = prevViewId;
			listNode = config;

			binding = false;
			vertical = true;
			select_view = App.SYSTEMVIEW_NONE;
			select_bookmark = "";
			select_mode = SELECT_MODE_NONE;
			listScroll = 0;
			hoverPos = 0;

			designHoverUnder = null;
			designHoverTop = null;
			viewHoverPre = null;
			viewHoverPost = null;

			String bindString;

			initConfig(config);

			listContent.removeAllElements();
			listSelect.removeAllElements();
			listXmlItem.removeAllElements();

			bindString = App.getXMLAttrib(listNode, "data-binding");
			if ((bindString != null) && (bindString.length() > 0)) {
				binding = true;
				buildListData(bindString);
			} else {
				buildList();
			}
			updatePos();
			updateHover();
			App.setGlobalValue("sys.menu.hover", "" + hoverPos);
			App.setGlobalValue("sys.menu.select", "");
			App.setGlobalValue("sys.data.hover", "" + (hoverPos + 1));
			App.setGlobalValue("sys.data.select", "");
		}

		/**
		 * When all items are shorter than the box, bottom alignment shifts them down by the spare
		 * height and centre by half: a 200-pixel box with three 30-pixel items gives 110, or 55
		 * centred. The item height is used in both orientations.
		 */
		private void updatePos() {
			int viewheight;
			int menuheight;
			int diff;

			viewheight = h;
			menuheight = listContent.size() * item_height;

			if ((menuheight < viewheight) && (valign != Graphics.TOP)) {
				diff = viewheight - menuheight;
				if (valign == 32) {
					diff = diff >> 1;
				}
				moveChildren(0, diff);
			}
		}

		public void initPosition(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			w = width;
			h = height;
		}

		/**
		 * Moves the items and both hover views by a delta.
		 */
		protected void moveChildren(int x, int y) {
			int i;
			IView vw;
			for (i = 0; i < listContent.size(); i++) {
				vw = (DesignView) listContent.elementAt(i);
				if (vw != null) {
					vw.move(x, y);
				}
			}
			if (viewHoverPost != null) {
				viewHoverPost.move(x, y);
			}
			if (viewHoverPre != null) {
				viewHoverPre.move(x, y);
			}
		}

		/**
		 * Edges count as inside.
		 */
		boolean isInView(int xp, int yp) {
			if ((xp >= x) && (xp <= x + w)) {
				if ((yp >= y) && (yp <= y + h)) {
					return true;
				}

			}
			return false;
		}

		/**
		 * True when all four corners of item i lie in the list box; used for the arrows and to
		 * stop dragging at the ends.
		 */
		boolean isItemFullyVisible(int i) {
			boolean ret;
			DesignView item;

			ret = false;
			item = ((DesignView) listContent.elementAt(i));
			if (item != null) {
				if (isInView(item.x, item.y) && isInView(item.x + item.w, item.y)
						&& isInView(item.x, item.y + item.h)
						&& isInView(item.x + item.w, item.y + item.h)) {
					ret = true;
				}
			}
			return ret;
		}

		/**
		 * Each paint first moves the content one animation step toward offset 0, then paints the
		 * part of the list around listScroll, with the under hover layer before the items and the
		 * top layer after. It then draws flashing arrows where more items lie beyond the box,
		 * outside the clip. In manual select mode with items, an empty first softkey is set to
		 * $select.
		 */
		public void paint(Graphics g) {
			int i;
			int movex;
			int movey;
			int it;
			boolean dynaSpeed;
			int temp;
			int length;
			boolean firstVis;
			boolean lastVis;
			DesignView item;
			int ypos;
			int xpos;

			App.pushClip(g, x, y, w, h);

			movex = 0;
			movey = 0;
			dynaSpeed = false;
			// A derived speed is a third of the remaining offset, at least 1: offset 60 moves 20,
			// then 40 moves 13, and so on down to 0. It is reset to -1 after this paint.
			if (speed == DEFAULT_SCROLL_SPEED) {
				temp = offset;
				if (temp < 0) {
					temp = -temp;
				}
				speed = temp / 3;
				if ((temp > 0) && (speed <= 0)) {
					speed = 1;
				}
				dynaSpeed = true;
			}
			// Animating items..
			if (offset > 0) {
				if (vertical) {
					movey = -speed;
					if (offset < speed) {
						movey = -offset;
					}
				} else {
					movex = -speed;
					if (offset < speed) {
						movex = -offset;
					}
				}
				offset = offset - speed;
				if (offset < 0) {
					offset = 0;
				}
			}
			if (offset < 0) {
				if (vertical) {
					movey = speed;
					if (-offset < speed) {
						movey = -offset;
					}
				} else {
					movex = speed;
					if (-offset < speed) {
						movex = -offset;
					}
				}
				offset = offset + speed;
				if (offset > 0) {
					offset = 0;
				}
			}

			if (dynaSpeed) {
				speed = DEFAULT_SCROLL_SPEED;
			}
			// Move content relative to position
			moveChildren(movex, movey);

			// Find start and end position
			it = (listScroll + 1) - getNrOfItemsInView();
			if (it < 0) {
				it = 0;
			}
			length = listContent.size();

			if (length > getNrOfItemsInView()) {
				length = getNrOfItemsInView();
			}
			length += it;

			// Draw extra components if animating (so no item is clipped!)
			if (offset != 0) {
				it = it - 1;
				length = length + 2;
				if (it < 0) {
					it = 0;
				}
				if (length > listContent.size()) {
					length = listContent.size();
				}
			}

			// Arrow flags start from the range; items 0 and last, when drawn, replace them by full
			// visibility below.
			firstVis = (it == 0);
			lastVis = (length == listContent.size());
			if ((offset == 0) && (length < listContent.size())) {
				length++;
			}
			
			// After a drag the shift no longer matches listScroll, so every item is drawn.
			if ( draggedY != 0 ) {
				it = 0;
				length = listContent.size();
			}
			
			if (viewHoverPre != null) {
				viewHoverPre.paint(g);
			}
			for (i = it; i < length; i++) {

				item = ((DesignView) listContent.elementAt(i));
				if (item != null) {
					item.paint(g);
					if (i == 0) {
						if (isItemFullyVisible(i)) {
							firstVis = true;
						} else {
							firstVis = false;
						}
					} else if (i == listContent.size() - 1) {
						if (isItemFullyVisible(i)) {
							lastVis = true;
						} else {
							lastVis = false;
						}
					}
				}
			}

			if (viewHoverPost != null) {
				viewHoverPost.paint(g);
			}

			g.setColor(0xFFFFFF);
			g.setClip(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);

			// Render arrows
			i = y - App.getScrollIconSize() - arrow_margin;
			if (vertical) {
				ypos = (y - App.getScrollIconSize() - arrow_margin);
				if (!firstVis) {
					if (App.isFlashed()) {
						App.drawUpScroll(g, x + w / 2, ypos, 80);
					}
				}

				ypos = y + h + App.getScrollIconSize() + arrow_margin;
				if (!lastVis) {
					if (App.isFlashed()) {
						App.drawDownScroll(g, x + w / 2, ypos, 66);
					}
				}
			} else {
				xpos = (x - App.getScrollIconSize() - arrow_margin);
				if (!firstVis) {
					if (App.isFlashed()) {
						App.drawLeftScroll(g, xpos, y + h / 2, 36);
					}
				}

				xpos = x + w + App.getScrollIconSize() + arrow_margin;
				if (!lastVis) {
					if (App.isFlashed()) {
						App.drawRightScroll(g, xpos, y + h / 2, 40);
					}
				}
			}

            if ((listContent.size() > 0) && (select_mode == SELECT_MODE_MANUEL)) {
                if (App.getSK1().length() == 0) {
                    App.setSK1("$select", true);
                }
            }

			App.popClip(g);
		}

		/**
		 * Keys go to the highlighted item, if it exists, and to both hover views.
		 */
		private void forwardKeys(int key, int action, boolean pressed) {
			if (hoverPos < listContent.size()) {
				if (pressed) {
					((IView) listContent.elementAt(hoverPos)).keyPressed(key,
							action);
				} else {
					((IView) listContent.elementAt(hoverPos)).keyReleased(key,
							action);
				}
			}
			if (viewHoverPre != null) {
				if (pressed) {
					viewHoverPre.keyPressed(key, action);
				} else {
					viewHoverPre.keyReleased(key, action);
				}
			}
			if (viewHoverPost != null) {
				if (pressed) {
					viewHoverPost.keyPressed(key, action);
				} else {
					viewHoverPost.keyReleased(key, action);
				}
			}
		}

		/**
		 * Whole items that fit, at least 1: a 100-pixel box with 30-pixel items gives 3.
		 */
		protected int getNrOfItemsInView() {
			int ret;
			if (vertical) {
				ret = h / item_height;
				if (ret == 0) {
					ret = 1;
				}
			} else {
				ret = w / item_width;
				if (ret == 0) {
					ret = 1;
				}
			}
			return ret;
		}

		/**
		 * Undoes the drag shift so key navigation starts from the layout that listScroll and
		 * offset describe.
		 */
		void resetDrag() {
			moveChildren(-draggedX, -draggedY);
			draggedX = 0;
			draggedY = 0;			
		}
		
		/**
		 * Action 19 or 21 moves back and 20 or 22 forward, by orientation; 23 or the left softkey
		 * selects in manual mode. Without a select mode keys only scroll; otherwise they move the
		 * highlight, scrolling when it leaves the window, selecting in auto mode and rebuilding
		 * the hover designs. Hover globals are published and the key forwarded after every press.
		 */
		public void keyPressed(int key, int action) {
			int scrollTo;

			if ((action == 19) && vertical
					|| (action == 21) && !vertical) {
				resetDrag();
				
				if (select_mode == SELECT_MODE_NONE) {
					if (listScroll > 0) {
						listScroll = listScroll - 1;

						// The content slides back only while listScroll is still at or past the
						// end of the first window; before that listScroll moves without animation.
						if (listScroll >= getNrOfItemsInView() - 1) {
							offset = offset + (vertical ? -item_height
									: -item_width);
						}
					}
				} else if (hoverPos > 0) {
					hoverPos--;
					if (hoverPos + (getNrOfItemsInView() - 1) < listScroll) {
						listScroll--;
						offset = offset + (vertical ? -item_height : -item_width);
						if(listScroll < 0)
							listScroll = 0;
					}
					
					if (select_mode == SELECT_MODE_AUTO) {
						selectItem(hoverPos + 1);
					}
					updateHover();
				}
			}

			if ((action == 20) && vertical
					|| (action == 22) && !vertical) {
				resetDrag();
				
				if (select_mode == SELECT_MODE_NONE) {
					if (listScroll < getNrOfItemsInView() - 1) {
						// From the first window, the first forward press jumps listScroll to the
						// item just past it: with 3 in view and listScroll 0 it becomes 3, and the
						// content slides one item.
						listScroll = listScroll + (getNrOfItemsInView() - listScroll);
					}
					else {
						listScroll = listScroll + 1;
					}
					
					// listScroll is clamped to the last index, so the list stops at its end.
					if (listScroll >= listContent.size()) {
						listScroll = listContent.size() - 1;
					} else if (listScroll > getNrOfItemsInView() - 1) {
						offset = offset + (vertical ? item_height : item_width);
					}
				} else {
					if (hoverPos < listContent.size() - 1) {
						hoverPos = hoverPos + 1;
						scrollTo = listScroll;

						// The window follows the highlight only forward; content slides one item
						// when the new end lies beyond the first window.
						if (listScroll < hoverPos) {
							scrollTo = hoverPos;
						}
						if (listScroll < listContent.size() - 1) {
							if ((scrollTo > getNrOfItemsInView() - 1)
									&& (scrollTo != listScroll)) {
								offset = offset + (vertical ? item_height : item_width);
							}
						}
						listScroll = scrollTo;
						if (select_mode == SELECT_MODE_AUTO) {
							selectItem(hoverPos + 1);
						}
						updateHover();
					}
				}
			}

			if (((action == 23) || (key == App.LSK))
					&& (select_mode == SELECT_MODE_MANUEL)) {
				selectItem(hoverPos + 1);
			}

			App.setGlobalValue("sys.menu.hover", "" + hoverPos);
			App.setGlobalValue("sys.data.hover", "" + (hoverPos + 1));
			forwardKeys(key, action, true);
		}

		/**
		 * Applies the global assignments of the selected item's template. Static lists map the
		 * 1-based position to the template through listXmlItem; bound lists use the position
		 * itself as the template number. Only the third counter moves, stepping through the global
		 * entries under the template's select element. Each sets name to value, or to the bound
		 * value of bind; entries without a name or a value source are skipped.
		 */
		protected void processSelectedSetGlobals(int selItem) {
			int i;
			boolean ok;

			int[] counter;
			Node param;
			String nm;
			String vl;

			i = selItem;
			if (listXmlItem.size() > 0) {
				Integer intObj = (Integer) listXmlItem.elementAt(selItem - 1);
				i = intObj.intValue();
			}
			counter = new int[3];
			counter[0] = i;
			counter[1] = 1;
			counter[2] = 1;
			while (true) {
				param = listNode.find("list-item/select/global", counter);
				if (param == null) {
					break;
				}
				nm = App.getXMLAttrib(param, "name");
				ok = true;
				if (nm == null) {
					ok = false;
				}
				vl = App.getXMLAttrib(param, "value");
				if (vl == null) {
					vl = App.getXMLAttrib(param, "bind");
					if (vl != null) {
						vl = DesignView.parseBindValue(vl);
					} else {
						ok = false;
					}
				}
				if (ok) {
					App.setGlobalValue(nm, vl);
				}
				counter[2]++;
			}
		}

		/**
		 * pos is 1-based. Selection publishes sys.menu.select (0-based) and sys.data.select
		 * (1-based), sets the select bookmark, which notifies bound items, and applies the globals
		 * before any view change. The view opened is the item's own select-view, else the list's;
		 * with neither, manual mode may open the target view of the softkey App.getActionSK
		 * reports.
		 */
		protected void selectItem(int pos) {
			int ndx;
			int select;

			App.setGlobalValue("sys.menu.select", "" + (pos - 1));
			App.setGlobalValue("sys.data.select", "" + (pos));
			
			if (select_bookmark.length() > 0) {
				setBookmark(select_bookmark, pos);
			}

			processSelectedSetGlobals(pos);

			select = select_view;
			if ((select_view > App.SYSTEMVIEW_NONE) || (listSelect.size() > 0)) {
				// Select handled by XML Item
				ndx = pos - 1;
				if (ndx < listSelect.size()) {
					Integer temp = (Integer) listSelect.elementAt(ndx);
					if (temp.intValue() != App.SYSTEMVIEW_NONE) {
						select = temp.intValue();
					}
				}
				if (select > App.SYSTEMVIEW_NONE) {
					App.activateView(select);
				}
			}
			if (select == App.SYSTEMVIEW_NONE) {
				// Select handled by Softkey if specified view.
				ndx = App.getActionSK();
				if (ndx > 0) {
					if (select_mode == SELECT_MODE_MANUEL) {
						if (ndx == 1) {
							select = App.getSK1TargetView();
						}
						if (ndx == 2) {
							select = App.getSK2TargetView();
						}
						if (select > App.SYSTEMVIEW_NONE) {
							App.activateView(select);
						}
					}
				}
			}
		}

		public void keyReleased(int key, int action) {
			forwardKeys(key, action, false);
		}

		public void pause() {
			int i;
			for (i = 0; i < listContent.size(); i++) {
				((IView) listContent.elementAt(i)).pause();
			}
			if (viewHoverPost != null) {
				viewHoverPost.pause();
			}
			if (viewHoverPre != null) {
				viewHoverPre.pause();
			}
		}

		public void resume() {
			int i;
			for (i = 0; i < listContent.size(); i++) {
				((IView) listContent.elementAt(i)).resume();
			}
			if (viewHoverPost != null) {
				viewHoverPost.resume();
			}
			if (viewHoverPre != null) {
				viewHoverPre.resume();
			}

			App.setGlobalValue("sys.menu.hover", "" + hoverPos);
			App.setGlobalValue("sys.data.hover", "" + (hoverPos + 1));
		}

		public void close(boolean isTopLevel) {
			int i;
			for (i = 0; i < listContent.size(); i++) {
				((IView) listContent.elementAt(i)).close(false);
			}
			if (viewHoverPost != null) {
				viewHoverPost.close(false);
			}
			if (viewHoverPre != null) {
				viewHoverPre.close(false);
			}
		}

		public void frame() {
			int i;
			for (i = 0; i < listContent.size(); i++) {
				((IView) listContent.elementAt(i)).frame();
			}
			if (viewHoverPost != null) {
				viewHoverPost.frame();
			}
			if (viewHoverPre != null) {
				viewHoverPre.frame();
			}
		}

		/**
		 * Drags are forwarded to items first. A drag begins once movement along the list axis
		 * exceeds App.DRAG_MARGIN. A list showing one item turns the first drag step into a single
		 * key press, guarded by dragPos. Longer lists move the items with the finger until the
		 * last item (forward) or first item (back) is fully visible, adding the shift to draggedX
		 * or draggedY.
		 */
		public void pointerDragged(int xP, int yP) {
			int i;

			for (i = 0; i < listContent.size(); i++) {
				((IView) listContent.elementAt(i)).pointerDragged(xP, yP);
			}

			if (pointX != -1 || pointY != -1) {

				if ( !dragging ) {
					if ( vertical ) {
						int diff = yP - pointY;
						if ( diff < 0 )
							diff = -diff;
						if ( diff > App.DRAG_MARGIN ) {
							dragging = true;
						}
					}
					else {
						int diff = xP - pointX;
						if ( diff < 0 )
							diff = -diff;
						if ( diff > App.DRAG_MARGIN ) {
							dragging = true;
						}
					}
				}
				
				
				if ( dragging && vertical ) {
					int yDiff = yP - pointY;
					pointY = yP;

					// A finger moving up scrolls forward through the list.
					int scrollDown = yDiff < 0 ? -yDiff : 0;
					int scrollUp = yDiff > 0 ? yDiff : 0;

					if (scrollDown > 0) {

						if (getNrOfItemsInView() == 1) {
							if (dragPos == -1) {
								keyPressed(App.KEY_DOWN, 20);
								keyReleased(App.KEY_DOWN, 20);
								dragPos = 0;
							}
						} else if (!isItemFullyVisible(listContent.size() - 1)) {
							moveChildren(0, -scrollDown);
							draggedY += -scrollDown;
						}
					}
					if (scrollUp > 0) {

						if (getNrOfItemsInView() == 1) {
							if (dragPos == -1) {
								keyPressed(App.KEY_UP, 19);
								keyReleased(App.KEY_UP, 19);
								dragPos = 0;
							}
						} else if (!isItemFullyVisible(0)) {
							moveChildren(0, scrollUp);
							draggedY += scrollUp;
						}
					}
				}
				
				else if ( dragging && !vertical ) {
					int xDiff = xP - pointX;
					pointX = xP;

					int scrollRight = xDiff < 0 ? -xDiff : 0;
					int scrollLeft = xDiff > 0 ? xDiff : 0;

					if (scrollRight > 0) {

						if (getNrOfItemsInView() == 1) {
							if (dragPos == -1) {
								keyPressed(App.KEY_RIGHT, 22);
								keyReleased(App.KEY_RIGHT, 22);
								dragPos = 0;
							}
						} else if (!isItemFullyVisible(listContent.size() - 1)) {
							moveChildren(-scrollRight, 0);
							draggedX += -scrollRight;
						}
					}
					if (scrollLeft > 0) {

						if (getNrOfItemsInView() == 1) {
							if (dragPos == -1) {
								keyPressed(App.KEY_LEFT, 21);
								keyReleased(App.KEY_LEFT, 21);
								dragPos = 0;
							}
						} else if (!isItemFullyVisible(0)) {
							moveChildren(scrollLeft, 0);
							draggedX += scrollLeft;
						}
					}
				}
			}
		}

		/**
		 * A press inside the box records the point, resets the drag state and highlights the item
		 * under it, rebuilding the hover designs. A press outside leaves the point at -1 so later
		 * drags are ignored.
		 */
		public void pointerPressed(int xP, int yP) {
			int i;
			for (i = 0; i < listContent.size(); i++) {
				((IView) listContent.elementAt(i)).pointerPressed(xP, yP);
			}
			
			this.pointX = -1;
			this.pointY = -1;
			dragging = false;
			this.select_point = -1;
			
			if (xP > x && xP < x + w && yP > y && yP < y + h) {
				this.pointX = xP;
				this.pointY = yP;
				this.dragPos = -1;
				this.select_point = getListItem(xP, yP);
				if(this.select_point != -1) {
					this.hoverPos = this.select_point; 
					updateHover();
					App.setGlobalValue("sys.menu.hover", "" + hoverPos);
					App.setGlobalValue("sys.data.hover", "" + (hoverPos + 1));
				}
			}
		}

		/**
		 * A tap that did not become a drag selects the item under the press in manual mode. In a
		 * horizontal single-item list, a tap within the box, widened by the scroll icon size on
		 * each side for the arrows, steps back on the left half and forward on the right.
		 */
		public void pointerReleased(int xP, int yP) {
			for (int i = 0; i < listContent.size(); i++) {
				((IView) listContent.elementAt(i)).pointerReleased(xP, yP);
			}
			
			if(select_mode == SELECT_MODE_MANUEL && !dragging && select_point != -1) {
				App.makePointerEffect();
				selectItem(select_point + 1);
			}
			if (!dragging && !vertical && getNrOfItemsInView() <= 1 && yP >= y && yP <= y + h && xP >= x - App.getScrollIconSize() && xP <= x + w + App.getScrollIconSize()) {
				if(xP < x +(w >> 1)) {
					App.makePointerEffect();
					keyPressed(App.KEY_LEFT, 21);
				}
				else {
					App.makePointerEffect();
					keyPressed(App.KEY_RIGHT, 22);
				}
			}
		}

		/**
		 * Returns the index of the first item whose box, taken at item size from its current
		 * corner, contains the point; -1 outside the list or off every item. Edges count as
		 * inside.
		 */
		private int getListItem(int x, int y) {
			int i, item;
			DesignView vw;

			item = -1;
			
			if(x < this.x)
				item = -1;
			else if (x > this.x + w)
				item = -1;
			else if (y < this.y)
				item = -1;
			else if (y > this.y + h)
				item = -1;
			else {
				for (i = 0; i < listContent.size(); i++) {
					vw = (DesignView) listContent.elementAt(i);
					if (vw != null) {
						if ((x >= vw.x) && (y >= vw.y)
								&& (x <= vw.x + item_width)
								&& (y <= vw.y + item_height)) {
							item = i;
							break;
						}
					}
				}
			}
			return item;
		}
	}
}
