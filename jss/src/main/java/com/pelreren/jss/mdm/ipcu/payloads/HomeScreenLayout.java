/*
 * Models a home screen layout payload as one dock plus an ordered list of pages, and writes them
 * as plist-style XML: the parent payload keys, then the dock, then a "Pages" key with an array.
 * Each editor AJAX handler reads request parameters and builds old and new items. It then adds,
 * updates, removes or swaps an item in the dock, in a page, or in page 0 of a folder, and writes
 * that container's settings back into the response document. Duplicate checks run through
 * contains, which looks at the dock and at each page in pages. Page numbers arrive as strings and
 * are parsed, so a non-numeric or out-of-range value throws before any change is made.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.google.common.collect.Lists;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.DuplicateHomeScreenLayoutItemException;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.Folder;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.HomeScreenLayoutContentContainer;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.HomeScreenLayoutDock;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.HomeScreenLayoutItem;
import com.pelreren.jss.mdm.ipcu.payloads.homescreenlayout.HomeScreenLayoutPage;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.utils.Triple;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class HomeScreenLayout extends Payload{
	
	private final Logger jamfLog = Logger.getLogger(HomeScreenLayout.class);
	
	public static final String PayloadType = "com.apple.homescreenlayout";
	public static final String SIDE_TAB_HOME_SCREEN_LAYOUT = "Home Screen Layout";
	public static final String FIELD_CONFIGURE_HOME_SCREEN_LAYOUT = "FIELD_CONFIGURE_HOME_SCREEN_LAYOUT";
	public static final String FIELD_HOME_SCREEN_LAYOUT_DOCK = "FIELD_HOME_SCREEN_LAYOUT_DOCK";
	public static final String FIELD_HOME_SCREEN_LAYOUT_PAGE_LAYOUT = "FIELD_HOME_SCREEN_LAYOUT_PAGE_LAYOUT";
	public static final String FIELD_HOME_SCREEN_LAYOUT_PAGE = "FIELD_HOME_SCREEN_LAYOUT_PAGE";
	
	public static final String AJAX_HSL_EDIT_DOCK_SETTING = "AJAX_HSL_EDIT_DOCK_SETTING";
	public static final String AJAX_HSL_DELETE_DOCK_SETTING = "AJAX_HSL_DELETE_DOCK_SETTING";
	public static final String AJAX_HSL_READ_DOCK_SETTING = "AJAX_HSL_READ_DOCK_SETTING";
	public static final String AJAX_HSL_REORDER_DOCK_SETTING = "AJAX_HSL_REORDER_DOCK_SETTING";
	
	public static final String AJAX_HSL_EDIT_PAGE_SETTING = "AJAX_HSL_EDIT_PAGE_SETTING";
	public static final String AJAX_HSL_DELETE_PAGE_SETTING = "AJAX_HSL_DELETE_PAGE_SETTING";
	public static final String AJAX_HSL_READ_PAGE_SETTING = "AJAX_HSL_READ_PAGE_SETTING";
	public static final String AJAX_HSL_REORDER_PAGE_SETTING = "AJAX_HSL_REORDER_PAGE_SETTING";
	
	public static final String AJAX_HSL_EDIT_FOLDER_SETTING = "AJAX_HSL_EDIT_FOLDER_SETTING";
	public static final String AJAX_HSL_DELETE_FOLDER_SETTING = "AJAX_HSL_DELETE_FOLDER_SETTING";
	public static final String AJAX_HSL_READ_FOLDER_SETTING = "AJAX_HSL_READ_FOLDER_SETTING";
	public static final String AJAX_HSL_REORDER_FOLDER_SETTING = "AJAX_HSL_REORDER_FOLDER_SETTING";
	
	/**
	 * Gathers the twelve dock, page and folder action names above into one set.
	 */
	public static final Set<String> AJAX_ACTIONS = new HashSet<String>(Arrays.asList(AJAX_HSL_EDIT_DOCK_SETTING, AJAX_HSL_DELETE_DOCK_SETTING,
			AJAX_HSL_READ_DOCK_SETTING, AJAX_HSL_REORDER_DOCK_SETTING, 
			AJAX_HSL_EDIT_PAGE_SETTING, AJAX_HSL_DELETE_PAGE_SETTING, AJAX_HSL_READ_PAGE_SETTING,
			AJAX_HSL_REORDER_PAGE_SETTING, AJAX_HSL_EDIT_FOLDER_SETTING, AJAX_HSL_DELETE_FOLDER_SETTING,
			AJAX_HSL_READ_FOLDER_SETTING, AJAX_HSL_REORDER_FOLDER_SETTING));
	/**
	 * Error text added under the dock or page field when updateItem rejects a duplicate.
	 */
	private static final String ERROR_TEXT_DUPLICATE = "Duplicate";
	private HomeScreenLayoutDock dock;
	/**
	 * List order is both the output order of pages and the index that getPage and the page-level
	 * handlers use.
	 */
	private List<HomeScreenLayoutPage> pages;	
		
		
	/**
	 * Calls setDefaults after super, so a new instance always starts with an empty dock and one
	 * empty page.
	 */
	public HomeScreenLayout() {
		super(PayloadType, "HomeScreenLayout", "");
		setDefaults();
    }
	
	public HomeScreenLayout(String description) {
		super(PayloadType, "HomeScreenLayout", description);
		setDefaults();
    }

	
	/**
	 * Replaces any existing dock and pages, so calling this again discards the current layout and
	 * leaves exactly one empty page at index 0.
	 */
	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);		
		
		dock = new HomeScreenLayoutDock();
		pages = new ArrayList<HomeScreenLayoutPage>();
		addPage(0);
	}

	/**
	 * The order of calls fixes the output order: the parent payload keys first, then the dock
	 * entries, then the Pages key and its array.
	 */
	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);

		dock.appendXML(doc, parent);
		appendPages(doc, parent);		
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);		
	}
	
	


	/**
	 * A plist dict pairs each key element with the value element that follows it, so the "Pages"
	 * key is appended before its array and both go directly under parent; each page then writes
	 * itself into the array in list order.
	 */
	private void appendPages(Document doc, Node parent) {
		Element lss = doc.createElement("key");
    	Text text = doc.createTextNode("Pages");
    	lss.appendChild(text);
		parent.appendChild(lss);
		
		Element array = doc.createElement("array");
		parent.appendChild(array);
		
		for(HomeScreenLayoutContentContainer page : pages) {
			page.appendXML(doc, array);			
		}		
	}

	/**
	 * Hands every child node of n to the dock's addAll; unlike setPages, this method does not
	 * clear anything first.
	 */
	public void setDock(Node n) {
		NodeList nl = n.getChildNodes();
		dock.addAll(nl);
	}
	
	public HomeScreenLayoutDock getDock() {
		return dock;
	}
	
	/**
	 * Each child node of n, whatever its node type, becomes one page. Because pages is cleared
	 * first and p counts up from 0, addPage(p) always inserts at the end of the list, keeping the
	 * document's order.
	 */
	public void setPages(Node n) {
		pages.clear();
		NodeList pageList = n.getChildNodes();
		for (int p = 0; p < pageList.getLength(); ++p) {
			Node pageNode = pageList.item(p);
			NodeList pageDicts = pageNode.getChildNodes();
			HomeScreenLayoutContentContainer page = addPage(p);
			page.addAll(pageDicts);
		}
	}

	public void ajaxEditDockSetting(Document xmldoc, Element root, HttpServletRequest request) {
		String oldValue = request.getParameter("oldValue");
		String oldType = request.getParameter("oldType");
		String dockItem = request.getParameter("dockItem");
		String type = request.getParameter("type");
		String displayName = request.getParameter("displayName");

		// Lets an Application be entered by its display name alone: with dockItem blank and
		// displayName "Mail", the identifier becomes "Mail" and the display name becomes "".
		if (StringUtils.isBlank(dockItem) && StringUtils.isNotBlank(displayName) && "Application".equals(type)) {
			dockItem = displayName;
			displayName = "";
		}

		HomeScreenLayoutItem oldItem = HomeScreenLayoutItem.from(oldType, oldValue, displayName);
		HomeScreenLayoutItem newItem = HomeScreenLayoutItem.from(type, dockItem, displayName);
		// On a duplicate, the error is logged at debug level and attached to the dock field, but
		// the dock is still written below, so the response always carries the current dock state.
		try {
			updateItem(dock, oldItem, newItem);
		} catch (DuplicateHomeScreenLayoutItemException e) {
			jamfLog.debug(e);
			XMLUtils.addErrorToXML(xmldoc, root, FIELD_HOME_SCREEN_LAYOUT_DOCK, ERROR_TEXT_DUPLICATE);
		}
		dock.writeSettings(xmldoc, root);
	}
	
	/**
	 * Package-level entry to updateItem for the dock that lets the caller see the duplicate
	 * exception instead of an XML error.
	 */
	void updateItemInDock(HomeScreenLayoutItem oldItem, HomeScreenLayoutItem newItem) throws DuplicateHomeScreenLayoutItemException{
		updateItem(dock, oldItem, newItem);
	}

	/**
	 * A new item whose identifier and display name are both blank is dropped without error.
	 * Otherwise it is rejected if the layout already holds it anywhere, unless it equals oldItem.
	 * For example, saving item A unchanged passes. Changing A to B throws if B is already on any
	 * page, even when the container is the dock. A null oldItem means add; any other value means
	 * update in place.
	 */
	private void updateItem(HomeScreenLayoutContentContainer container, 
			HomeScreenLayoutItem oldItem, 
			HomeScreenLayoutItem newItem) throws DuplicateHomeScreenLayoutItemException {
		
		boolean shouldSaveNewItem = StringUtils.isNotBlank(newItem.getIdentifier()) ||
								StringUtils.isNotBlank(newItem.getDisplayName());
		boolean oldItemExists = oldItem != null;

		if (shouldSaveNewItem) {
			if (contains(newItem) && (!oldItemExists || !newItem.equals(oldItem))) {
				throw new DuplicateHomeScreenLayoutItemException(newItem);
			}	
			
			if (oldItemExists) {
				container.update(oldItem, newItem);	
			} else {
				container.add(newItem);
			}
		}			
	}

	/**
	 * Looks at the dock first, then at the pages in order, and returns true at the first match.
	 */
	public boolean contains(HomeScreenLayoutItem item) {
		return dock.getItems().contains(item) || pagesContains(item);
	}

	private boolean pagesContains(HomeScreenLayoutItem item) {
		for(HomeScreenLayoutPage page : pages) {
			if (page.contains(item)) {
				return true;
			}
		}
		return false;
	}
	

	public void ajaxDeleteDockSetting(Document xmldoc, Element root, HttpServletRequest request) {
		String dockItem = request.getParameter("dockItem");
		String type = request.getParameter("type");
		
		
		// The removal target is built from the type and identifier with an empty display name.
		dock.remove(HomeScreenLayoutItem.from(type, dockItem, ""));		
		
		dock.writeSettings(xmldoc, root);
	}

	

	public void ajaxReorderDockSetting(Document xmldoc, Element root, HttpServletRequest request) {
		String index1 = request.getParameter("index1");
		String index2 = request.getParameter("index2");
		// Integer.valueOf throws NumberFormatException if either index is missing or non-numeric,
		// before the dock is touched.
		dock.swap(Integer.valueOf(index1), Integer.valueOf(index2));
		dock.writeSettings(xmldoc, root);
	}
	
	public void ajaxReadDockSetting(Document xmldoc, Element root) {		
		dock.writeSettings(xmldoc, root);
	}
	
	/**
	 * Unlike the dock handler, oldItem here is built from oldName rather than from the new display
	 * name.
	 */
	public void ajaxEditPageSetting(Document xmldoc, Element root, HttpServletRequest request) {
		String pageNbr = request.getParameter("pageNbr");
		String oldName = request.getParameter("oldName");		
		String oldValue = request.getParameter("oldValue");		
		String oldType = request.getParameter("oldType");		
		String pageItem = request.getParameter("pageItem");				
		String type = request.getParameter("type");
		String displayName = request.getParameter("displayName");

		if (StringUtils.isBlank(pageItem) && StringUtils.isNotBlank(displayName) && "Application".equals(type)) {
			pageItem = displayName;
			displayName = "";
			
		}
				
		// The page is resolved before any item is built, so a bad pageNbr throws
		// NumberFormatException or IndexOutOfBoundsException and nothing changes.
		HomeScreenLayoutPage page = getPage(pageNbr);
		HomeScreenLayoutItem oldItem = HomeScreenLayoutItem.from(oldType, oldValue, oldName);
		HomeScreenLayoutItem newItem = HomeScreenLayoutItem.from(type, pageItem, displayName);
		
		try {
			updateItem(page, oldItem, newItem);			
		} catch (DuplicateHomeScreenLayoutItemException e) {
			jamfLog.debug(e);
			// Page duplicates are reported under the page field; the page is still written
			// afterwards.
			XMLUtils.addErrorToXML(xmldoc, root, FIELD_HOME_SCREEN_LAYOUT_PAGE, ERROR_TEXT_DUPLICATE);
		}
		
		page.writeSettings(xmldoc, root, pageNbr);
	}	
	
	public void ajaxDeletePageSetting(Document xmldoc, Element root, HttpServletRequest request) {
		String pageNbr = request.getParameter("pageNbr");
		String pageItem = request.getParameter("pageItem");
		String type = request.getParameter("type");
		String oldName = request.getParameter("oldName");
		

		HomeScreenLayoutPage page = getPage(pageNbr);
		// The item to remove is matched by type, identifier and oldName.
		page.remove(HomeScreenLayoutItem.from(type, pageItem, oldName));

		page.writeSettings(xmldoc, root, pageNbr);
	}
	
	public void ajaxReorderPageSetting(Document xmldoc, Element root, HttpServletRequest request) {
		String pageNbr = request.getParameter("pageNbr");
		HomeScreenLayoutPage page = getPage(pageNbr);
		
		String index1 = request.getParameter("index1");
		String index2 = request.getParameter("index2");
		page.swap(Integer.valueOf(index1), Integer.valueOf(index2));
		
		page.writeSettings(xmldoc, root, pageNbr);
	}
	

	public void ajaxReadPageSetting(Document xmldoc, Element root, String pageNbr) {
		HomeScreenLayoutPage page = getPage(pageNbr);
		page.writeSettings(xmldoc, root, pageNbr);			
	}

	/**
	 * Parses the number as a zero-based index: "2" selects the third page.
	 */
	public HomeScreenLayoutPage getPage(String pageNbr) {		
		return getPage(Integer.parseInt(pageNbr));
	}
	
	public HomeScreenLayoutPage getPage(int pageNbr) {		
		return pages.get(pageNbr);
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Returns the live list, so changes a caller makes to it change this layout.
	 */
	public List<HomeScreenLayoutPage> getPages() {
		return pages;
	}

	/**
	 * Inserts a new empty page at index and shifts later pages up: with pages [A, B], addPage(1)
	 * gives [A, new, B]. The index must lie between 0 and the current count.
	 */
	public HomeScreenLayoutPage addPage(int index) {
		HomeScreenLayoutPage page = new HomeScreenLayoutPage();
		pages.add(index, page);
		return page;
	}

	/**
	 * Inserting at getPageCount() appends to the end, the same result as appendPage.
	 */
	public void addPage(HomeScreenLayoutPage page) {
		pages.add(getPageCount(), page);	
	}

	public void appendPage(HomeScreenLayoutPage page) {
		pages.add(page);	
	}

	/**
	 * Keeps at least one page: removing the last one adds a fresh empty page at index 0.
	 */
	public void removePage(int index) {
		pages.remove(index);
		if (pages.isEmpty()) {
			addPage(0);
		}
	}

	/**
	 * Unlike removePage, this leaves the list empty, so getPage(0) throws until a page is added.
	 */
	public void clearPages() {
		pages.clear();
	}

	/**
	 * Folder items are edited only in page 0 of the folder, and duplicates are reported under the
	 * page field, as for page items.
	 */
	public void ajaxEditFolderSetting(Document xmldoc, Element root, HttpServletRequest request) {
		String pageNbr = request.getParameter("pageNbr");
		String folderNbr = request.getParameter("folderNbr");
		String oldName = request.getParameter("oldName");
		String oldValue = request.getParameter("oldValue");
		String oldType = request.getParameter("oldType");
		String displayName = request.getParameter("displayName");
		String folderItem = request.getParameter("folderItem");				
		String type = request.getParameter("type");
		
		if (StringUtils.isBlank(folderItem) && StringUtils.isNotBlank(displayName) && "Application".equals(type)) {
			folderItem = displayName;
			displayName = "";			
		}
		
		HomeScreenLayoutPage page = getPage(pageNbr);		
		Folder folder = page.getFolder(folderNbr);
		HomeScreenLayoutPage folderPage = folder.getPage(0);
		HomeScreenLayoutItem oldItem = HomeScreenLayoutItem.from(oldType, oldValue, oldName);
		HomeScreenLayoutItem newItem = HomeScreenLayoutItem.from(type, folderItem, displayName);
		
		try {
			updateItem(folderPage, oldItem, newItem);			
		} catch (DuplicateHomeScreenLayoutItemException e) {
			jamfLog.debug(e);
			XMLUtils.addErrorToXML(xmldoc, root, FIELD_HOME_SCREEN_LAYOUT_PAGE, ERROR_TEXT_DUPLICATE);
		}
		
		folderPage.writeSettings(xmldoc, root, pageNbr, folderNbr);				
		
	}
	
	/**
	 * The removal target is matched by type, identifier and oldName within page 0 of the folder.
	 */
	public void ajaxDeleteFolderSetting(Document xmldoc, Element root, HttpServletRequest request) {
		String pageNbr = request.getParameter("pageNbr");
		String folderNbr = request.getParameter("folderNbr");		
		String folderItem = request.getParameter("folderItem");
		String type = request.getParameter("type");
		String oldName = request.getParameter("oldName");
				
		HomeScreenLayoutPage page = getPage(pageNbr);		
		Folder folder = page.getFolder(folderNbr);		
		HomeScreenLayoutPage folderPage = folder.getPage(0);
		HomeScreenLayoutItem item = HomeScreenLayoutItem.from(type, folderItem, oldName);
		folderPage.remove(item);

		folderPage.writeSettings(xmldoc, root, pageNbr, folderNbr);
	}
	
	/**
	 * Swaps two item positions inside page 0 of the folder; a non-numeric index throws before the
	 * swap.
	 */
	public void ajaxReorderFolderSetting(Document xmldoc, Element root, HttpServletRequest request) {
		String pageNbr = request.getParameter("pageNbr");
		String folderNbr = request.getParameter("folderNbr");
		
		HomeScreenLayoutPage page = getPage(pageNbr);		
		Folder folder = page.getFolder(folderNbr);
		HomeScreenLayoutPage folderPage = folder.getPage(0);
		
		String index1 = request.getParameter("index1");
		String index2 = request.getParameter("index2");
		folderPage.swap(Integer.valueOf(index1), Integer.valueOf(index2));
		
		folderPage.writeSettings(xmldoc, root, pageNbr, folderNbr);
	}
	

	public void ajaxReadFolderSetting(Document xmldoc, Element root, String pageNbr, String folderNbr) {
		HomeScreenLayoutPage page = getPage(pageNbr);
		Folder folder = page.getFolder(folderNbr);
		HomeScreenLayoutPage folderPage = folder.getPage(0);
		folderPage.writeSettings(xmldoc, root, pageNbr, folderNbr);				
	}

	/**
	 * Gives one entry per page, in page order: pages with 2 and 0 folders yield [2, 0].
	 */
	public List<Integer> getFolderCounts() {
		List<Integer> folderCounts = Lists.newArrayList();
		
		for(int i = 0; i < getPageCount(); i++) { 
			folderCounts.add(getPage(i).getFolderCount());
		}
		
		return folderCounts;
	}
	
	/**
	 * Bundles the side tab label, the payload type and the configure field into one triple.
	 */
	public static Triple<String, String, String> getPayloadOption() {
		return new Triple<String, String, String>(SIDE_TAB_HOME_SCREEN_LAYOUT, PayloadType, FIELD_CONFIGURE_HOME_SCREEN_LAYOUT);
    }
	
	
	@Override
	public boolean isAllowMultiplePayloads() {
	    return false;
	} 
	
	/**
	 * Returns true, and sets a title and a message on the request, only when the dock has no
	 * items; otherwise it returns false and sets nothing.
	 */
	@Override
	public boolean saveValidation(HttpServletRequest request) {
		if (getDock().getItems().isEmpty()) {
			request.setAttribute("saveVerificationTitle", "No Dock Layout");
			request.setAttribute("saveVerificationContent", "You have not added any content to the Dock, which will result in an empty Dock on each device."); 
			return true;
		}
		return false;
	}
}
