/*
 * Builds or refills the applet's tree-table grid from XML, and writes a grid back out as XML in
 * the same tag vocabulary. run() opens the source, which is either inline markup or a URL, and
 * hands this object to an XMLParser as its processor. The tag callbacks dispatch to start handlers
 * that create rows, cells, columns, lists and menu items on applet.grid, while the fields below
 * carry state from a start tag to its text and end tag. The end of the table tag attaches a newly
 * created grid and posts a layout reset to the event queue, and the end of parsing runs the grid's
 * onXmlLoaded script. The static toXml family walks a TreeTablePanel, emitting table attributes,
 * header, columns, lists, menu and rows, with text passed through escapeXml.
 */
package com.evlaro.treetable;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import scand.xml.XMLException;
import scand.xml.XMLParser;
import scand.xml.XMLProcessor;

/**
 * Runnable so that a load can run on its own thread; the changes at the end of the table tag that
 * affect painting are posted to the AWT event queue instead of being made directly.
 */
class JGridXMLLoader implements XMLProcessor, Runnable {
	XMLParser parser;

	JGridApplet applet;

	String source;

	/**
	 * Cell that onText writes into; reset to null when a new row, header or input row starts, so
	 * text between a row start and its first cell is dropped.
	 */
	JCell cell;

	/**
	 * Row that td/th cells, userdata and the end of tr apply to; it stays set after its end tag
	 * until the next row starts.
	 */
	TreeRow row;

	/**
	 * Raw BOLD and SELECTED values of the current tr, applied at its end tag only when they are
	 * exactly "true".
	 */
	String bold;

	String selected;

	/**
	 * Column settings collected inside a columns block; widths, aligns and orders are parallel to
	 * it, with one entry per column tag, null where an attribute is absent.
	 */
	Vector columns;

	Vector widths;

	Vector aligns;

	Vector orders;

	/**
	 * True only when startTable created the grid in this load, so the end of the table tag adds it
	 * to the applet.
	 */
	boolean attached = false;

	int listId;

	/**
	 * Labels and values of the open list, kept parallel; non-null only between list start and end,
	 * so listitem tags outside a list are ignored.
	 */
	Vector labels;

	Vector values;

	/**
	 * 0 is a full load that creates or resets the grid and reads the table attributes; 1 only
	 * clears the rows; a higher value leaves rows and settings as they are before new rows are
	 * read.
	 */
	int mode;

	JGridXMLLoader(JGridApplet applet, String source) {
		this.applet = applet;
		this.source = source;
	}

	/**
	 * Same as the two-argument form, which leaves mode at 0, a full load.
	 */
	JGridXMLLoader(JGridApplet applet, String source, int mode) {
		this(applet, source);
		this.mode = mode;
	}

	/**
	 * Opens, parses and finally closes the source; IO and XML errors are printed rather than
	 * thrown, so the caller gets no failure signal.
	 */
	public void run() {
		BufferedReader xmls = null;
		URL url;
		try {
			if (xmls == null)
				try {
					// source is either inline XML or a URL (absolute or relative to the document)
					if (source.startsWith("<"))
						xmls = new BufferedReader(new StringReader(source));
					else {
						url = null;
						if (source.toLowerCase().startsWith("http://"))
							url = new URL(source);
						else
							url = new URL(applet.getDocumentBase(), source);
						xmls = new BufferedReader(new InputStreamReader(url
								.openStream()));
					}
				} catch (java.io.IOException io) {
					System.out.println("XML initialization IO exception: "
							+ io.getMessage());
					// Nothing was opened, so there is nothing to parse; the finally block still
					// runs but finds xmls null.
					return;
				}
			try {
				parser = new XMLParser(xmls, this);
				// run() drives the callbacks below; on an error, rows and settings already applied
				// stay in the grid, since nothing here undoes them.
				parser.run();
			} catch (java.io.IOException io) {
				System.out.println("XML initialization IO exception: "
						+ io.getMessage());
			} catch (XMLException xml) {
				System.out.println("XML exception: " + xml.getMessage());
			}
		} finally {
			if (xmls != null)
				try {
					xmls.close();
				} catch (IOException unhandles) {
				}
		}
	}

	public void onStart() {
	}

	/**
	 * Runs the onXmlLoaded script taken from the table tag, with an empty argument, when parsing
	 * reaches the end of the document.
	 */
	public void onFinish() {
		applet.grid.evalScript(applet.grid.onXmlLoaded, "");
	}

	public void onStartTag(String name, Hashtable attributes)
			throws XMLException {
		// Tag names match case-insensitively; unknown tags are ignored, but their text still
		// reaches the current cell through onText.
		if (name.equalsIgnoreCase("table"))
			startTable(attributes);
		else if (name.equalsIgnoreCase("thead"))
			startThead(attributes);
		else if (name.equalsIgnoreCase("th"))
			startTh(attributes);
		else if (name.equalsIgnoreCase("tr"))
			startTr(attributes);
		else if (name.equalsIgnoreCase("td"))
			startTd(attributes);
		else if (name.equalsIgnoreCase("inputrow"))
			startInputRow(attributes);
		else if (name.equalsIgnoreCase("menu"))
			startMenu(attributes);
		else if (name.equalsIgnoreCase("columns"))
			startColumns(attributes);
		else if (name.equalsIgnoreCase("list"))
			startList(attributes);
		else if (name.equalsIgnoreCase("userdata"))
			startUserData(attributes);
		else if (name.equalsIgnoreCase("menuitem"))
			startMenuItem(attributes);
		else if (name.equalsIgnoreCase("separator"))
			startSeparator(attributes);
		else if (name.equalsIgnoreCase("column"))
			startColumn(attributes);
		else if (name.equalsIgnoreCase("listitem"))
			startListItem(attributes);
	}

	public void onEndTag(String name) throws XMLException {
		if (name.equalsIgnoreCase("table")) {
			// Only a grid created during this load is added; a grid from an earlier load is
			// already in place.
			if (attached) {
				applet.add("Center", applet.grid);
				applet.doLayout();
			}
			// after any layout the event thread began while the table was built
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					// Invalidating the layout and dropping cached images makes the next paint
					// reflect the new rows and column settings.
					applet.grid.layoutValid = false;
					applet.grid.clearImages();
				}
			});
		} else if (name.equalsIgnoreCase("thead")) {
			// The number of th cells becomes the column count before allocateColumns runs.
			applet.grid.columnCount = applet.grid.header.cells.size();
			applet.grid.allocateColumns();
		} else if (name.equalsIgnoreCase("tr")) {
			// Applied at the end of the row, after all its cells have been added.
			if (row != null && "true".equals(bold))
				row.enableBoldMode();
			if (row != null && "true".equals(selected))
				applet.grid.setRowSelected(row, applet.grid.multiSelect);
			// Column alignments from an earlier columns block are pushed onto the row after its
			// cells exist.
			if (applet.grid.columnAligns != null)
				row.setHorAligns(applet.grid.columnAligns);
		} else if (name.equalsIgnoreCase("columns")) {
			// A failure anywhere in this block, such as a non-numeric ORDER or more columns than
			// grid.columns holds, is printed and the remaining steps are skipped.
			if (columns != null)
				try {
					columns.copyInto(applet.grid.columns);
					String[] sizes = new String[widths.size()];
					widths.copyInto(sizes);
					applet.grid.parseWidths(sizes);
					String[] columnAligns = new String[aligns.size()];
					aligns.copyInto(columnAligns);
					applet.grid.setColumnAligns(columnAligns);
					// ORDER gives each column its display position, and the two arrays hold both
					// directions of that permutation. Example: ORDER values 2,0,1 give columnOrder
					// {2,0,1} and visibleColumns {1,2,0}. A column without ORDER leaves both
					// arrays as they were.
					for (int i = 0; i < orders.size(); i++) {
						if (orders.elementAt(i) == null)
							continue;
						int position = Integer.parseInt((String) orders.elementAt(i));
						applet.grid.columnOrder[i] = position;
						applet.grid.visibleColumns[position] = i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		} else if (name.equalsIgnoreCase("list")) {
			// Labels and values are copied to arrays and the vectors nulled, so listitems after
			// the end of the list are ignored until another list opens.
			String[] names = new String[labels.size()];
			labels.copyInto(names);
			labels = null;
			applet.grid.setListLabels(names, listId);
			names = new String[values.size()];
			values.copyInto(names);
			values = null;
			applet.grid.setListValues(names, listId);
		}
	}

	public void onEmptyTag(String name, Hashtable attributes)
			throws XMLException {
		// Self-closing tags use the same start handlers but never get an end tag; an empty th or
		// td adds a cell with no text, and self-closing forms of tags not listed here are ignored.
		if (name.equalsIgnoreCase("userdata"))
			startUserData(attributes);
		else if (name.equalsIgnoreCase("menuitem"))
			startMenuItem(attributes);
		else if (name.equalsIgnoreCase("separator"))
			startSeparator(attributes);
		else if (name.equalsIgnoreCase("column"))
			startColumn(attributes);
		else if (name.equalsIgnoreCase("listitem"))
			startListItem(attributes);
		else if (name.equalsIgnoreCase("th"))
			startTh(attributes);
		else if (name.equalsIgnoreCase("td"))
			startTd(attributes);
	}

	public void onText(String value) throws XMLException {
		// Text outside any cell is discarded because cell is null there.
		if (cell != null)
			cell.setValue(value);
	}

	void initTable() {
		applet.grid = new TreeTablePanel(applet, null);
	}

	void startTable(Hashtable attributes) throws XMLException {
		String v;
		// With mode > 0 every attribute of the table tag is ignored.
		if (mode > 0) {
			if (mode == 1)
				applet.grid.resetRows();
			return;
		}
		// The first full load creates the grid; later ones reset the existing grid in place.
		if (applet.grid == null) {
			initTable();
			attached = true;
		} else
			applet.grid.resetAll();
		columns = null;
		cell = null;

		applet.loadCheckboxIcons((String) attributes.get("ICONCHK0"),
				(String) attributes.get("ICONCHK1"));

		applet.loadSortIcons((String) attributes.get("SORT_UP"),
				(String) attributes.get("SORT_DOWN"));

		// Color.decode takes values such as #FF0000 or 0xFF0000.
		if ((v = (String) attributes.get("SEL_BGCOLOR")) != null)
			applet.grid.colors.selectedBgColor = Color.decode(v);

		if ((v = (String) attributes.get("SEL_TEXTCOLOR")) != null)
			applet.grid.colors.selectedTextColor = Color.decode(v);

		if ((v = (String) attributes.get("FONT")) != null)
			applet.grid.colors.font = Font.decode(v);

		// Flags below are set only by the exact string "true"; the NO attributes invert that, so
		// sorting and row selection stay on unless disabled.
		applet.grid.linkFunc = (String) attributes.get("LINK_FUNC");
		applet.grid.linkTarget = (String) attributes.get("LINK_FRAME");
		applet.grid.showLines = "true"
				.equals((String) attributes.get("DRAW_GRID"));
		applet.grid.sortOnClick = !"true".equals((String) attributes
				.get("NOSORT"));
		applet.grid.editable = "true".equals((String) attributes
				.get("EDITABLE"));
		applet.grid.selectOnClick = !"true".equals((String) attributes
				.get("NOROWSELECT"));
		applet.grid.multiSelect = "true".equals((String) attributes
				.get("MULTISELECT"));
		applet.grid.offscreenMode = "true".equals((String) attributes
				.get("OFFSCREENBUFFER"));
		applet.grid.columnDraggable = "true".equals((String) attributes
				.get("COLUMN_DRAGGABLE"));
		// NOHEADER both hides the header and gives it zero lines.
		if ("true".equals(attributes.get("NOHEADER"))) {
			applet.grid.headerLines = 0;
			applet.grid.showHeader = false;
		}
		// Any HIDE_ON_LOAD value, even "false", turns painting off.
		if (attributes.get("HIDE_ON_LOAD") != null)
			applet.grid.setPaintEnabled(false);
		if ((v = (String) attributes.get("INPUT_ROW")) != null)
			applet.grid.setInputStyle(v);
		// Each of these moves its flag in one direction only, for the exact literal tested; any
		// other value leaves the flag as it was.
		if ("false".equals((String) attributes.get("ENTERASTAB")))
			applet.grid.enterNavigates = false;
		if ("true".equals((String) attributes.get("THINBORDER")))
			applet.grid.thinBorder = true;
		if ("false".equals((String) attributes.get("BGINVERT")))
			applet.grid.bgInvert = false;
		if ("true".equals((String) attributes.get("JUSTIFY")))
			applet.grid.justify = true;
		if ("true".equals((String) attributes.get("HEADERFLAT")))
			applet.grid.headerFlat = true;
		if ("false".equals((String) attributes.get("FILLHEADERSPACE")))
			applet.grid.fillHeaderSpace = false;
		if ("false".equals((String) attributes.get("COPYTOCLIPBOARDALLOWED")))
			applet.grid.copyEnabled = false;
		if ("true".equals((String) attributes.get("ZEBRA")))
			applet.grid.zebra = true;
		if ("true".equals((String) attributes.get("SORTONINSERT")))
			applet.grid.sortOnInsert = true;
		if ("false".equals((String) attributes.get("ENABLEHTML")))
			applet.grid.enableHtml = false;

		// Script hooks; an absent attribute sets its hook to null.
		applet.grid.onClick = (String) attributes.get("ONCLICK");
		applet.grid.onDoubleClick = (String) attributes.get("ONDOUBLECLICK");
		applet.grid.onStart = (String) attributes.get("ONSTART");
		applet.grid.onStop = (String) attributes.get("ONSTOP");
		applet.grid.onEditCell = (String) attributes.get("ONEDITCELL");
		applet.grid.onRowSelect = (String) attributes.get("ONROWSELECT");
		applet.grid.onMenuInit = (String) attributes.get("ONMENUINIT");
		applet.grid.onMenuClick = (String) attributes.get("ONMENUCLICK");
		applet.grid.onSort = (String) attributes.get("ONSORT");
		applet.grid.onReady = (String) attributes.get("ONREADY");
		applet.grid.onXmlLoaded = (String) attributes.get("ONXMLLOADED");
		applet.grid.onKeyPressed = (String) attributes.get("ONKEYPRESSED");
		applet.grid.onSelectionChanged = (String) attributes
				.get("ONSELECTIONCHANGE");
		applet.grid.onDrag = (String) attributes.get("ONDRAG");
	}

	/**
	 * Replaces the grid's header row and makes it the target of the following th cells.
	 */
	void startThead(Hashtable attributes) throws XMLException {
		cell = null;
		applet.grid.header = new ColumnDividerRow(applet.grid);
		row = applet.grid.header;
	}

	void startTh(Hashtable attributes) throws XMLException {
		startTd(attributes);
	}

	TreeRow newRow() {
		return applet.grid.newRow();
	}

	void startInputRow(Hashtable attributes) throws XMLException {
		cell = null;
		row = applet.grid.createInputRow();
	}

	void startTr(Hashtable attributes) throws XMLException {
		cell = null;
		row = newRow();
		row.setName((String) attributes.get("ID"));
		row.setAction((String) attributes.get("ACTION"));
		bold = (String) attributes.get("BOLD");
		selected = (String) attributes.get("SELECTED");
		try {
			// HEIGHT is optional; a missing or non-numeric value is swallowed and the row keeps
			// its height.
			row.height = Integer.parseInt((String) attributes.get("HEIGHT"));
		} catch (Exception e) {
		}
	}

	void startTd(Hashtable attributes) throws XMLException {
		String a;
		// With no row open the cell tag is ignored.
		if (row == null)
			return;
		cell = row.addCell();
		// Each style attribute is applied only when present, so absent ones keep the cell's
		// defaults.
		if ((a = (String) attributes.get("FONT")) != null)
			cell.setFont(a);
		if ((a = (String) attributes.get("TEXTCOLOR")) != null)
			cell.setTextColor(a);
		if ((a = (String) attributes.get("BGCOLOR")) != null)
			cell.setBgColor(a);
		if ((a = (String) attributes.get("ALIGN")) != null)
			cell.setHorAlign(a);
		if ((a = (String) attributes.get("LINK")) != null)
			cell.setLink(a);
		// These set the flag on "true" and clear it on any other given value.
		if ((a = (String) attributes.get("UNDERLINE")) != null)
			cell.underline = "true".equals(a);
		if ((a = (String) attributes.get("STRIKETHROUGH")) != null)
			cell.strikeThrough = "true".equals(a);
	}

	void startUserData(Hashtable attributes) {
		if (row == null)
			return;
		String key = (String) attributes.get("KEY");
		String value = (String) attributes.get("VALUE");
		// A missing KEY or VALUE is passed on as null.
		row.setUserDataX(key, value);
	}

	void startMenu(Hashtable attributes) {
		applet.grid.createPopupMenu();
	}

	void startMenuItem(Hashtable attributes) {
		// Items go into the popup created by the last menu tag; an item without LABEL is reported
		// and skipped.
		String s = (String) attributes.get("LABEL");
		if (s == null) {
			System.out
					.println("XML exception: LABEL is not specified for MenuItem.");
			return;
		}
		applet.grid.popupMenu.add(s);
	}

	void startSeparator(Hashtable attributes) {
		applet.grid.popupMenu.addSeparator();
	}

	void startColumns(Hashtable attributes) {
		columns = new Vector();
		widths = new Vector();
		aligns = new Vector();
		orders = new Vector();
	}

	void startList(Hashtable attributes) {
		// ID must be present and numeric; it selects which of the grid's lists receives the labels
		// and values at the end of the list.
		listId = Integer.parseInt((String) attributes.get("ID"));
		labels = new Vector();
		values = new Vector();
	}

	void startListItem(Hashtable attributes) {
		if (labels != null) {
			labels.addElement(attributes.get("LABEL"));
			values.addElement(attributes.get("VALUE"));
		}
	}

	void startColumn(Hashtable attributes) {
		// A column tag outside a columns block is ignored.
		if (columns == null)
			return;
		TableSettings props = new TableSettings();
		columns.addElement(props);
		widths.addElement(attributes.get("WIDTH"));
		aligns.addElement(attributes.get("ALIGN"));
		orders.addElement(attributes.get("ORDER"));
		String a = (String) attributes.get("EDIT");
		if (a != null) {
			// format is "TYPE" or "COMBO:<list id>"
			int col = a.indexOf(":");
			// Only the part before the colon picks the type. Example: "combo:3" gives COMBO,
			// editType 2 and listIndex 3; an unknown type leaves editType unchanged.
			String option = col > -1 ? a.substring(0, col) : a;
			option = option.toUpperCase();
			if (option.equals("NOEDIT"))
				props.editType = 0;
			else if (option.equals("FIELD"))
				props.editType = 1;
			else if (option.equals("COMBO")) {
				props.editType = 2;
				if (col > -1)
					try {
						// A non-numeric list id is printed and leaves listIndex as it was.
						props.listIndex = Integer.parseInt(a
								.substring(col + 1));
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
		a = (String) attributes.get("SORT");
		if (a != null) {
			a = a.toUpperCase();
			// One sort mode is chosen; NUMERIC and DATE do not change sortable.
			if (a.equals("NOSORT"))
				props.sortable = false;
			else if (a.equals("NUMERIC"))
				props.numericSort = true;
			else if (a.equals("DATE"))
				props.dateSort = true;
		}
		props.inputFormat = (String) attributes.get("INPUTFORMAT");
		// LOCALE must be exactly four characters, language then country; for example "deDE"
		// becomes Locale("de", "DE"), and other lengths are ignored.
		if ((a = (String) attributes.get("LOCALE")) != null && a.length() == 4)
			props.locale = new Locale(a.substring(0, 2), a.substring(2));
	}

	static String toXml(TreeTablePanel table) {
		// Builds the whole document by string concatenation: table attributes, then header,
		// columns, lists and menu, then every row in grid order.
		String result = "<table " + tableAttributes(table) + ">";
		result += columnsXml(table);
		int size = table.rows.size();
		for (int i = 0; i < size; i++) {
			result += rowXml((TreeRow) table.rows.elementAt(i));
		}
		result += "</table>";
		return result;
	}

	static String tableAttributes(TreeTablePanel table) {
		String result = "";
		// Flags are written only when they differ from what the loader assumes when the attribute
		// is absent; font and selection colors are always written.
		if (table.editable) {
			result += " editable=\"" + table.editable + "\"";
		}
		result += " font=\"" + JCell.fontToString(table.colors.font) + "\"";
		result += " sel_bgColor=\""
				+ JCell.colorToString(table.colors.selectedBgColor) + "\"";
		result += " sel_TextColor=\""
				+ JCell.colorToString(table.colors.selectedTextColor) + "\"";
		if (table.linkFunc != null) {
			result += " link_func=\"" + escapeXml(table.linkFunc) + "\"";
		}
		if (table.linkTarget != null) {
			result += " link_frame=\"" + table.linkTarget + "\"";
		}
		if (table.showLines) {
			result += " draw_grid=\"" + table.showLines + "\"";
		}
		if (!table.sortOnClick) {
			result += " noSort=\"" + !table.sortOnClick + "\"";
		}
		if (!table.selectOnClick) {
			result += " noRowSelect=\"" + !table.selectOnClick
					+ "\"";
		}
		if (table.multiSelect) {
			result += " multiselect=\"" + table.multiSelect
					+ "\"";
		}
		if (table.columnDraggable) {
			result += " column_draggable=\"" + table.columnDraggable + "\"";
		}
		if (!table.showHeader) {
			result += " noHeader=\"" + !table.showHeader + "\"";
		}
		if (table.justify) {
			result += " justify=\"" + table.justify + "\"";
		}
		if (!table.enableHtml) {
			result += " enableHtml=\"" + table.enableHtml
					+ "\"";
		}
		if (!table.enterNavigates) {
			result += " enterAsTab=\"" + table.enterNavigates
					+ "\"";
		}
		if (table.thinBorder) {
			result += " thinBorder=\"" + table.thinBorder
					+ "\"";
		}
		if (!table.bgInvert) {
			result += " bgInvert=\"" + table.bgInvert + "\"";
		}
		if (table.headerFlat) {
			result += " headerFlat=\"" + table.headerFlat + "\"";
		}
		if (!table.fillHeaderSpace) {
			result += " fillHeaderSpace=\"" + table.fillHeaderSpace
					+ "\"";
		}
		if (!table.copyEnabled) {
			result += " copyToClipboardAllowed=\"" + table.copyEnabled
					+ "\"";
		}
		if (table.zebra) {
			result += " zebra=\"" + table.zebra + "\"";
		}
		if (table.sortOnInsert) {
			result += " sortOnInsert=\"" + table.sortOnInsert
					+ "\"";
		}
		if (table.onClick != null) {
			result += " onClick=\"" + escapeXml(table.onClick) + "\"";
		}
		if (table.onDoubleClick != null) {
			result += " onDoubleClick=\"" + escapeXml(table.onDoubleClick) + "\"";
		}
		if (table.onStart != null) {
			result += " onStart=\"" + escapeXml(table.onStart) + "\"";
		}
		if (table.onStop != null) {
			result += " onStop=\"" + escapeXml(table.onStop) + "\"";
		}
		if (table.onEditCell != null) {
			result += " onEditCell=\"" + escapeXml(table.onEditCell) + "\"";
		}
		if (table.onRowSelect != null) {
			result += " onRowSelect=\"" + escapeXml(table.onRowSelect)
					+ "\"";
		}
		if (table.onMenuInit != null) {
			result += " onMenuInit=\"" + escapeXml(table.onMenuInit) + "\"";
		}
		if (table.onMenuClick != null) {
			result += " onMenuClick=\"" + escapeXml(table.onMenuClick)
					+ "\"";
		}
		if (table.onSort != null) {
			result += " onSort=\"" + escapeXml(table.onSort) + "\"";
		}
		if (table.onReady != null) {
			result += " onReady=\"" + escapeXml(table.onReady) + "\"";
		}
		if (table.onXmlLoaded != null) {
			result += " onXMLLoaded=\"" + escapeXml(table.onXmlLoaded) + "\"";
		}
		if (table.onKeyPressed != null) {
			result += " onKeyPressed=\"" + escapeXml(table.onKeyPressed)
					+ "\"";
		}
		if (table.onSelectionChanged != null) {
			result += " onSelectionChange=\""
					+ escapeXml(table.onSelectionChanged) + "\"";
		}
		if (table.onDrag != null) {
			result += " onDrag=\"" + escapeXml(table.onDrag) + "\"";
		}
		return result;
	}

	static String columnsXml(TreeTablePanel table) {
		// The header row goes out before the columns block, matching the load, where the end of
		// thead sets the column count.
		String result = rowXml(table.header);
		result += "<columns>";
		for (int i = 0; i < table.columns.length; i++) {
			TableSettings col = table.columns[i];
			result += "<column ";
			result += "width=\"" + table.columnWidths[i]
					+ "\" ";
			result += "edit=\"";
			if (col.editType == 0) {
				result += "NOEDIT";
			} else if (col.editType == 1) {
				result += "FIELD";
			} else if (col.editType == 2) {
				result += "COMBO";
				if (col.listIndex > -1) {
					result += ":" + col.listIndex;
				}
			}
			result += "\" ";
			// Default sorting, sortable and neither numeric nor date, writes no sort attribute;
			// otherwise NOSORT takes precedence over NUMERIC, which takes precedence over DATE.
			if (col.sortable && !col.numericSort
					&& !col.dateSort) {
			} else {
				result += "sort=\"";
				if (!col.sortable) {
					result += "NOSORT";
				} else if (col.numericSort) {
					result += "NUMERIC";
				} else if (col.dateSort) {
					result += "DATE";
				}
				result += "\" ";
			}
			if (col.inputFormat != null) {
				result += "inputformat=\"" + col.inputFormat + "\" ";
			}
			if (col.locale != null) {
				// Language and country are joined with no separator, the four-character form
				// startColumn reads back.
				result += "locale=\"" + col.locale.getLanguage()
						+ col.locale.getCountry() + "\" ";
			}
			if (table.columnAligns != null && i < table.columnAligns.length) {
				result += "align=\"" + table.columnAligns[i] + "\" ";
			}
			result += "order=\"" + table.columnOrder[i] + "\" ";
			result += "/>";
		}
		result += "</columns>";
		// Lists are numbered by their position in listLabels; a list with no matching values entry
		// writes its labels as the values too.
		if (table.listLabels != null) {
			for (int i = 0; i < table.listLabels.size(); i++) {
				result += "<list id=\"" + i + "\">";
				String[] label = (String[]) table.listLabels
						.elementAt(i);
				String[] value = label;
				if (table.listValues != null
						&& i < table.listValues.size()) {
					value = 
							(String[]) table.listValues
									.elementAt(i);
				}
				for (int j = 0; j < label.length; j++) {
					result += "<listitem value=\"" + escapeXml(value[j])
							+ "\" label=\"" + escapeXml(label[j]) + "\"/>";
				}
				result += "</list>";
			}
		}
		if (table.popupMenu != null) {
			result += "<menu>";
			for (int i = 0; i < table.popupMenu.getItemCount(); i++) {
				result += "<menuitem label=\""
						+ escapeXml(table.popupMenu.getItem(i).getLabel())
						+ "\"" + "/>";
			}
			result += "</menu>";
		}
		return result;
	}

	static String rowXml(TreeRow row) {
		// A ColumnDividerRow is written as thead with th cells, any other row as tr with td cells,
		// followed by the row's user data in the order the hashtable enumerates it.
		String tag = "tr";
		if (row instanceof ColumnDividerRow) {
			tag = "thead";
		}
		String result = "<" + tag + rowAttributes(row) + ">";
		int size = row.cells.size();
		for (int i = 0; i < size; i++) {
			result += cellXml(row.getCell(i));
		}
		if (row.userDataX != null) {
			Enumeration en = row.userDataX.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				result += "<userdata key=\"" + escapeXml(key) + "\" value=\""
						+ escapeXml((String) row.userDataX.get(key)) + "\"/>";
			}
		}
		result += "</" + tag + ">";
		return result;
	}

	static String rowAttributes(TreeRow row) {
		String result = "";
		// Header rows carry no id or action; selected and bold appear only when set, and height
		// only when it differs from JCell.DEFHEIGHT.
		if (!(row instanceof ColumnDividerRow)) {
			result += " id=\"" + escapeXml(row.name) + "\"";
			result += " action=\"" + escapeXml(row.action) + "\"";
		}
		if (row.selected) {
			result += " selected=\"" + row.selected + "\"";
		}
		if (row.boldMode) {
			result += " bold=\"" + row.boldMode + "\"";
		}
		if (row.height != JCell.DEFHEIGHT) {
			result += " height=\"" + row.height + "\"";
		}
		return result;
	}

	static String cellXml(JCell cell) {
		String tag = "td";
		if (cell.row instanceof ColumnDividerRow) {
			tag = "th";
		}
		String result = "<" + tag + cellAttributes(cell) + ">";
		result += escapeXml(cell.getValue());
		result += "</" + tag + ">";
		return result;
	}

	static String cellAttributes(JCell cell) {
		String result = "";
		// Font and colors are written only when they differ from the table-wide values in colors,
		// so a reload falls back to those.
		if (!cell.row.table.colors.font
				.equals(cell.font)) {
			result += " font=\"" + cell.getFont() + "\"";
		}
		if (!cell.row.table.colors.textColor
				.equals(cell.textColor)) {
			result += " textColor=\"" + cell.getTextColor()
					+ "\"";
		}
		if (!cell.row.table.colors.bgColor.equals(cell.bgColor)) {
			result += " bgColor=\"" + cell.getBgColor() + "\"";
		}
		// Alignment is always written for an EvalCell or when the table has no column alignments;
		// otherwise only when it differs from its column's alignment.
		if (cell instanceof EvalCell || cell.row.table.columnAligns == null
				|| !cell.getHorAlign().equals(
						cell.row.table.columnAligns[cell.columnIndex])) {
			result += " align=\"" + cell.getHorAlign() + "\"";
		}
		if (cell.getLink() != null) {
			result += " link=\"" + escapeXml(cell.getLink()) + "\"";
		}
		if (cell.isUnderline()) {
			result += " underline=\"" + cell.isUnderline() + "\"";
		}
		if (cell.isStrikeThrough()) {
			result += " strikeThrough=\"" + cell.isStrikeThrough()
					+ "\"";
		}
		return result;
	}

	static String escapeXml(String s) {
		// Null and empty strings are returned unchanged. The ampersand is replaced first so the
		// entities added by later steps are not escaped again; for example a<"b" becomes
		// a&lt;&quot;b&quot;.
		if ((s != null) && (s.length() > 0)) {
			String result = s;
			result = replaceAll(result, "&", "&amp;");
			result = replaceAll(result, "<", "&lt;");
			result = replaceAll(result, ">", "&gt;");
			result = replaceAll(result, "\"", "&quot;");
			return result;
		} else
			return s;
	}

	static String replaceAll(String s, String oldVal, String newVal) {
		String result = s;
		// After each replacement the search resumes just past the inserted text, so it is never
		// rescanned. Example: replacing & with &amp; in "a&&b" first hits index 1, giving
		// "a&amp;&b"; the next search starts at 1+5=6, finds & there, and gives "a&amp;&amp;b".
		for (int p = s.indexOf(oldVal); p != -1; p = result.indexOf(oldVal, p
				+ newVal.length())) {
			result = result.substring(0, p) + newVal
					+ result.substring(p + oldVal.length());
		}
		return result;
	}

}
