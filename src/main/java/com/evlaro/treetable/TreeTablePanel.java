/*
 * Draws a scrollable table of TreeRow objects under a column header, with optional multi-line
 * headers and an input row, and links its mouse, key, scroll and edit events to named functions in
 * the page script. Rows live in one Vector in display order. Column geometry is kept in parallel
 * arrays indexed by model column, with visibleColumns mapping display positions to model columns.
 * Painting fills a header image and a rows image that are reused until a change sets them to null
 * and calls repaint. Editing reuses one TextField and one Choice, and reports start, change and
 * commit to the onEditCell handler. Selection is kept as focusedRow plus, in multi-select mode, a
 * Hashtable of row names.
 */
package com.evlaro.treetable;

import java.awt.Choice;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Registers itself as the listener for its own scrollbars, mouse, keys, the two editor components
 * and the popup menu, so every handler below runs on this one object and shares its fields.
 */
class TreeTablePanel
    extends Panel
    implements AdjustmentListener, MouseListener, MouseMotionListener,
    TextListener, ActionListener, KeyListener, ItemListener,
    FocusListener
{

  /**
   * Owning applet; used to reach the page script window, the applet context for links and status
   * text, and image loading.
   */
  JGridApplet applet;
  /**
   * splitString tokenizes on this. It is static, so every panel shares it, and StringTokenizer
   * treats each of its characters as a separate delimiter.
   */
  static String delimiter = "$";
  /**
   * One text field shared by every cell edit. layoutComponents creates it hidden, and commitEdit
   * hides it again.
   */
  TextComponent editor;
  /**
   * Drop-down editor for combo cells, created and hidden in the same way as the text field.
   */
  Choice comboEditor;

  /**
   * Data rows in display order. Sorting reorders this Vector in place. The header row and input
   * row are kept outside it.
   */
  Vector rows = new Vector();
  /**
   * Per-column settings indexed by model column; allocateColumns, addColumn and removeColumn
   * replace the whole array.
   */
  TableSettings[] columns;

  /**
   * Script function names for events. A null name turns that event off, because evalScript and
   * callScript return at once for null.
   */
  String onClick;
  String onKeyPressed;
  String linkFunc;
  String linkTarget;
  String onDoubleClick;
  String onMenuInit;
  String onMenuClick;
  String onStart;
  String onStop;
  String onEditCell;
  String onRowSelect;
  String onSelectionChanged;
  /**
   * Joins row names in the text passed to onSelectionChanged.
   */
  String separator = "|";
  String onSort;
  String onReady;
  /**
   * Makes onReady run only on the first completed layout.
   */
  boolean initialized = false;
  String onDrag;
  String onXmlLoaded;

  boolean enterNavigates = true;
  boolean sortOnClick = true;
  boolean editable = false;
  boolean columnDraggable = false;
  boolean resizeColumns = true;
  boolean selectOnClick = true;
  boolean multiSelect = false;
  boolean showBorders = true;
  boolean showLines = false;
  boolean thinBorder = false;
  /**
   * While false, paint and repaintRow return at once, so several row changes can be made before
   * one redraw.
   */
  boolean paintEnabled = true;
  /**
   * layoutComponents sets this, so once layout has run, the header and rows are drawn into cached
   * images that paint then copies to the screen.
   */
  boolean offscreenMode = false;
  boolean doubleBuffered = true;
  /**
   * Panel-sized image used only on the double-buffered path, which draws header and rows into it
   * before one copy to the screen.
   */
  Image backBuffer;
  boolean showHeader = true;
  /**
   * One-shot flag: a false value makes the next resetScroll keep the vertical position, and
   * resetScroll then sets it back to true.
   */
  boolean scrollReset = true;
  boolean popupEnabled = true;
  /**
   * Number of header bands; the input row adds one. paint builds a header image only when this is
   * not zero.
   */
  int headerLines = 1;
  /**
   * Stops commitEdit from running again if the edit handler it calls makes the script commit once
   * more.
   */
  boolean committing = false;
  boolean justify = false;
  boolean headerFlat = false;
  boolean fillHeaderSpace = true;
  boolean bgInvert = true;
  boolean copyEnabled = true;
  boolean zebra = false;
  boolean sortOnInsert = false;
  boolean enableHtml = true;

  /**
   * Pixel width of each model column; getWidth sums it to get the full grid width.
   */
  int[] columnWidths;
  /**
   * Display position of each model column (model index to display position). scrollToColumn reads
   * it.
   */
  int[] columnOrder;
  /**
   * Model column shown at each display position; columnAtX, toCellPoint and the paint walks use
   * it.
   */
  int[] visibleColumns;
  /**
   * Width settings from parseWidths. layoutComponents uses pixels before percents and falls back
   * to an equal split.
   */
  int[] columnPercents;
  int[] columnPixels;

  String[] columnAligns;

  int columnCount;
  int cursorType;
  /**
   * Distance from focusedRow to the moving end of a Shift+arrow selection. setRowSelected resets
   * it to zero.
   */
  int selectionOffset;
  /**
   * The first frozenColumns display positions stay in place when the grid scrolls sideways.
   */
  int frozenColumns;

  ColumnDividerRow header;
  TreeRow focusedRow;

  JCell editingCell;
  /**
   * Names of the selected rows as keys, each mapped to an empty string, filled in multi-select
   * mode. Hashtable order is unspecified, so joined ids do not follow row order.
   */
  Hashtable selectedKeys = new Hashtable();
  Hashtable imageCache = new Hashtable();
  PopupMenu popupMenu;
  /**
   * Row and column under the pointer when the popup opened, so the later menu click can report
   * them.
   */
  String popupRowId;
  int popupColumn = -1;
  /**
   * Indexed list slots; setListLabels and setListValues grow the Vectors with nulls to reach an
   * index.
   */
  Vector listLabels;
  Vector listValues;
  Scrollbar verticalScrollbar = new Scrollbar(Scrollbar.VERTICAL);
  Scrollbar horizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
  /**
   * Index of the first drawn row; the same number as the vertical scrollbar value.
   */
  int firstRow;
  /**
   * Horizontal pixel offset added to non-frozen columns. adjustmentValueChanged subtracts
   * scrollbar movement from it, so a scrollbar value of 60 gives -60.
   */
  int scrollX;
  int scrollY;
  int lastScrollX;
  int scrollbarSize = 15;
  int focusBorderHeight = 4;
  protected ColorScheme colors = new ColorScheme();
  /**
   * Cached image of the visible data rows; null makes the next paint rebuild it.
   */
  protected Image rowsImage;
  /**
   * Cached image of the header area, including the input row when it is shown.
   */
  protected Image cachedImage;
  /**
   * False makes the next paint call layoutComponents first; setBounds clears it on every resize.
   */
  boolean layoutValid = false;
  TreeRow inputRow;
  boolean inputRowActive = false;
  String inputBackground = "#E6E6E6";
  String inputValue = "";
  /**
   * Upper-case prefix typed while the combo editor has focus; commitEdit clears it.
   */
  String typeAhead = "";
  boolean resizingColumn = false;
  boolean sortDescending = false;
  /**
   * Model column being resized and the last pointer x seen, so mouseDragged can apply the change
   * since the previous event.
   */
  int resizeColumn;
  int resizeStartX;
  int dragIndex = -1;
  /**
   * Header cell under a mouse press, and the cell of the current single-key sort, whose image
   * flags show the sort arrow.
   */
  EvalCell pressedHeader;
  EvalCell sortedHeader;
  /**
   * Painted in the blank header space to the right of the last column when the panel is wider than
   * the grid.
   */
  protected EvalCell emptyHeaderCell;
  /**
   * Page window object, fetched on first use and then reused by every script call.
   */
  protected JSObject javascriptWindow;
  /**
   * Set on the first createHeader call. After that, header height and header painting go through
   * it.
   */
  protected HeaderLayout layoutHelper;
  /**
   * Integer model columns of a multi-key sort, in key order; the last entry is the newest key.
   */
  Vector sortStack = new Vector();

  /**
   * Returns a fixed identification string; nothing is computed.
   */
  public static final String getVersion() {
    return "TreeTable applet v.1.23.0203 EVALUATION by J.Sample (c) Example Corp http://vendor.example";
  }

  /**
   * Commits any edit first, so the edit handler sees the old cell before the rows go away.
   * setHeaders(null) leaves one blank column. emptyHeaderCell is rebuilt because it is bound to
   * the header object. layoutHelper, the input row flags, headerLines and scrollX are left as they
   * are.
   */
  void resetAll() {
    commitEdit();
    this.rows = new Vector();
    setHeaders(null);
    this.emptyHeaderCell = new EvalCell(this.header);
    this.columnPercents = null;
    this.columnPixels = null;
    this.columnAligns = null;
    this.focusedRow = null;
    this.editingCell = null;
    this.selectedKeys = new Hashtable();
    this.firstRow = 0;
    this.scrollY = 0;
    this.lastScrollX = 0;
    this.layoutValid = false;
    this.resizingColumn = false;
    this.sortDescending = false;
    this.dragIndex = -1;
    this.pressedHeader = null;
    this.sortedHeader = null;
    this.sortStack.removeAllElements();
    this.inputRow = null;
  }

  /**
   * Clears data and selection but keeps columns, header and sort state; layout is redone on the
   * next paint.
   */
  void resetRows() {
    commitEdit();
    this.rows = new Vector();
    this.focusedRow = null;
    this.editingCell = null;
    this.selectedKeys = new Hashtable();
    this.firstRow = 0;
    this.layoutValid = false;
  }

  /**
   * A null layout means every child is placed by hand; updateScrollbars sets the scrollbar bounds.
   * The vertical bar moves one row per unit because its value is a row index, while the horizontal
   * bar works in pixels.
   */
  public TreeTablePanel(JGridApplet jgridApplet, String[] columnNames) {
    this.applet = jgridApplet;
    setLayout(null);
    add(this.verticalScrollbar);
    add(this.horizontalScrollbar);
    this.verticalScrollbar.addAdjustmentListener(this);
    this.verticalScrollbar.setUnitIncrement(1);
    this.verticalScrollbar.setBlockIncrement(5);
    this.horizontalScrollbar.addAdjustmentListener(this);
    this.horizontalScrollbar.setUnitIncrement(20);
    this.horizontalScrollbar.setBlockIncrement(200);
    // The header must exist before emptyHeaderCell, which is built on it.
    setHeaders(columnNames);
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);
    setBackground(this.colors.background);
    this.emptyHeaderCell = new EvalCell(this.header);
  }

  /**
   * A null or empty list becomes a single column labelled with a space, so columnCount is never
   * zero. layoutComponents divides by it.
   */
  void setHeaders(String[] columnNames) {
    if (columnNames == null || columnNames.length == 0) {
      columnNames = new String[1];
      columnNames[0] = " ";
    }
    this.columnCount = columnNames.length;
    allocateColumns();
    this.header = new ColumnDividerRow(this, columnNames);
  }

  /**
   * Resets every per-column array to identity order with default settings; widths start at zero
   * until the next layout.
   */
  void allocateColumns() {
    this.columnWidths = new int[this.columnCount];
    this.columnOrder = new int[this.columnCount];
    for (int i = 0; i < this.columnOrder.length; i++) {
      this.columnOrder[i] = i;
    }
    this.visibleColumns = new int[this.columnCount];
    for (int i = 0; i < this.visibleColumns.length; i++) {
      this.visibleColumns[i] = i;
    }
    this.columns = new TableSettings[this.columnCount];
    for (int i = 0; i < this.columns.length; i++) {
      this.columns[i] = new TableSettings();
    }
  }

  /**
   * Creates the helper on first use. From then on paint and getHeaderHeight use it for the whole
   * life of the panel.
   */
  ColumnDividerRow createHeader(String[] labels, String[] spans) {
    if (this.layoutHelper == null) this.layoutHelper = new HeaderLayout(this);
    return this.layoutHelper.buildHeader(labels, spans);
  }

  /**
   * Appends without resorting, clearing the image or repainting, unlike addRow, so the caller must
   * trigger a redraw.
   */
  TreeRow newRow() {
    TreeRow row = new TreeRow(this);
    this.rows.addElement(row);
    return row;
  }

  void addRowValues(String[] values) {
    addRow(new TreeRow(this, values));
  }

  /**
   * Appends first, because insertSorted expects the new row in the last slot and moves it into
   * place when a sort column is set.
   */
  void addRow(TreeRow row) {
    this.rows.addElement(row);
    if (this.sortOnInsert) {
      insertSorted(row);
    }
    this.rowsImage = null;
    updateScrollbars();
    repaint();
  }

  void addRowWithId(String rowId, String[] values, String action) {
    TreeRow row = new TreeRow(rowId, this, action);
    row.setValuesSafe(values);
    addRow(row);
  }

  /**
   * The index must be within 0..size. sortOnInsert is not applied on this path.
   */
  void insertRow(int index, String rowId, String[] values, String action) {
    TreeRow row = new TreeRow(rowId, this, action);
    row.setValuesSafe(values);
    this.rows.insertElementAt(row, index);
    this.rowsImage = null;
    updateScrollbars();
    repaint();
  }

  /**
   * Inserts the rows right after fromIndex, in order; for example fromIndex 2 places three new
   * rows at 3, 4 and 5. No repaint is requested.
   */
  void insertRows(Vector newRows, int fromIndex) {
    fromIndex++;
    for (int i = 0; i < newRows.size(); i++) {
      this.rows.insertElementAt(newRows.elementAt(i), fromIndex + i);
    }
    this.rowsImage = null;
    updateScrollbars();
  }

  /**
   * Removes the count rows that follow startIndex. Each removal shifts the next one into
   * startIndex + 1, so startIndex 4 with count 2 removes the original rows 5 and 6.
   */
  void removeRows(int count, int startIndex) {
    for (int i = 0; i < count; i++) {
      this.rows.removeElementAt(startIndex + 1);
    }
    this.rowsImage = null;
    updateScrollbars();
  }

  /**
   * A new size invalidates every cached image and the column widths. The images are dropped only
   * if a layout already exists, and layoutValid is cleared in every case.
   */
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    if (this.layoutValid) {
      this.backBuffer = null;
      this.cachedImage = null;
      this.rowsImage = null;
    }
    this.layoutValid = false;
    repaint();
  }

  /**
   * Overrides Component.getWidth to return the summed column widths (the grid width), not the
   * panel width. Code here uses getSize().width when it needs the panel width.
   */
  public int getWidth() {
    int totalWidth = 0;
    for (int i = 0; i < this.columnCount; i++) {
      totalWidth += this.columnWidths[i];
    }
    return totalWidth;
  }

  /**
   * Each call adds a header band, so calling it twice without cancelInputRow counts two. Attribute
   * keys come back upper-cased. A missing TEXT returns early, after BGCOLOR has already been
   * applied.
   */
  void setInputStyle(String tagText) {
    this.inputRowActive = true;
    this.headerLines++;
    this.layoutValid = false;
    try {
      Hashtable attributes = parseTagAttributes(tagText);
      String bgColor = (String) attributes.get("BGCOLOR");
      if (bgColor != null) {
        this.inputBackground = bgColor;
      }
      String textValue = (String) attributes.get("TEXT");
      if (textValue == null) {
        return;
      }
      this.inputValue = textValue;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The empty tag has no space, so parseTagAttributes returns an empty map and only the flags and
   * headerLines change.
   */
  TreeRow createInputRow() {
    setInputStyle("");
    this.inputRow = new TreeRow(this);
    this.inputRow.setName("input_row");
    this.inputRow.setAction("\'input_row\'");
    return this.inputRow;
  }

  /**
   * Commits first, so an edit in the input row is reported before the row is dropped and the
   * header band removed.
   */
  void cancelInputRow() {
    if (this.inputRowActive) {
      commitEdit();
      this.inputRow = null;
      this.inputRowActive = false;
      this.headerLines--;
      this.layoutValid = false;
    }
  }

  /**
   * Runs from paint whenever layoutValid is false. It sizes columns, creates the editors once,
   * resets scrolling and fires onReady the first time.
   */
  void layoutComponents() {
    this.offscreenMode = true;
    // An input row requested with setInputStyle alone is built here, with its first cell preset
    // and every cell given the input background.
    if (this.inputRowActive && this.inputRow == null) {
      this.inputRow = new TreeRow("input_row", this, "\'input_row\'");
      ( (JCell) this.inputRow.cells.elementAt(0)).setValue(this.inputValue);
      String[] colors = new String[this.inputRow.cells.size()];
      for (int i = 0; i < colors.length; i++) {
        colors[i] = this.inputBackground;
      }
      this.inputRow.setBgColors(colors);
    }
    Dimension size = getSize();
    // Fixed pixel widths; columns beyond the list get 30.
    if (this.columnPixels != null) {
      for (int i = 0; i < this.columnCount; i++) {
        this.columnWidths[i] = i < this.columnPixels.length ? this.columnPixels[i] : 30;
      }
    }
    else if (this.columnPercents != null) {
      // Percent mode scales to the panel width less the scrollbar when the rows overflow. For
      // width 500 the factor is 4.85, so 30 percent gives 145 pixels; unlisted columns get 10
      // percent.
      double maxPercent = (double) (size.width - (this.rows.size() > getVisibleRowCount() + 1 ? this.scrollbarSize : 0)) /
          100.0;
      for (int i = 0; i < this.columnCount; i++) {
        this.columnWidths[i] = (int) (maxPercent *
                                      (i < this.columnPercents.length ?
                                       this.columnPercents[i] :
                                       10));
      }
    }
    else {
      // Equal split with integer division: 400 pixels over 3 columns gives 133 each, and the spare
      // pixel is left unused.
      int defWidth = size.width / this.columnCount;
      for (int i = 0; i < this.columnCount; i++) {
        this.columnWidths[i] = defWidth;
      }
    }
    // The editors are created only once, added hidden, and reused for every later edit.
    if (this.editor == null) {
      this.editor = new TextField();
      add(this.editor);
      this.editor.addKeyListener(this);
      this.editor.addTextListener(this);
      this.editor.addFocusListener(this);
      this.editor.setVisible(false);
    }
    if (this.comboEditor == null) {
      this.comboEditor = new Choice();
      add(this.comboEditor);
      this.comboEditor.addItemListener(this);
      this.comboEditor.addKeyListener(this);
      this.comboEditor.addFocusListener(this);
      this.comboEditor.setVisible(false);
    }
    resetScroll();
    this.layoutValid = true;
    if (!this.initialized) {
      this.initialized = true;
      evalScript(this.onReady, "");
    }
  }

  /**
   * Always scrolls back to the left edge. The vertical position is reset unless scrollReset was
   * cleared, and that one-shot flag is restored here.
   */
  void resetScroll() {
    getVisibleRowCount();
    this.horizontalScrollbar.setValue(0);
    this.lastScrollX = 0;
    this.scrollX = 0;
    if (this.scrollReset) {
      this.verticalScrollbar.setValue(0);
      this.scrollY = 0;
      this.firstRow = 0;
    }
    else {
      this.scrollReset = true;
    }
    updateScrollbars();
    updateHorizontalScrollbar();
  }

  /**
   * Skips the default background clear before paint, because paint covers the whole area itself
   * and the clear would only cause flicker.
   */
  public void update(Graphics g) {
    paint(g);
  }

  void repaintHeader() {
    this.cachedImage = null;
    repaint(0, 0, getSize().width, getHeaderHeight());
  }

  /**
   * Redraws one row without rebuilding the rest. It walks the visible rows adding heights to find
   * the target's y. The input row is part of the header image, so it goes through repaintHeader
   * instead.
   */
  void repaintRow(TreeRow targetRow) {
    if (!this.paintEnabled) return;
    if (this.inputRowActive && targetRow == this.inputRow) {
      repaintHeader();
      return;
    }
    Graphics g = getGraphics();
    if (g == null) return;
    Dimension size = getSize();
    int gridWidth = getWidth();
    int visibleHeight = size.height - getHeaderHeight();
    int y = 0;
    for (int i = this.firstRow;
         i < this.rows.size() && y < visibleHeight;
         i++) {
      TreeRow row = (TreeRow) this.rows.elementAt(i);
      if (targetRow == row) {
        // With a rows image, the row is redrawn into the image and only its band is copied to the
        // screen.
        if (this.rowsImage != null) {
          int ty = y;
          int bty = ty + getHeaderHeight();
          Graphics ig = this.rowsImage.getGraphics();
          ig.setClip(0, ty, gridWidth, row.height);
          row.paint(ig, this);
          ig.dispose();
          // With frozen columns scrolled, the left part is copied unshifted and the rest is copied
          // from source x w - scrollX, matching what paint does.
          if (this.frozenColumns > 0 && this.scrollX != 0) {
            int w = frozenWidth();
            g.drawImage(this.rowsImage, 0, bty, w, bty + row.height, 0, ty, w,
                        ty + row.height, null);
            g.drawImage(this.rowsImage, w, bty, w + gridWidth, bty + row.height,
                        w - this.scrollX, ty, w - this.scrollX + gridWidth,
                        ty + row.height, null);
          }
          else {
            g.drawImage(this.rowsImage, this.scrollX, bty,
                        this.scrollX + gridWidth, bty + row.height, 0, ty,
                        gridWidth, ty + row.height, null);
          }
          g.dispose();
        }
        else {
          // Without a cached image, the row is drawn straight to the screen, clipped to its band
          // at the scrolled x.
          g.setClip(this.scrollX, y + getHeaderHeight(), gridWidth, row.height);
          row.paint(g, this);
        }
      }
      y += row.height;
    }
    g.dispose();
  }

  /**
   * Builds the header image and the rows image when they are null, fills any space right of the
   * grid, then copies the images with the frozen-column split. Because layoutComponents runs first
   * and sets offscreenMode, the image-caching branches are the ones taken once layout has
   * happened.
   */
  public void paint(Graphics g) {
    if (!this.paintEnabled) return;
    if (!this.layoutValid) {
      layoutComponents();
    }
    Dimension size = getSize();
    int gridWidth = getWidth();
    int visibleHeight = size.height - getHeaderHeight();
    //paint header if drawn cached image is not valid
    if (this.headerLines != 0 && this.cachedImage == null && gridWidth > 0) {
      if ( (this.offscreenMode || !this.doubleBuffered)) {
        if (this.layoutHelper != null) {
          // The helper's image is at least as wide as the panel, so the helper also covers the
          // blank space right of the grid.
          int w = size.width > gridWidth ? size.width : gridWidth;
          this.cachedImage = createImage(w, getHeaderHeight());
          Graphics ig = this.cachedImage.getGraphics();
          ig.setClip(new Rectangle(0, 0, w, getHeaderHeight()));
          this.layoutHelper.paintHeader(ig, g);
          ig.dispose();
        }
        else {
          // A header that shows but has no height gets the default cell height.
          if (this.showHeader && this.header.height == 0) {
            this.header.height = JCell.DEFHEIGHT;
          }
          Graphics ig;
          if (this.offscreenMode) {
            this.cachedImage = createImage(gridWidth,
                getHeaderHeight());
            ig = this.cachedImage.getGraphics();
          }
          else {
            // The direct path draws the header through graphics shifted by scrollX instead of into
            // an image.
            ig = g.create(this.scrollX, 0, gridWidth, getHeaderHeight());
          }
          if (this.showHeader &&
              (this.offscreenMode || !this.doubleBuffered)) {
            ig.setClip(0, 0, gridWidth, this.header.height);
            this.header.paint(ig, this);
          }
          if (this.inputRowActive) {
            paintInputRow(ig, this.showHeader ? this.header.height : 0);
          }
          ig.dispose();
          ig = null;
        }
      }
    }
    //paint all data rows if rowsImage is not valid
    if (visibleHeight > 0 && gridWidth > 0) {
      boolean completed = false;
      //paint data rows to offscreen buffer
      if (this.rowsImage == null) {
        int y = 0;
        Graphics ig;
        if (this.offscreenMode) {
          this.rowsImage = createImage(gridWidth, visibleHeight);
          ig = this.rowsImage.getGraphics();
        }
        else if (this.doubleBuffered) {
          // The back buffer holds the whole panel, so rows start below the header and
          // visibleHeight becomes the full height. It is shifted by scrollX like the screen.
          if (this.backBuffer == null) this.backBuffer = createImage(
              size.width, size.height);
          ig = this.backBuffer.getGraphics();
          ig.translate(this.scrollX, 0);
          visibleHeight = size.height;
          y = getHeaderHeight();
        }
        else {
          ig = g.create(this.scrollX, getHeaderHeight(), gridWidth,
                        visibleHeight);
        }
        // The fill clears the area below the last row, which the row loop leaves unpainted.
        ig.setColor(this.colors.background);
        ig.fillRect(0, 0, gridWidth, visibleHeight);
        // Draws rows from firstRow until the area is full; each row is clipped to its own band so
        // a cell cannot paint over its neighbours.
        for (int i = this.firstRow;
             i < this.rows.size() && y < visibleHeight;
             i++) {
          TreeRow row = (TreeRow) this.rows.elementAt(i);
          ig.setClip(0, y, gridWidth, row.height);
          row.paint(ig, this);
          y += row.height;
        }
        //paint to parent window if double buffering is enabled
        if (!this.offscreenMode && this.doubleBuffered) {
          if (this.showHeader) {
            ig.setClip(0, 0, gridWidth, this.header.height);
            this.header.paint(ig, this);
          }
          if (this.inputRowActive) {
            paintInputRow(ig, this.showHeader ? this.header.height : 0);
          }
          // When the panel is wider than the grid, the header strip to the right is filled with
          // the empty header cell, or with plain background when fillHeaderSpace is off.
          if (this.layoutHelper == null && this.showHeader &&
              size.width > gridWidth + this.scrollX) {
            if (this.fillHeaderSpace) {
              ig.setClip(gridWidth, 0,
                         size.width - (gridWidth + this.scrollX), this.header.height);
              this.emptyHeaderCell.draw(ig, this);
            }
            else {
              ig.setColor(this.colors.background);
              ig.setClip(gridWidth, 0,
                         size.width - (gridWidth + this.scrollX), this.header.height);
              ig.fillRect(gridWidth, 0,
                          size.width - (gridWidth + this.scrollX), this.header.height);
            }
          }
          if (size.width > gridWidth + this.scrollX) {
            ig.setColor(this.colors.background);
            ig.setClip(gridWidth,
                       this.layoutHelper == null ? this.header.height :
                       getHeaderHeight(), size.width - (gridWidth + this.scrollX),
                       visibleHeight + getHeaderHeight());
            ig.fillRect(gridWidth,
                        this.layoutHelper == null ? this.header.height :
                        getHeaderHeight(), size.width - (gridWidth + this.scrollX),
                        visibleHeight + getHeaderHeight());
          }
          g.drawImage(this.backBuffer, 0, 0,
                      this);
          completed = true;
        }
        ig.dispose();
        ig = null;
      }
      // Same filler for the non-buffered paths, drawn straight to the screen with the caller's
      // clip saved and restored.
      if (!completed && layoutHelper == null && this.showHeader &&
          size.width > gridWidth + this.scrollX) {
        if (this.fillHeaderSpace) {
          Rectangle cb = g.getClipBounds();
          g.setClip(gridWidth + this.scrollX, 0,
                    size.width - (gridWidth + this.scrollX), this.header.height);
          this.emptyHeaderCell.draw(g, this);
          g.setClip(cb);
        }
        else {
          g.setColor(this.colors.background);
          g.fillRect(gridWidth + this.scrollX, 0,
                     size.width - (gridWidth + this.scrollX), this.header.height);
        }
      }
      if (!completed && size.width > gridWidth + this.scrollX) {
        g.setColor(this.colors.background);
        g.fillRect(gridWidth + this.scrollX,
                   this.layoutHelper == null ? this.header.height : getHeaderHeight(),
                   size.width - (gridWidth + this.scrollX),
                   visibleHeight + getHeaderHeight());
      }
      // Copies the header image. With frozen columns scrolled, the frozen part is clipped and
      // drawn unshifted and the rest is drawn shifted by scrollX.
      if (!completed && this.headerLines != 0 && this.cachedImage != null) {
        if (this.frozenColumns > 0 && this.scrollX != 0) {
          int frozen = frozenWidth();
          g.setClip(0, 0, frozen, getHeaderHeight());
          g.drawImage(this.cachedImage, 0, 0, this);
          g.setClip(frozen, 0, size.width - frozen, getHeaderHeight());
          g.drawImage(this.cachedImage, this.scrollX, 0, this);
        }
        else {
          g.setClip(0, 0, size.width, getHeaderHeight());
          g.drawImage(this.cachedImage, this.scrollX, 0, this);
        }
      }
      // Copies the rows image with the same split. Horizontal scrolling moves only this copy, so
      // scrolling sideways does not rebuild either image.
      if (this.rowsImage != null) {
        if (this.frozenColumns > 0 && this.scrollX != 0) {
          int frozen = frozenWidth();
          g.setClip(frozen, getHeaderHeight(), size.width - frozen, size.height);
          g.drawImage(this.rowsImage, this.scrollX, getHeaderHeight(), this);
          g.setClip(0, getHeaderHeight(), frozen, size.height);
          g.drawImage(this.rowsImage, 0, getHeaderHeight(), this);
        }
        else {
          g.setClip(0, getHeaderHeight(), size.width, size.height);
          g.drawImage(this.rowsImage, this.scrollX,
                      getHeaderHeight(), this);
        }
      }
    }
  }

  /** The input row at y, with the focus border under it. */
  void paintInputRow(Graphics ig, int y) {
    ig.setClip(0, y, getWidth(), this.inputRow.height);
    this.inputRow.paint(ig, this);
    // The clip is widened by focusBorderHeight so the raised bar, drawn starting one pixel above
    // the row bottom, is not cut off.
    ig.setClip(0, y, getWidth(), this.inputRow.height + this.focusBorderHeight);
    ig.setColor(this.colors.lineColor);
    ig.fill3DRect(0, y + this.inputRow.height - 1, getWidth(), this.focusBorderHeight + 1, true);
  }

  /**
   * Sums the first frozenColumns entries by model index, for example widths 80 and 120 with two
   * frozen columns give 200.
   */
  int frozenWidth() {
    int result = 0;
    for (int i = 0; i < this.frozenColumns; i++) {
      result += this.columnWidths[i];
    }
    return result;
  }

  /**
   * Drops both cached images so the next paint rebuilds the header and the rows.
   */
  void clearImages() {
    this.cachedImage = null;
    this.rowsImage = null;
    repaint();
  }

  /**
   * Selects as a plain click would: the ctrl flag is false, so the current selection is replaced.
   */
  void selectRow(TreeRow row) {
    setRowSelected(row, false);
  }

  /**
   * Painting is switched off while the flags change, so repaint calls made in between return
   * early. The finally block turns it back on and forces one full redraw even if a row throws.
   */
  void selectAll() {
    commitEdit();
    this.paintEnabled = false;
    try {
      // Clears every previous selection except the focused row before marking all rows, so
      // selectedKeys ends up holding exactly the current row names.
      if (!this.selectedKeys.isEmpty()) {
        Enumeration e = this.selectedKeys.keys();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          TreeRow row = findRow(key);
          if (row != null && row != this.focusedRow) {
            row.setSelected(false);
          }
        }
        this.selectedKeys.clear();
        if (this.focusedRow != null) this.selectedKeys.put(this.focusedRow.name, "");
      }
      for (int i = 0, count = this.rows.size(); i < count; i++) {
        TreeRow row = (TreeRow) this.rows.elementAt(i);
        row.setSelected(true);
        this.selectedKeys.put(row.name, "");
      }
    }
    finally {
      this.paintEnabled = true;
      this.rowsImage = null;
      repaint();
    }
    notifySelectionChanged();
  }

  /**
   * The ctrl flag arrives as multipleSelected. A ctrl click on a selected row in single-select
   * mode deselects it. A repeat click on a row that is already the whole selection does nothing
   * and fires no events. In multi-select mode a ctrl click toggles one row; any other click
   * replaces the selection with this row.
   */
  void setRowSelected(TreeRow row, boolean multipleSelected) {
    if (row == null) return;
    String rowId = row.name;
    this.selectionOffset = 0;
    if (row.selected && multipleSelected && !this.multiSelect) {
      row.setSelected(false);
      this.focusedRow = null;
      notifySelectionChanged();
      return;
    }
    else if (row.selected &&
             (!this.multiSelect ||
              !(multipleSelected || this.selectedKeys.size() >= 2)))
    {
      return;
    }
    // onRowSelect runs before the state changes, with the ctrl flag as its second argument.
    notifyRowSelect(rowId, multipleSelected);
    if (this.multiSelect && multipleSelected) {
      if (this.selectedKeys.containsKey(rowId)) {
        this.selectedKeys.remove(rowId);
        if (this.focusedRow != null && this.focusedRow.name.equals(rowId)) {
          this.focusedRow = null;
        }
        row.setSelected(false);
      }
      else {
        this.selectedKeys.put(rowId, "");
        this.focusedRow = row;
        row.setSelected(true);
      }
    }
    else {
      if (!this.multiSelect) {
        if (this.focusedRow != null) {
          this.focusedRow.setSelected(false);
        }
      }
      else if (!this.selectedKeys.isEmpty()) {
        Enumeration e = this.selectedKeys.keys();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          TreeRow r = findRow(key);
          if (r != null) r.setSelected(false);
        }
        this.selectedKeys.clear();
      }
      if (this.multiSelect) {
        this.selectedKeys.put(rowId, "");
      }
      row.setSelected(true);
      this.focusedRow = row;
    }
    notifySelectionChanged();
  }

  void clearSelection() {
    // In single-select mode only the focused row carries the selected flag; in multi-select mode
    // every key is looked up and cleared.
    if (!this.multiSelect) {
      if (this.focusedRow != null) {
        this.focusedRow.setSelected(false);
      }
    }
    else if (!this.selectedKeys.isEmpty()) {
      Enumeration e = this.selectedKeys.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        TreeRow r = findRow(key);
        if (r != null) r.setSelected(false);
      }
      this.selectedKeys.clear();
    }
    this.focusedRow = null;
    notifySelectionChanged();
  }

  /**
   * Returns the live array, so a caller's changes take effect without cache invalidation.
   */
  int[] getColumnWidths() {
    return this.columnWidths;
  }

  /**
   * Ignored when resizing is off or the index is outside the header's cell count. The images are
   * dropped because the column width affects every row.
   */
  void setColumnWidth(int column, int width) {
    if (!this.resizeColumns || column < 0 ||
        column >= this.header.cells.size()) return;
    this.columnWidths[column] = width;
    updateHorizontalScrollbar();
    clearImages();
  }

  /**
   * Finds the header by the reserved id "header_row" and the input row by its name before scanning
   * the data rows. The scan is linear, and with duplicate names the first match wins.
   */
  TreeRow findRow(String rowId) {
    if (rowId == null) {
      return null;
    }
    else if (rowId.equals("header_row")) {
      return this.header;
    }
    else if (this.inputRowActive && this.inputRow != null &&
             rowId.equals(this.inputRow.name)) {
      return this.inputRow;
    }
    for (int i = 0; i < this.rows.size(); i++) {
      TreeRow row = (TreeRow) this.rows.elementAt(i);
      if (rowId.equals(row.name)) {
        return row;
      }
    }
    return null;
  }

  /**
   * Looks only at the data rows, so the header and input row give -1.
   */
  int indexOfRow(String rowId) {
    for (int i = 0; i < this.rows.size(); i++) {
      TreeRow row = (TreeRow) this.rows.elementAt(i);
      if (row.name.equals(rowId)) return i;
    }
    return -1;
  }

  /**
   * Matches by identity, not by name, so a duplicate name cannot give the wrong index.
   */
  int rowIndex(TreeRow targetRow) {
    for (int i = 0; i < this.rows.size(); i++) {
      TreeRow row = (TreeRow) this.rows.elementAt(i);
      if (targetRow == row) return i;
    }
    return -1;
  }

  /**
   * Returns null past the end instead of throwing.
   */
  String getRowId(int index) {
    if (this.rows == null || index >= this.rows.size()) return null;
    return ( (TreeRow) this.rows.elementAt(index)).name;
  }

  /**
   * Ends any edit. Editable cells send event 2 to onEditCell first, while the committing guard
   * makes a nested commit from the script return early. Focus then goes back to the panel so arrow
   * keys reach keyPressed again. typeAhead is cleared even when nothing is being edited.
   */
  void commitEdit() {
    this.typeAhead = "";
    if (this.committing) return;
    if (this.editingCell != null) {
      if (this.editingCell.isEditable()) {
        this.committing = true;
        try {
          callEditHandler(2, this.editingCell.row.name,
                          this.editingCell.columnIndex);
        }
        finally {
          this.committing = false;
        }
      }
      this.editingCell.setEdit(false);
      this.editingCell = null;
      this.editor.setVisible(false);
      this.comboEditor.setVisible(false);
      requestFocus();
    }
  }

  int getHorizontalScroll() {
    if (this.horizontalScrollbar.isVisible()) {
      return this.horizontalScrollbar.getValue();
    }
    return 0;
  }

  /**
   * Any scroll first commits the edit, because the editor sits at fixed pixels and would no longer
   * cover its cell. The vertical value is a row index, kept within 0..size-1, and the rows image
   * is rebuilt. A horizontal move only changes scrollX by the difference from the last value: 0 to
   * 60 gives -60, then 40 gives -40.
   */
  public void adjustmentValueChanged(AdjustmentEvent e) {
    commitEdit();
    if (e.getAdjustable() == this.verticalScrollbar) {
      this.verticalScrollbar.setValue(e.getValue());
      this.firstRow = e.getValue();
      if (this.firstRow < 0) this.firstRow = 0;
      if (this.firstRow >= this.rows.size()) {
        this.firstRow = this.rows.size() - 1;
      }
      this.verticalScrollbar.setVisibleAmount(getVisibleRowCount());
      this.rowsImage = null;
      repaint();
      this.scrollY = e.getValue();
    }
    else {
      this.horizontalScrollbar.setValue(e.getValue());
      this.scrollX = this.scrollX + (this.lastScrollX - e.getValue());
      repaint();
      this.lastScrollX = e.getValue();
    }
  }

  /**
   * getVisibleRowCount returns one less than the rows that fit, so 1 is added back. With 50 rows
   * and 10 fitting the bar becomes (value, 10, 0, 49). A result of 0 means the panel is too short
   * and nothing changes. When all rows fit, the bar is hidden and the view returns to the first
   * row.
   */
  void updateScrollbars() {
    Dimension size = getSize();
    int visibleRowCount = getVisibleRowCount() + 1;
    if (visibleRowCount <= 0) {
      return;
    }
    if (this.rows.size() > visibleRowCount) {
      int firstRow = this.verticalScrollbar.getValue();
      this.verticalScrollbar.setValues(firstRow, visibleRowCount, 0,
                                       this.rows.size() - 1);
      this.verticalScrollbar.setVisible(true);
      int hsHeight = (this.horizontalScrollbar.isVisible() ? this.scrollbarSize : 0);
      this.verticalScrollbar.setBounds(size.width - this.scrollbarSize,
                                       0,
                                       this.scrollbarSize,
                                       size.height - hsHeight);
      validate();
    }
    else {
      this.verticalScrollbar.setVisible(false);
      this.verticalScrollbar.setValue(0);
      this.scrollY = 0;
      this.firstRow = 0;
      validate();
    }
  }

  /**
   * The bar appears when the grid is wider than the panel less the vertical bar. Its maximum adds
   * the vertical bar width so the last column can scroll clear of it: panel 400 with a vertical
   * bar and 600 pixels of columns gives values (value, 400, 0, 615). The vertical bar is shortened
   * to make room.
   */
  void updateHorizontalScrollbar() {
    Dimension size = getSize();
    int availableWidth = size.width;
    if (availableWidth <= 0) {
      return;
    }
    int gridWidth = availableWidth -
        (this.verticalScrollbar.isVisible() ? this.scrollbarSize : 0);
    int currentWidth = getWidth();
    if (currentWidth > gridWidth) {
      int firstColumn = this.horizontalScrollbar.getValue();
      this.horizontalScrollbar.setValues(firstColumn, availableWidth, 0,
                                         currentWidth +
                                         (this.verticalScrollbar.isVisible() ?
                                          this.scrollbarSize : 0));
      this.horizontalScrollbar.setVisible(true);
      this.horizontalScrollbar.setBounds(0,
                                         size.height - this.scrollbarSize,
                                         size.width, this.scrollbarSize);
      this.verticalScrollbar.setSize(this.scrollbarSize,
                                     size.height - this.scrollbarSize);
      validate();
    }
    else {
      this.horizontalScrollbar.setVisible(false);
      this.horizontalScrollbar.setValue(0);
      this.lastScrollX = 0;
      this.scrollX = 0;
      this.verticalScrollbar.setSize(this.scrollbarSize,
                                     size.height);
      validate();
    }
  }

  int getScrollX() {
    return this.scrollX;
  }

  void sortByColumn(int columnIndex, boolean desc) {
    sortRows(this.rows, columnIndex, desc);
  }

  /**
   * Ctrl-click sort. Clicking the newest key again flips its direction using the header arrow
   * flag; any other column starts with desc true and is added as a further key.
   */
  void toggleSort(int columnIndex) {
    boolean desc = true;
    if (this.sortStack.size() > 0) {
      int lastColumn = ( (Integer) this.sortStack.elementAt(this.sortStack.size() -
          1)).intValue();
      if (lastColumn == columnIndex) {
        EvalCell cell = (EvalCell) this.header.cells.elementAt(lastColumn);
        desc = !cell.useAltImage;
      }
    }
    sortColumn(columnIndex, desc);
  }

  /**
   * Adds a sort key without losing the earlier ones. If the column is already in the stack, it and
   * every later key are dropped first. With no earlier key this becomes a plain single-key sort.
   * Otherwise rows are split into consecutive runs equal on every earlier key, and each run is
   * sorted by the new column.
   */
  void sortColumn(int columnIndex, boolean desc) {
    if (this.rows.size() < 2) return;
    for (int i = 0; i < this.sortStack.size(); i++) {
      if ( ( (Integer) this.sortStack.elementAt(i)).intValue() == columnIndex) {
        for (int j = i + 1; j < this.sortStack.size(); j++) {
          int index = ( (Integer) this.sortStack.elementAt(j)).intValue();
          EvalCell cell = (EvalCell) this.header.cells.elementAt(index);
          cell.hasImage = false;
        }
        // setSize(i) drops the column and every later key; their arrows were cleared just above.
        this.sortStack.setSize(i);
      }
    }
    EvalCell cell = (EvalCell) this.header.cells.elementAt(columnIndex);
    cell.hasImage = true;
    cell.useAltImage = desc;
    if (this.sortStack.size() == 0) {
      setSortColumn(columnIndex, desc);
      return;
    }
    String[] texts = ( (TreeRow) this.rows.elementAt(0)).getValues();
    int startRow = 0;
    // With stack [2] and column-2 values A, A, B, B, B, the runs are rows 0..1 and 2..4, and each
    // is sorted on its own.
    for (int i = 1; i < this.rows.size(); i++) {
      String[] nextTexts = ( (TreeRow) this.rows.elementAt(i)).getValues();
      boolean equal = true;
      for (int j = 0; j < this.sortStack.size(); j++) {
        int col = ( (Integer) this.sortStack.elementAt(j)).intValue();
        equal = equal &&
            ( (texts[col] == null && nextTexts[col] == null) ||
             (texts[col] != null && texts[col].equals(nextTexts[col])));
        if (!equal) break;
      }
      // A run that reaches the last row is closed by bumping i, so i - 1 is the last index and the
      // outer loop ends.
      if (equal && i == this.rows.size() - 1) {
        equal = false;
        i++;
      }
      if (!equal) {
        if (i - 1 != startRow)
            sortRange(startRow, i - 1, columnIndex, desc);
        startRow = i;
      }
      texts = nextTexts;
    }
    this.sortStack.addElement(new Integer(columnIndex));
  }

  /**
   * Sorts rows fromRow..toRow inclusive by copying them out, sorting the copy and writing it back.
   */
  void sortRange(int fromRow, int toRow, int columnIndex, boolean desc) {
    Vector range = new Vector();
    for (int i = fromRow; i <= toRow; i++) {
      range.addElement(this.rows.elementAt(i));
    }
    sortRows(range, columnIndex, desc);
    for (int i = fromRow; i <= toRow; i++) {
      this.rows.setElementAt(range.elementAt(i - fromRow), i);
    }
  }

  /**
   * Sorts by building a parallel array of keys and a permutation of positions, sorting both
   * together, then rewriting targetRows from a clone. Reading the clone keeps the original
   * positions valid while targetRows is overwritten.
   */
  void sortRows(Vector targetRows, int columnIndex, boolean desc) {
    Vector rows = (Vector) targetRows.clone();
    int length = rows.size();
    if (length < 2) return;
    int[] indices = new int[length];
    for (int i = 0; i < indices.length; i++) {
      indices[i] = i;
    }
    // Numeric keys use the column's DecimalFormat pattern, with that locale's symbols when a
    // locale is set, or Double.valueOf otherwise. Unparsable cells count as 0 and sort among the
    // zeros.
    if (this.columns[columnIndex].numericSort) {
      double[] values = new double[length];
      DecimalFormat nf = this.columns[columnIndex].inputFormat == null ? null :
          this.columns[columnIndex].locale == null ?
          new DecimalFormat(this.columns[columnIndex].inputFormat) :
          new DecimalFormat(this.columns[columnIndex].inputFormat,
                            new DecimalFormatSymbols(this.columns[columnIndex].locale));
      for (int i = 0; i < values.length; i++) {
        try {
          String value = ( (JCell) ( (TreeRow) rows.elementAt(i)).cells.elementAt(
              columnIndex)).getValue();
          values[i] = nf == null ? Double.valueOf(value).doubleValue() :
              nf.parse(value).doubleValue();
        }
        catch (Exception e) {
          values[i] = 0;
        }
      }
      sortIndices(indices, values, desc);
    }
    else if (this.columns[columnIndex].dateSort) {
      double[] values = new double[length];
      DateFormat df = this.columns[columnIndex].inputFormat == null ? new SimpleDateFormat() :
          this.columns[columnIndex].locale == null ?
          new SimpleDateFormat(this.columns[columnIndex].inputFormat) :
          new SimpleDateFormat(this.columns[columnIndex].inputFormat,
                               this.columns[columnIndex].locale);
      for (int i = 0; i < values.length; i++) {
        try {
          java.util.Date date = df.parse( ( (JCell)
              ( (TreeRow) rows.elementAt(i)).cells.elementAt(columnIndex)).
                                         getValue());
          values[i] = date.getTime();
        }
        catch (Exception e) {
          values[i] = 0;
        }
      }
      sortIndices(indices, values, desc);
    }
    else {
      String[] values = new String[length];
      for (int i = 0; i < values.length; i++) {
        values[i] = ( (JCell) ( (TreeRow) rows.elementAt(i)).cells.elementAt(
            columnIndex)).getValue();
      }
      sortIndicesText(indices, values, desc);

    }
    for (int i = 0; i < length; i++) {
      targetRows.setElementAt(rows.elementAt(indices[i]), i);
    }
    rows = null;
  }

  /**
   * Moves a row that addRow has just appended into sorted position by binary search over rows
   * 0..size-2. type uses compareValues' codes: 0 text, 1 plain number, 2 formatted number, 3 date.
   */
  void insertSorted(TreeRow insertedRow) {
    if (this.sortedHeader == null || this.rows.size() < 2) return;
    int startRow = 0;
    int endRow = this.rows.size() - 2;
    int columnIndex = this.sortedHeader.columnIndex;
    int insertedIndex = rowIndex(insertedRow);
    boolean desc = this.sortDescending;
    int type = 0;
    Format format = null;
    if (this.columns[columnIndex].numericSort) {
      type = 1;
      if (this.columns[columnIndex].inputFormat != null) {
        type = 2;
        format = this.columns[columnIndex].locale == null ? new
            DecimalFormat(this.columns[columnIndex].inputFormat) : new
            DecimalFormat(this.columns[columnIndex].inputFormat, new
                          DecimalFormatSymbols(this.
            columns[columnIndex].locale));
      }
    }
    else if (this.columns[columnIndex].dateSort) {
      type = 3;
      format = this.columns[columnIndex].inputFormat == null ? new SimpleDateFormat() :
          this.columns[columnIndex].locale == null ? new
          SimpleDateFormat(this.columns[columnIndex].inputFormat) : new
          SimpleDateFormat(this.columns[columnIndex].inputFormat,
                           this.columns[columnIndex].locale);
    }
    String str = ( (JCell) insertedRow.cells.elementAt(columnIndex)).getValue();
    // The desc branch expects increasing order. With values 1, 3, 5, 7 and a new 4: it checks 1
    // and 7, then halves, so start goes 0 to 1 and end goes 3 to 2. Once half equals start,
    // moveRow(4, 2) gives 1, 3, 4, 5, 7.
    if (desc) {
      while (true) {
        if (compareValues(str,
                          ( (JCell) ( (TreeRow) this.rows.elementAt(startRow)).
                           cells.elementAt(columnIndex)).getValue(), type,
                          format) < 0) {
          moveRow(insertedIndex, startRow);
          break;
        }
        else if (compareValues(str,
                               ( (JCell) ( (TreeRow) this.rows.elementAt(
            endRow)).cells.elementAt(columnIndex)).getValue(), type, format) >=
                 0) {
          moveRow(insertedIndex, endRow + 1);
          break;
        }
        else {
          int half = (endRow + startRow) / 2;
          if (half == startRow) {
            moveRow(insertedIndex, startRow + 1);
            break;
          }
          else if (compareValues(str,
                                 ( (JCell) ( (TreeRow) this.rows.elementAt(
              half)).cells.elementAt(columnIndex)).getValue(), type, format) >=
                   0) {
            startRow = half;
          }
          else {
            endRow = half;
          }
        }
      }
    }
    else {
      while (true) {
        if (compareValues(str,
                          ( (JCell) ( (TreeRow) this.rows.elementAt(startRow)).
                           cells.elementAt(columnIndex)).getValue(), type,
                          format) >= 0) {
          moveRow(insertedIndex, startRow);
          break;
        }
        else if (compareValues(str,
                               ( (JCell) ( (TreeRow) this.rows.elementAt(
            endRow)).cells.elementAt(columnIndex)).getValue(), type, format) <
                 0) {
          moveRow(insertedIndex, endRow + 1);
          break;
        }
        else {
          int half = (endRow + startRow) / 2;
          if (half == startRow) {
            moveRow(insertedIndex, startRow + 1);
            break;
          }
          else if (compareValues(str,
                                 ( (JCell) ( (TreeRow) this.rows.elementAt(
              half)).cells.elementAt(columnIndex)).getValue(), type, format) <
                   0) {
            startRow = half;
          }
          else {
            endRow = half;
          }
        }
      }
    }
  }

  /**
   * Values that fail to parse stay 0, so "abc" against "-2" in numeric mode compares 0 with -2 and
   * gives 1. In text mode null sorts before any string.
   */
  int compareValues(String v1, String v2, int type, Format format) {
    if (type == 1) {
      double d1 = 0;
      double d2 = 0;
      try {
        d1 = Double.valueOf(v1).doubleValue();
      }
      catch (Exception e) {}
      try {
        d2 = Double.valueOf(v2).doubleValue();
      }
      catch (Exception e) {}
      if (d1 == d2) return 0;
      return d1 < d2 ? -1 : 1;
    }
    else if (type == 2) {
      double d1 = 0;
      double d2 = 0;
      try {
        d1 = ( (DecimalFormat) format).parse(v1).doubleValue();
      }
      catch (Exception e) {}
      try {
        d2 = ( (DecimalFormat) format).parse(v2).doubleValue();
      }
      catch (Exception e) {}
      if (d1 == d2) return 0;
      return d1 < d2 ? -1 : 1;
    }
    else if (type == 3) {
      double d1 = 0;
      double d2 = 0;
      try {
        d1 = ( (SimpleDateFormat) format).parse(v1).getTime();
      }
      catch (Exception e) {}
      try {
        d2 = ( (SimpleDateFormat) format).parse(v2).getTime();
      }
      catch (Exception e) {}
      if (d1 == d2) return 0;
      return d1 < d2 ? -1 : 1;
    }
    if (v1 == null && v2 == null) return 0;
    if (v1 == null) return -1;
    if (v2 == null) return 1;
    return v1.compareTo(v2);
  }

  /**
   * toIndex is a position taken before the removal, so it drops by one when moving down. Moving
   * index 1 to 4 removes it and inserts at 3, just ahead of the row that was at 4.
   */
  void moveRow(int fromIndex, int toIndex) {
    Object insertedRow = this.rows.elementAt(fromIndex);
    this.rows.removeElementAt(fromIndex);
    if (fromIndex < toIndex) toIndex--;
    this.rows.insertElementAt(insertedRow, toIndex);
  }

  /**
   * Sorts the whole keys array, carrying indices along.
   */
  void sortIndices(int[] indices, double[] values, boolean desc) {
    quickSortNumeric(indices, desc, values, 0, values.length - 1);
  }

  /**
   * Quicksort on the middle element as pivot. Every swap moves the values and the indices
   * together, so indices ends as the sorted order of the original positions. The i < r and j > p
   * bounds keep both scans inside the range. With desc true the scans keep smaller values on the
   * left; with desc false they keep larger values on the left.
   */
  void quickSortNumeric(int[] indices, boolean desc, double[] values, int p,
                        int r) {
    int i = p, j = r;
    double tempD;
    int tempX;
    if (r > p) {
      double pivot = values[ (p + r) / 2];
      while (i <= j) {
        if (desc) {
          while (i < r && values[i] < pivot) i++;
        }
        else {
          while (i < r && values[i] > pivot) i++;
        }
        if (desc) {
          while (j > p && values[j] > pivot) j--;
        }
        else {
          while (j > p && values[j] < pivot) j--;
        }
        if (i <= j) {
          tempD = values[i];
          values[i] = values[j];
          values[j] = tempD;
          tempX = indices[i];
          indices[i] = indices[j];
          indices[j] = tempX;
          i++;
          j--;
        }
      }
      if (p < j) {
        quickSortNumeric(indices, desc, values, p, j);
      }
      if (i < r) {
        quickSortNumeric(indices, desc, values, i, r);
      }
    }
  }

  void sortIndicesText(int[] indices, String[] values, boolean desc) {
    quickSortText(indices, desc, values, 0, values.length - 1);
  }

  /**
   * Same partition as the numeric version, comparing with String.compareTo, which orders by UTF-16
   * code unit so upper case sorts before lower case.
   */
  void quickSortText(int[] indices, boolean desc, String[] values, int p,
                     int r) {
    int i = p, j = r;
    String tempD;
    int tempX;
    if (r > p) {
      String pivot = values[ (p + r) / 2];
      while (i <= j) {
        if (desc) {
          while (i < r && values[i].compareTo(pivot) < 0) i++;
        }
        else {
          while (i < r && values[i].compareTo(pivot) > 0) i++;
        }
        if (desc) {
          while (j > p && values[j].compareTo(pivot) > 0) j--;
        }
        else {
          while (j > p && values[j].compareTo(pivot) < 0) j--;
        }
        if (i <= j) {
          tempD = values[i];
          values[i] = values[j];
          values[j] = tempD;
          tempX = indices[i];
          indices[i] = indices[j];
          indices[j] = tempX;
          i++;
          j--;
        }
      }
      if (p < j) {
        quickSortText(indices, desc, values, p, j);
      }
      if (i < r) {
        quickSortText(indices, desc, values, i, r);
      }
    }
  }

  /**
   * y is made relative to the data area. A y exactly on the border between two rows returns the
   * upper row. Points in the header give null because y is then negative.
   */
  TreeRow rowAtY(int y) {
    y = y - getHeaderHeight();
    int visibleHeight = getSize().height - getHeaderHeight();
    int height = 0;
    for (int i = this.firstRow; i < this.rows.size() && height < visibleHeight;
                             i++) {
      TreeRow row = (TreeRow) this.rows.elementAt(i);
      if (y >= height && y <= height + row.height) return row;
      height += row.height;
    }
    return null;
  }

  /**
   * Walks display positions and returns the model column. Frozen columns ignore scrollX. The
   * strict comparisons make the exact divider pixels return -1.
   */
  int columnAtX(int x) {
    int width = 0;
    for (int i = 0; i < this.header.cells.size(); i++) {
      int j = this.visibleColumns[i];
      int dx = i < this.frozenColumns ? 0 : this.scrollX;
      if (x > width + dx && x < width + this.columnWidths[j] + dx) {
        return j;
      }
      width += this.columnWidths[j];
    }
    return -1;
  }

  private int clickCounter;
  /**
   * Time of the previous press; a second press within 300 ms counts as a double click.
   */
  private long lastClickTime;
  /**
   * Row-drag state; the onDrag script gets phase "0" on start, "1" on moves between cells and "2"
   * on release.
   */
  boolean dragging = false;
  String dragRowId;
  int dragColumn = -1;

  /**
   * A press within 300 ms of the last one, with only button 1 held, is taken as a double click.
   * lastClickTime is zeroed so a third press starts afresh.
   */
  public void mousePressed(MouseEvent e) {
    requestFocus();
    if (this.clickCounter-- == 0) this.clickCounter = 7;
    long now = System.currentTimeMillis();
    if (now - this.lastClickTime < 300 && e.getModifiers() == InputEvent.BUTTON1_MASK) {
      this.lastClickTime = 0;
      autoSizeColumn(e);
      return;
    }
    this.lastClickTime = now;
    TreeRow row = rowAtY(e.getY());
    int col = columnAtX(e.getX());
    if (e.getY() < getHeaderHeight()) {
      // A press in the band between the column header and the bottom of the header area hits the
      // input row. It starts an edit there unless onEditCell returns Boolean false.
      if (this.inputRowActive &&
          e.getY() > (this.showHeader ? layoutHelper != null ? layoutHelper.getHeaderHeight() :
                       this.header.height : 0)) { // input row pressed
        if (col > -1) {
          clearSelection();
          commitEdit();
          JCell cell = (JCell) this.inputRow.cells.elementAt(col);
          cell.comboFilled = false;
          cell.fillComboItems();
          Object answer = callEditHandler(0, cell.row.name, cell.columnIndex);
          if (!(answer instanceof Boolean) || ( (Boolean) answer).booleanValue()) {
            this.editingCell = cell;
            this.editingCell.setEdit(true);
          }
        }
        return;
      }
      // When mouseMoved has flagged a divider, the press keeps the pointer x and returns, so
      // dragging resizes instead of pressing the header.
      this.resizeStartX = e.getX();
      if (col < 0 || this.resizingColumn) {
        return;
      }
      // With a multi-line header, only its bottom band is the column row that can be pressed.
      if (layoutHelper != null &&
          e.getY() < layoutHelper.getHeaderHeight() - header.height) {
        return;
      }
      EvalCell cell = (EvalCell) this.header.cells.elementAt(col);
      cell.pressed = true;
      cachedImage = null;
      repaint(0, 0, getSize().width, getHeaderHeight());
      this.pressedHeader = cell;
      this.dragIndex = col;
      if (this.columnDraggable) this.header.startDrag(this.dragIndex,
          e.getX());
      // For a header press, resizeStartX becomes the column's unscrolled left edge, summed over
      // display positions.
      this.resizeStartX = 0;
      for (int i = 0; i < col; i++) {
        this.resizeStartX += this.columnWidths[this.visibleColumns[i]];
      }
    }
    else if (e.getY() > getHeaderHeight() && row != null) {
      if (this.inputRowActive) commitEdit();
      // A right-button press opens the popup instead of selecting.
      if (e.isPopupTrigger() || (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
        showPopup(e.getX(), e.getY());
        return;
      }
      else {
        if (e.getY() > getHeaderHeight() && row != null) {
          if (col > -1) {
            Point p = toCellPoint(e.getPoint());
            JCell cell = (JCell) row.cells.elementAt(col);
            // A click on an editable checkbox is reported as change event 1 and stops there, so it
            // neither selects nor edits.
            if (this.editable && cell.isEditable() && cell.isCheckboxHit(p)) {
              row.fireChanged();
              callEditHandler(1, row.name, col);
              return;
            }
          }
        }
        // Editing starts only on a click on a cell of the row that already has focus, so the first
        // click selects and a second one edits. Paint is held off while the editor is placed, and
        // setPaintEnabled(true) then clears the images.
        if (this.editable && (row != this.focusedRow || col <= -1 || this.editingCell != row.cells.elementAt(col))) {
          commitEdit();
          if (this.editable && row == this.focusedRow && col > -1 && ( (JCell) row.cells.elementAt(col)).isEditable() &&
              !( (JCell) row.cells.elementAt(col)).isCheckbox()) {
            JCell cell = (JCell) row.cells.elementAt(col);
            cell.comboFilled = false;
            cell.fillComboItems();
            Object answer = callEditHandler(0, cell.row.name, cell.columnIndex);
            if (!(answer instanceof Boolean) || ( (Boolean) answer).booleanValue()) {
              this.setPaintEnabled(false);
              this.editingCell = cell;
              this.editingCell.setEdit(true);
              this.setPaintEnabled(true);
              repaint();
            }
          }
        }
        JCell cell = col < 0 ? null : (JCell) row.cells.elementAt(col);
        String link = (cell == null || cell.link == null) ? null : cell.link;
        if (link != null) followLink(link);
        // Shift extends the range from the focused row; Ctrl toggles; a plain click replaces the
        // selection.
        if (this.selectOnClick) {
          int modifiers = e.getModifiers();
          boolean shiftPressed = (modifiers & InputEvent.SHIFT_MASK) == InputEvent.
              SHIFT_MASK;
          if (this.multiSelect && shiftPressed && this.focusedRow != null) {
            selectRange(row);
          }
          else
              setRowSelected(row, (modifiers & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK);
        }
      }
      // onClick gets the row's action text and the model column, or -1 between columns.
      fireRowEvent(row, col);
    }
    else if (this.editable) {
      commitEdit();
    }
  }

  /**
   * Keeps the focused row as the anchor, clears every other selection, then selects the rows
   * between anchor and target. The anchor itself is skipped, since it is still selected. Focused
   * row 5 with target 2 selects 2..4. A target equal to the anchor returns early: the finally
   * block still repaints, but no selection event is sent.
   */
  void selectRange(TreeRow row) {
    this.paintEnabled = false;
    try {
      if (!this.selectedKeys.isEmpty()) {
        Enumeration e = this.selectedKeys.keys();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          TreeRow r = findRow(key);
          if (r != null && r != this.focusedRow) {
            r.setSelected(false);
          }
        }
        this.selectedKeys.clear();
        this.selectedKeys.put(this.focusedRow.name, "");
      }
      int start = rowIndex(this.focusedRow);
      int end = rowIndex(row);
      if (start != end) {
        if (end > start) start++;
        else {
          int temp = end;
          end = start - 1;
          start = temp;
        }
      }
      else return;
      for (int i = start; i <= end; i++) {
        TreeRow r = (TreeRow) this.rows.elementAt(i);
        r.setSelected(true);
        this.selectedKeys.put(r.name, "");
      }
    }
    finally {
      this.paintEnabled = true;
      this.rowsImage = null;
      repaint();
    }
    notifySelectionChanged();
  }

  /**
   * Single-key sort: clears every arrow, makes this column the only key, sorts all rows and passes
   * the column and direction to onSort.
   */
  void setSortColumn(int columnIndex, boolean desc) {
    if (this.sortedHeader != null) {
      this.sortedHeader.hasImage = false;
      this.sortedHeader.useAltImage = false;
    }
    for (int j = 0; j < this.sortStack.size(); j++) {
      int index = ( (Integer) this.sortStack.elementAt(j)).intValue();
      EvalCell cell = (EvalCell) this.header.cells.elementAt(index);
      cell.hasImage = false;
    }
    this.sortStack.removeAllElements();
    this.sortStack.addElement(new Integer(columnIndex));
    this.sortDescending = desc;
    this.sortedHeader = (EvalCell) this.header.cells.elementAt(columnIndex);
    this.sortedHeader.hasImage = true;
    this.sortedHeader.useAltImage = desc;
    sortByColumn(this.sortedHeader.columnIndex, desc);
    evalScript(this.onSort,
               this.sortedHeader.columnIndex + "," + this.sortedHeader.useAltImage);
  }

  /**
   * Clicking the sorted header again flips the direction; any other header starts with desc true.
   * For example, column 2 sorted with desc true gives false on a second click, and a click on
   * column 3 gives true.
   */
  void sortByHeader(int index) {
    EvalCell cell = (EvalCell) this.header.cells.elementAt(index);
    if (this.sortedHeader != null) {
      this.sortDescending = !this.sortedHeader.useAltImage;
    }
    if (this.sortedHeader != cell) {
      this.sortDescending = true;
    }
    setSortColumn(index, this.sortDescending);
  }

  /**
   * Ends a row drag with phase "2". A header press sorts only when the release lands on the same
   * header and no column drag took place; Ctrl adds a sort key.
   */
  public void mouseReleased(MouseEvent e) {
    if (this.dragging) {
      TreeRow row = rowAtY(e.getY());
      String newDragRow = (row == null ? null : row.name);
      int newDragColumn = columnAtX(e.getX());
      this.dragRowId = newDragRow;
      this.dragColumn = newDragColumn;
      callScript(this.onDrag, new Object[] {"2", newDragRow,
                 String.valueOf(newDragColumn), e.getPoint()});
      this.dragging = false;
    }
    if (!this.showHeader || this.pressedHeader == null) return;
    if (this.sortOnClick && !header.dragging) {
      int column = columnAtX(e.getX());
      if (column < 0) return;
      EvalCell cell = (EvalCell) this.header.cells.elementAt(column);
      if (this.columns[column].sortable &&
          pressedHeader == cell) {
        if ( (e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
          toggleSort(column);
        }
        else {
          sortByHeader(column);
        }
      }
    }
    if (this.columnDraggable) {
      this.header.stopDrag(e.getX());
    }
    // The pressed look is cleared and both images are rebuilt, since sorting may have reordered
    // the rows.
    this.pressedHeader.pressed = false;
    cachedImage = null;
    this.rowsImage = null;
    repaint();
    this.pressedHeader = null;
  }

  /**
   * In the column header band the pointer gets the resize cursor within 2 pixels of a column's
   * right edge, and that column is marked for resizing. Over data rows a cell with a link gets the
   * hand cursor. If neither applies, the saved cursor returns and the resize mark is cleared.
   */
  public void mouseMoved(MouseEvent e) {
    boolean showLink = false;
    String linkTarget = null;
    Cursor linkCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    // break head skips the data-row checks once the pointer is known to be in the header.
    head: {
      if (this.showHeader && ( (layoutHelper == null && e.getY() < this.header.height) ||
          (layoutHelper != null && e.getY() < layoutHelper.getHeaderHeight() &&
           e.getY() > layoutHelper.getHeaderHeight() - header.height))) { //hover header area
        linkTarget = null;
        int x = e.getX();
        int width = 0;
        if (this.resizeColumns) {
          for (int i = 0;
               i < this.header.cells.size() && i < this.visibleColumns.length;
               i++) {
            int column = this.visibleColumns[i];
            if (column >= this.columnWidths.length) break;
            width += this.columnWidths[column];
            int dx = i < this.frozenColumns ? 0 : this.scrollX;
            if (x >= width - 2 + dx && x <= width + 2 + dx) {
              showLink = true;
              this.resizingColumn = true;
              this.resizeColumn = column;
            }
          }
        }
        break head;
      }
      TreeRow row = rowAtY(e.getY());
      JCell cell = null;
      int x = e.getX();
      int width = 0;
      if (row != null) {
        for (int i = 0;
             i < this.header.cells.size() && i < this.visibleColumns.length;
             i++) {
          int j = this.visibleColumns[i];
          if (j >= this.columnWidths.length) break;
          int dx = i < this.frozenColumns ? 0 : this.scrollX;
          if (x > width + 2 + dx && x < width + this.columnWidths[j] - 2 + dx) {
            cell = (JCell) row.cells.elementAt(j);
            break;
          }
          width += this.columnWidths[j];
        }
      }
      String link = cell == null ? null : cell.link;
      if (link != null) {
        showLink = true;
        linkCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        linkTarget = cell.link;
      }
      else linkTarget = "";
    }
    if (showLink) {
      setCursor(linkCursor);
    }
    else {
      setCursor(Cursor.getPredefinedCursor(this.cursorType));
      this.resizingColumn = false;
    }
    showStatus(
        "Treetable Applet - Evaluation Version (c) Example Corp Order for $250 at http://vendor.example  Questions: info@vendor.example");
  }

  /**
   * The first drag event sends phase "0" with a point relative to its cell. Later events send
   * phase "1" only when the row or column changes, or when the pointer is outside every column.
   */
  public void mouseDragged(MouseEvent e) {
    if (!this.dragging) {
      this.dragging = true;
      TreeRow row = rowAtY(e.getY());
      String newDragRow = (row == null ? null : row.name);
      int newDragColumn = columnAtX(e.getX());
      this.dragRowId = newDragRow;
      this.dragColumn = newDragColumn;
      callScript(this.onDrag, new Object[] {"0", newDragRow,
                 String.valueOf(newDragColumn), toCellPoint(e.getPoint())});
    }
    else {
      TreeRow row = rowAtY(e.getY());
      String newDragRow = (row == null ? null : row.name);
      int newDragColumn = columnAtX(e.getX());
      if ( (this.dragRowId == null && newDragRow != null) ||
          (this.dragRowId != null && !this.dragRowId.equals(newDragRow)) ||
          this.dragColumn != newDragColumn || newDragColumn == -1) {
        this.dragRowId = newDragRow;
        this.dragColumn = newDragColumn;
        callScript(this.onDrag, new Object[] {"1", newDragRow,
                   String.valueOf(newDragColumn), e.getPoint()});
      }
    }
    if (!this.showHeader) return;
    int x = e.getX();
    // The width changes by the movement since the last event: width 100, start 300 and x 310 give
    // 110. A change that would reach MINWIDTH is refused without updating resizeStartX, so the
    // movement keeps adding up from the last accepted x.
    if (this.resizingColumn) {
      Dimension size = getSize();
      int dw = this.resizeStartX - x;
      int w = this.columnWidths[this.resizeColumn] - dw;
      if (w <= JCell.MINWIDTH) return; // Too small.
      this.columnWidths[this.resizeColumn] = w;
      this.resizeStartX = x;
      this.rowsImage = null;
      this.cachedImage = null;
      updateHorizontalScrollbar();
      repaint(this.layoutHelper == null ? this.resizeStartX -
              this.columnWidths[this.resizeColumn] - 2 : 0, 0, size.width,
              size.height);
    }
    else if (this.columnDraggable && this.pressedHeader != null) {
      header.dragging = true;
      header.setMouseX(x);
      cachedImage = null;
      repaint(0, 0, getSize().width, getHeaderHeight());
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  /**
   * A double click on a divider sets the column to the largest preferred width of its header and
   * every row. Anywhere else in the data area it reports onDoubleClick with the row and column.
   */
  public void autoSizeColumn(MouseEvent e) {
    if (this.showHeader && this.resizingColumn) {
      int width = 0;
      this.columnWidths[this.resizeColumn] = ( (JCell)
          this.header.cells.elementAt(this.resizeColumn)).getPreferredWidth();
      for (int i = 0; i < this.rows.size(); i++) {
        width = ( (JCell) ( (TreeRow) this.rows.elementAt(i)).cells.elementAt(
            this.resizeColumn)).getPreferredWidth();
        if (width > this.columnWidths[this.resizeColumn]) {
          this.columnWidths[this.resizeColumn] = width;
        }
      }
      updateHorizontalScrollbar();
      this.cachedImage = null;
      this.rowsImage = null;
      repaint();
    }
    else {
      if (e.getY() > getHeaderHeight()) {
        TreeRow row = rowAtY(e.getY());
        if (row != null) {
          int column = columnAtX(e.getX());
          notifyDoubleClick(row.name, column);
        }
      }
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void focusLost(FocusEvent e) {
  }

  public void focusGained(FocusEvent e) {
  }

  void fireRowEvent(TreeRow row, int colId) {
    if (row != null) {
      notifyClick(row.action, colId);
    }
  }

  /**
   * Rebuilds the images when an image finishes loading so it appears. Returning true keeps the
   * updates coming.
   */
  public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
    // Repaint once the image has been fully loaded.
    if ( (flags & ALLBITS) != 0) clearImages();
    return true;
  }

  /**
   * Applies the divider double-click rule to every column at once.
   */
  void autoSizeColumns() {
    for (int j = 0; j < this.columnWidths.length; j++) {
      this.columnWidths[j] = ( (JCell) this.header.cells.elementAt(j)).
          getPreferredWidth();
      for (int i = 0; i < this.rows.size(); i++) {
        int width = ( (JCell) ( (TreeRow) this.rows.elementAt(i)).cells.
                     elementAt(j)).getPreferredWidth();
        if (width > this.columnWidths[j]) {
          this.columnWidths[j] = width;
        }
      }
    }
    updateHorizontalScrollbar();
    this.cachedImage = null;
    this.rowsImage = null;
    repaint();
  }

  int getRowCount() {
    return this.rows.size();
  }

  String getCurrentRowId() {
    String result = "";
    if (this.focusedRow != null) result = this.focusedRow.name;
    return result;
  }

  /**
   * rowId must name an existing row; findRow returns null otherwise.
   */
  String getAction(String rowId) {
    return findRow(rowId).getAction();
  }

  void setAction(String rowId, String action) {
    TreeRow row = findRow(rowId);
    row.setAction(action);
  }

  JCell getCell(String rowId, int colId) {
    return (JCell) findRow(rowId).cells.elementAt(colId);
  }

  /**
   * Returns null past the last row; the column must be in range.
   */
  JCell getCellAt(int rowIndex, int colId) {
    if (rowIndex >= rows.size()) return null;
    TreeRow row = (TreeRow) rows.elementAt(rowIndex);
    return (JCell) row.cells.elementAt(colId);
  }

  /**
   * In multi-select mode focus moves to whichever selected row the Hashtable gives first. The
   * selection event fires even when the row was not selected.
   */
  void deselectRow(TreeRow targetRow) {
    if (targetRow == null) return;
    if (!this.multiSelect) {
      targetRow.setSelected(false);
      if (this.focusedRow == targetRow) {
        this.focusedRow = null;
      }
    }
    else if (this.selectedKeys.remove(targetRow.name) != null) {
      targetRow.setSelected(false);
      if (this.focusedRow != null && this.focusedRow == targetRow) {
        this.focusedRow = this.selectedKeys.isEmpty() ? null :
            findRow( (String) this.selectedKeys.keys().nextElement());
      }
    }
    notifySelectionChanged();
  }

  /**
   * Deselects first, so selectedKeys does not keep the name of a row that is gone.
   */
  void removeRow(TreeRow targetRow) {
    if (targetRow == null) return;
    deselectRow(targetRow);
    this.rows.removeElement(targetRow);
    clearImages();
  }

  void removeRowById(String rowId) {
    removeRow(findRow(rowId));
  }

  void removeCurrentRow() {
    removeRow(this.focusedRow);
  }

  boolean rowExists(String rowId) {
    return findRow(rowId) != null;
  }

  /**
   * Joins every row name in display order.
   */
  String joinRowIds(String delim) {
    String result = "";
    for (int i = 0; i < this.rows.size(); i++) {
      if (i != 0) result = result + delim;
      result = result + ( (TreeRow) this.rows.elementAt(i)).name;
    }
    return result;
  }

  /**
   * Selected names come in Hashtable order; with no selection the focused row's name is used, or
   * an empty string.
   */
  String joinSelectedIds(String delim) {
    String result = "";
    if (!this.selectedKeys.isEmpty()) {
      int count = 0;
      Enumeration e = this.selectedKeys.keys();
      while (e.hasMoreElements()) {
        if (count++ != 0) result = result + delim;
        result = result + e.nextElement();
      }
    }
    else {
      result = getCurrentRowId();
    }
    return result;
  }

  void setRowBold(String rowId) {
    TreeRow target = findRow(rowId);
    if (target == null) return;
    target.enableBoldMode();
    repaintRows();
  }

  void setRowNormal(String rowId) {
    TreeRow target = findRow(rowId);
    if (target == null) return;
    target.disableBoldMode();
    repaintRows();
  }

  /**
   * A trailing percent sign is cut off, so "25%" gives 25; an unparsable entry gives 10.
   */
  void parsePercentWidths(String[] stringWidths) {
    if (stringWidths == null || stringWidths.length == 0) return;
    this.columnPercents = new int[stringWidths.length];
    for (int i = 0; i < stringWidths.length; i++) {
      try {
        String s = stringWidths[i];
        int j = s.indexOf("%");
        if (j > -1) s = s.substring(0, j);
        this.columnPercents[i] = Integer.parseInt(s);
      }
      catch (Exception e) {
        this.columnPercents[i] = 10;
      }
    }
  }

  /**
   * The first entry decides the mode: a percent sign there means every entry is a percentage.
   * Pixel entries that fail to parse become 30.
   */
  void parseWidths(String[] stringWidths) {
    if (stringWidths == null || stringWidths.length == 0) return;
    if (stringWidths[0] != null && stringWidths[0].indexOf("%") > -1) {
      parsePercentWidths(stringWidths);
      return;
    }
    this.columnPixels = new int[stringWidths.length];
    for (int i = 0; i < stringWidths.length; i++) {
      try {
        this.columnPixels[i] = Integer.parseInt(stringWidths[i]);
      }
      catch (Exception e) {
        this.columnPixels[i] = 30;
      }
    }
  }

  void setColumnAligns(String[] attrs) {
    this.columnAligns = attrs;
    for (int i = 0; i < rows.size(); i++) {
      TreeRow row = (TreeRow) rows.elementAt(i);
      row.setHorAligns(attrs);
    }
    rowsImage = null;
    repaint();
  }

  void setHeaderAligns(String[] values) {
    if (this.header != null) {
      this.header.setHorAligns(values);
    }
  }

  /**
   * Runs the script text "handler(args)". args must already be script syntax, which is why callers
   * quote ids with escapeScriptText. Failures are printed and ignored.
   */
  void evalScript(String handlerName, String args) {
    if (handlerName == null) return;
    try {
      if (this.javascriptWindow == null) this.javascriptWindow =
            JSObject.getWindow(this.applet);
      this.javascriptWindow.eval(handlerName + "(" + args + ")");
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Calls the handler with Java objects as arguments and returns its result, or null on failure or
   * with no handler. Callers treat only Boolean false as a veto.
   */
  Object callScript(String handlerName, Object[] args) {
    if (handlerName == null) return null;
    Object result = null;
    try {
      if (this.javascriptWindow == null) this.javascriptWindow =
            JSObject.getWindow(this.applet);
      result = this.javascriptWindow.call(handlerName, args);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * A link function takes priority and receives the URL as a quoted string. Otherwise the URL
   * opens in the linkTarget frame, and a bad URL is ignored.
   */
  void openLink(String url) {
    if (this.linkFunc != null) {
      evalScript(this.linkFunc, "\"" + escapeScriptText(url) + "\"");
      return;
    }
    if (this.linkTarget == null || url == null) return;
    try {
      applet.getAppletContext().showDocument(new URL(url),
                                               this.linkTarget);
    }
    catch (Exception e) {}
  }

  void showStatus(String text) {
    if (text == null) return;
    try {
      applet.getAppletContext().showStatus(text);
    }
    catch (Exception e) {}
  }

  /**
   * Swaps the row with the one above it. A missing id leaves i at size, so nothing moves, but the
   * repaint still happens.
   */
  void moveRowUp(String rowId) {
    int i;
    for (i = 0; i < rows.size(); i++) {
      TreeRow row = (TreeRow) rows.elementAt(i);
      if (row.name.equals(rowId)) break;
    }
    if (i > 0 && i < rows.size()) {
      Object tmp = rows.elementAt(i - 1);
      rows.setElementAt(rows.elementAt(i), i - 1);
      rows.setElementAt(tmp, i);
    }
    this.rowsImage = null;
    repaint();
  }

  void moveRowDown(String rowId) {
    int i;
    for (i = 0; i < rows.size(); i++) {
      TreeRow row = (TreeRow) rows.elementAt(i);
      if (row.name.equals(rowId)) break;
    }
    if (i < rows.size() - 1) {
      Object tmp = rows.elementAt(i + 1);
      rows.setElementAt(rows.elementAt(i), i + 1);
      rows.setElementAt(tmp, i);
    }
    this.rowsImage = null;
    repaint();
  }

  /**
   * Stops a text change made by the edit handler from starting another round of this listener.
   */
  boolean textUpdating = false;

  /**
   * Copies the editor text into the cell on every keystroke and reports change event 1.
   */
  public void textValueChanged(TextEvent e) {
    if (this.textUpdating) return;
    this.textUpdating = true;
    try {
      if (this.editingCell == null) {
        return;
      }
      String value = this.editor.getText();
      this.editingCell.value = value;
      callEditHandler(1, this.editingCell.row.name, this.editingCell.columnIndex);
    }
    finally {
      this.textUpdating = false;
    }
  }

  void repaintRows() {
    this.rowsImage = null;
    repaint();
  }

  void repaintAll() {
    this.cachedImage = null;
    repaint();
  }

  /**
   * With neither handler nor items nothing is built; otherwise any old menu is replaced.
   */
  void setPopupMenu(String clickHandler, String initHandler, String[] items) {
    if (initHandler == null && items == null) return;
    createPopupMenu();
    this.onMenuClick = clickHandler;
    this.onMenuInit = initHandler;
    fillPopupMenu(items);
  }

  void createPopupMenu() {
    if (this.popupMenu != null) remove(this.popupMenu);
    this.popupMenu = new PopupMenu();
    popupMenu.addActionListener(this);
    add(this.popupMenu);
  }

  void fillPopupMenu(String[] items) {
    if (this.popupMenu == null) return;
    this.popupMenu.removeAll();
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        this.popupMenu.add(items[i]);
      }
    }
  }

  /**
   * The chosen item's label is the action command passed to onMenuClick, together with the row and
   * column captured at showPopup.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == this.popupMenu) {
      notifyMenuClick(e.getActionCommand(), this.popupRowId, this.popupColumn);
    }
  }

  /**
   * The target is stored before onMenuInit runs, so the handler can fill the menu for it. A
   * Boolean false result suppresses the menu, which is otherwise shown from a PopupThread.
   */
  void showPopup(int x, int y) {
    if (this.popupMenu == null || !this.popupEnabled) return;
    TreeRow row = rowAtY(y);
    this.popupColumn = columnAtX(x);
    this.popupRowId = row == null ? null : row.name;
    Object result = notifyPopup(this.popupRowId, this.popupColumn,
                                new Point(x, y));
    if (result instanceof Boolean && !( (Boolean) result).booleanValue()) {
      return;
    }
    else {
      new PopupThread(this.popupMenu, this, x, y).start();
    }
  }

  public void keyTyped(KeyEvent e) {
  }

  boolean shiftDown = false;

  public void keyReleased(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
      this.shiftDown = false;
    }
  }

  /**
   * onKeyPressed runs first and can veto the key. Then come Ctrl+A, the editor keys, combo
   * type-ahead and arrow keys, and last the grid navigation, which applies only when the panel
   * itself has focus and nothing is being edited.
   */
  public void keyPressed(KeyEvent e) {
    int code = e.getKeyCode();
    Object source = e.getSource();
    if (code == KeyEvent.VK_SHIFT) {
      this.shiftDown = true;
    }
    Object result = notifyKey(e);
    if (result instanceof Boolean && !( (Boolean) result).booleanValue()) {
      return;
    }
    if (code == KeyEvent.VK_A && this.multiSelect && e.isControlDown()) {
      selectAll();
    }
    // Escape restores the original value and edit value before committing, so the commit event
    // reports the unchanged cell.
    if ( (source == this.editor || source == this.comboEditor) &&
        code == KeyEvent.VK_ESCAPE) {
      if (this.editingCell != null) {
        this.editingCell.value = this.editingCell.originalValue;
        this.editingCell.editValue = this.editingCell.originalEditValue;
      }
      commitEdit();
    }
    // Enter reports event 21 with painting held off, then moves the editor to the same column of
    // the next row when enterNavigates is set.
    if (source == this.editor && code == KeyEvent.VK_ENTER) {
      if (this.editingCell == null) {
        return;
      }
      final String editRowId = this.editingCell.row.name;
      final int editColumn = this.editingCell.columnIndex;
      setPaintEnabled(false);
      callEditHandler(21, editRowId, editColumn);
      setPaintEnabled(true);
      if (this.enterNavigates) {
        moveEditor(1, editRowId, editColumn);
      }
      e.consume();
    }
    // Type-ahead in the combo: the key code of a digit or letter equals its ASCII upper-case
    // character, so typing B then R searches for items starting with "BR". The prefix grows only
    // when a match is found; Backspace shortens it.
    if (source == this.comboEditor &&
        ( (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_Z) ||
         (code == KeyEvent.VK_BACK_SPACE))) {
      if (this.editingCell == null) {
        return;
      }
      if (code == KeyEvent.VK_BACK_SPACE &&
          this.typeAhead.length() > 0) {
        this.typeAhead = this.typeAhead.substring(0, this.typeAhead.length() - 1);
      }
      String ta = this.typeAhead;
      if (code != KeyEvent.VK_BACK_SPACE) ta += (char) code;
      int count = this.comboEditor.getItemCount();
      for (int i = 0; i < count; i++) {
        if (this.comboEditor.getItem(i).toUpperCase().startsWith(ta)) {
          this.comboEditor.select(i);
          this.typeAhead = ta;
          this.editingCell.fillComboValue(i);
          callEditHandler(1, this.editingCell.row.name, this.editingCell.columnIndex);
          return;
        }
      }
    }
    if (source == this.comboEditor &&
        (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN)) {
      if (this.editingCell == null) {
        return;
      }
      int index = this.comboEditor.getSelectedIndex() +
          (code == KeyEvent.VK_UP ? -1 : 1);
      if (index >= 0 && index < this.comboEditor.getItemCount()) {
        this.comboEditor.select(index);
        this.typeAhead = this.comboEditor.getItem(index).toUpperCase();
        this.editingCell.fillComboValue(index);
        callEditHandler(1, this.editingCell.row.name, this.editingCell.columnIndex);
      }
    }
    // Every combo key is consumed so the Choice does not also act on it.
    if (source == this.comboEditor) e.consume();
    if (source == this.editor && (code == KeyEvent.VK_UP ||
        code == KeyEvent.VK_DOWN) && this.editingCell != null) {
      moveEditor(code == KeyEvent.VK_UP ? -1 : 1, this.editingCell.
                    row.name, this.editingCell.columnIndex);
    }
    if (source == this && this.editingCell == null) {
      boolean multiple = this.multiSelect && e.isShiftDown();
      if (code == KeyEvent.VK_C && e.isControlDown()) {
        copyToClipboard();
      }
      switch (code) {
        default:
          break;
        case KeyEvent.VK_PAGE_UP:
          pageUp();
          break;
        case KeyEvent.VK_PAGE_DOWN:
          pageDown();
          break;
        case KeyEvent.VK_DOWN:
          moveSelectionDown(multiple);
          break;
        case KeyEvent.VK_UP:
          moveSelectionUp(multiple);
          break;
        case KeyEvent.VK_HOME:
          goHome();
          break;
        case KeyEvent.VK_END:
          goEnd();
          break;
        case KeyEvent.VK_LEFT:
          scrollLeft();
          break;
        case KeyEvent.VK_RIGHT:
          scrollRight();
          break;
        case KeyEvent.VK_ADD:
          scrollHorizontal(true);
          break;
        case KeyEvent.VK_SUBTRACT:
          scrollHorizontal(false);
          break;
      }
    }
  }

  // Moves the editor to the same column of the row above (-1) or below (+1).
  void moveEditor(int direction, String rowId, int columnId) {
    int index = indexOfRow(rowId) + direction;
    if (index < 0 || index >= this.rows.size()) return;
    commitEdit();
    TreeRow row = (TreeRow) this.rows.elementAt(index);
    selectRow(row);
    ensureVisible(index);
    JCell cell = (JCell) row.cells.elementAt(columnId);
    if (cell.isEditable() && !cell.isCheckbox()) {
      cell.comboFilled = false;
      cell.fillComboItems();
      if (canStartEdit(cell)) {
        this.editingCell = cell;
        this.editingCell.setEdit(true);
      }
    }
  }

  /**
   * Builds tab-separated lines of the selected rows, or of the focused row, and hands them to the
   * page's clipboardData through eval. The cells are escaped for a double-quoted script string,
   * and the line end is written as the escape text \r\n so the script turns it into CR LF.
   */
  void copyToClipboard() {
    if (!this.copyEnabled) return;
    String text = "";
    if (!this.selectedKeys.isEmpty()) {
      Enumeration e = this.selectedKeys.keys();
      while (e.hasMoreElements()) {
        TreeRow row = findRow( (String) e.nextElement());
        if (row != null) {
          String[] v = row.getValues();
          for (int i = 0; i < v.length - 1; i++) {
            text = text + escapeScriptText(v[i]) + "\t";
          }
          text = text + escapeScriptText(v[v.length - 1]) + "\\r\\n";
        }
      }
    }
    else {
      TreeRow row = findRow(getCurrentRowId());
      if (row != null) {
        String[] v = row.getValues();
        for (int i = 0; i < v.length - 1; i++) {
          text = text + escapeScriptText(v[i]) + "\t";
        }
        text = text + escapeScriptText(v[v.length - 1]) + "\\r\\n";
      }
    }
    try {
      if (javascriptWindow == null) javascriptWindow =
            JSObject.getWindow(this.applet);
      this.javascriptWindow.eval("clipboardData.setData(\"Text\",\"" + text +
                                 "\")");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Escapes a cell value so it can be placed inside a quoted script string.
  static String escapeScriptText(String value) {
    if (value == null) return "null";
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      switch (ch) {
        case '\\':
          result.append("\\\\");
          break;
        case '"':
          result.append("\\\"");
          break;
        case '\'':
          result.append("\\'");
          break;
        case '\n':
          result.append("\\n");
          break;
        case '\r':
          result.append("\\r");
          break;
        default:
          result.append(ch);
      }
    }
    return result.toString();
  }

  /**
   * With Shift, selectionOffset tracks the moving end relative to the focused anchor: anchor 5 and
   * offset 0 go to index 4 and offset -1, giving range 4..5. Without Shift the row above is
   * selected and onClick fires with column -1.
   */
  void moveSelectionUp(boolean multipleSelected) {
    if (this.focusedRow == null) return;
    if (multipleSelected) {
      int index = rows.indexOf(this.focusedRow) + this.selectionOffset;
      if (index > 0) {
        index = index - 1;
        this.selectionOffset--;
        selectRange( (TreeRow) rows.elementAt(index));
        scrollUpToRow(index);
      }
    }
    else {
      int index = rows.indexOf(this.focusedRow);
      if (index > 0) {
        index = index - 1;
        TreeRow row = (TreeRow) rows.elementAt(index);
        selectRow(row);
        scrollUpToRow(index);
        fireRowEvent(row, -1);
      }
    }
  }

  /**
   * Mirror of moveSelectionUp going down; the last row cannot move further.
   */
  void moveSelectionDown(boolean multipleSelected) {
    if (this.focusedRow == null) return;
    if (multipleSelected) {
      int index = rows.indexOf(this.focusedRow) + this.selectionOffset;
      if (index > -1 && index < rows.size() - 1) {
        index = index + 1;
        this.selectionOffset++;
        selectRange( (TreeRow) rows.elementAt(index));
        scrollToRow(index);
      }
    }
    else {
      int index = rows.indexOf(this.focusedRow);
      if (index > -1 && index < rows.size() - 1) {
        index = index + 1;
        TreeRow row = (TreeRow) rows.elementAt(index);
        this.selectRow(row);
        scrollToRow(index);
        fireRowEvent(row, -1);
      }
    }
  }

  /**
   * Scrolls only when the row is past the last fully visible one. With firstRow 0, nine visible
   * and index 12, the offset is 3 and the scrollbar value becomes 3.
   */
  void scrollToRow(int index) {
    int offset = index - (this.firstRow + getVisibleRowCount());
    if (offset > 0) {
      adjustmentValueChanged(new AdjustmentEvent(this.verticalScrollbar,
          1,
          AdjustmentEvent.BLOCK_INCREMENT,
          this.verticalScrollbar.getValue() + offset));
    }
  }

  /**
   * Scrolls up so the row becomes the first one shown, and only when it is above the view.
   */
  void scrollUpToRow(int index) {
    int offset = index - this.firstRow;
    if (offset < 0) {
      adjustmentValueChanged(new AdjustmentEvent(this.verticalScrollbar,
          1,
          AdjustmentEvent.BLOCK_INCREMENT,
          this.verticalScrollbar.getValue() +
          offset));
    }
  }

  /**
   * Jumps so the row becomes the first one shown, when it lies outside the visible range.
   */
  void ensureVisible(int index) {
    if (index < this.firstRow || index > this.firstRow + getVisibleRowCount()) {
      adjustmentValueChanged(new AdjustmentEvent(this.verticalScrollbar,
          1,
          AdjustmentEvent.BLOCK_INCREMENT, index));
    }
  }

  void scrollLeft() {
    scrollHorizontal(false);
  }

  void scrollRight() {
    scrollHorizontal(true);
  }

  void scrollHorizontal(boolean right) {}

  void goHome() {
    if (this.rows.size() > 0) {
      int index = 0;
      TreeRow r = (TreeRow) this.rows.elementAt(index);
      this.selectRow(r);
      scrollUpToRow(index);
      fireRowEvent(r, -1);
    }
  }

  void goEnd() {
    if (this.rows.size() > 0) {
      int index = this.rows.size() - 1;
      TreeRow r = (TreeRow) this.rows.elementAt(index);
      this.selectRow(r);
      scrollToRow(index);
      fireRowEvent(r, -1);
    }
  }

  /**
   * Moves the selection up by one screen of rows, stopping at the first row.
   */
  void pageUp() {
    if (this.focusedRow == null) return;
    int index = this.rows.indexOf(this.focusedRow) - getVisibleRowCount();
    if (index < 0) index = 0;
    TreeRow row = (TreeRow) this.rows.elementAt(index);
    this.selectRow(row);
    scrollUpToRow(index);
    fireRowEvent(row, -1);
  }

  /**
   * A focused row that is no longer in rows gives index -1, which is treated as 0 before moving
   * down one screen, stopping at the last row.
   */
  void pageDown() {
    if (this.focusedRow == null) return;
    int index = this.rows.indexOf(this.focusedRow);
    if (index < 0) index = 0;
    index += getVisibleRowCount();
    if (index >= this.rows.size()) index = this.rows.size() - 1;
    TreeRow row = (TreeRow) this.rows.elementAt(index);
    selectRow(row);
    scrollToRow(index);
    fireRowEvent(row, -1);
  }

  /**
   * Event 0 asks whether the edit may start. Any answer except Boolean false allows it, including
   * null when no handler is set.
   */
  boolean canStartEdit(JCell cell) {
    Object o = callEditHandler(0, cell.row.name, cell.columnIndex);
    if (o instanceof Boolean && !( (Boolean) o).booleanValue()) {
      return false;
    }
    return true;
  }

  /**
   * Same veto rule with event 10.
   */
  boolean canChangeCell(JCell cell) {
    Object o = callEditHandler(10, cell.row.name, cell.columnIndex);
    if (o instanceof Boolean && !( (Boolean) o).booleanValue()) {
      return false;
    }
    return true;
  }

  /**
   * getCellBounds already includes scrollX, so the cell's x is in panel pixels. A cell at 350 and
   * 100 wide in a 400-pixel panel with a vertical bar is 65 pixels hidden, so the horizontal value
   * grows by 65.
   */
  void scrollToCell(JCell cell) {
    Rectangle bounds = getCellBounds(cell);
    Dimension size = getSize();
    int hiddenWidth = bounds.x + bounds.width -
                      (size.width -
                       (this.verticalScrollbar.isVisible() ? this.scrollbarSize : 0));
    if (bounds.x < 0 || hiddenWidth > 0) {
      int value = this.horizontalScrollbar.getValue();
      int offset = bounds.x < 0 ? bounds.x : hiddenWidth;
      AdjustmentEvent e = new AdjustmentEvent(this.horizontalScrollbar,
                                              1,
                                              AdjustmentEvent.BLOCK_INCREMENT,
                                              value + offset);
      adjustmentValueChanged(e);
    }
  }

  /**
   * Adds an empty label list in the next free slot and returns its index.
   */
  int addList() {
    int index = this.listLabels == null ? 0 : this.listLabels.size();
    setListLabels(new String[] {}, index);
    return index;
  }

  void setListLabels(Object value, int index) {
    if (this.listLabels == null) this.listLabels = new Vector();
    if (index >= this.listLabels.size()) this.listLabels.setSize(index + 1);
    this.listLabels.setElementAt(value, index);
  }

  void setListValues(Object value, int index) {
    if (this.listValues == null) this.listValues = new Vector();
    if (index >= this.listValues.size()) this.listValues.setSize(index + 1);
    this.listValues.setElementAt(value, index);
  }

  int getColumnCount() {
    return this.columns.length;
  }

  /**
   * Reads options such as type=combo,list=1,sorttype=numeric. Keys must be lower case as written;
   * values are compared in upper case. inputformat longer than three characters loses its first
   * and last characters, so {#,##0.00} becomes #,##0.00. The format is stored even when absent,
   * which clears an earlier one.
   */
  void parseColumnOptions(String allOptions, int columnIndex) {
    if (allOptions == null) return;
    Hashtable attributes = parseAttributes(allOptions);
    String type = (String) (attributes.get("type"));
    if (type != null) {
      type = type.toUpperCase();
      if (type.equals("NOEDIT")) {
        this.columns[columnIndex].editType = 0;
      }
      else if (type.equals("FIELD")) {
        this.columns[columnIndex].editType = 1;
      }
      else if (type.equals("COMBO")) {
        this.columns[columnIndex].editType = 2;
      }
    }
    String list = (String) attributes.get("list");
    if (list != null) {
      try {
        this.columns[columnIndex].listIndex = Integer.parseInt(list);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    String sortable = (String) attributes.get("sortable");
    if (sortable != null && sortable.toUpperCase().equals("NO")) {
      this.columns[columnIndex].sortable = false;
    }
    String bgInvert = (String) attributes.get("bg_invert");
    if (bgInvert != null && bgInvert.toUpperCase().equals("NO")) {
      this.columns[columnIndex].bgInvert = false;
    }
    String sortType = (String) attributes.get("sorttype");
    if (sortType != null && sortType.toUpperCase().equals("NUMERIC")) {
      this.columns[columnIndex].numericSort = true;
    }
    if (sortType != null && sortType.toUpperCase().equals("DATE")) {
      this.columns[columnIndex].dateSort = true;
    }
    String inputFormat = (String) attributes.get("inputformat");
    if (inputFormat != null && inputFormat.length() > 3) {
      inputFormat = inputFormat.substring(1, inputFormat.length() - 1);
    }
    this.columns[columnIndex].inputFormat = inputFormat;
    String locale = (String) attributes.get("locale");
    // A four-character locale is split into language and country, so enUS gives language en and
    // country US.
    if (locale != null && locale.length() == 4) {
      this.columns[columnIndex].locale =
          new Locale(locale.substring(0, 2), locale.substring(2));
    }
  }

  /**
   * Splits on commas into key=value pairs; a comma inside the first brace pair is kept. For
   * sorttype=numeric,inputformat={#,##0} the second value is {#,##0}. Parts without an equals sign
   * are dropped, and keys are not trimmed.
   */
  static Hashtable parseAttributes(String text) {
    Hashtable result = new Hashtable();
    text += ",";
    int index;
    String substr;
    index = text.indexOf(",");
    while (index > -1) {
      int open = text.indexOf("{");
      int close = text.indexOf("}");
      if (open > -1 && open < index && close > -1 && close > index) index = close + 1;
      substr = text.substring(0, index);
      text = text.substring(index + 1);
      int equalsIndex = substr.indexOf("=");
      if (equalsIndex != -1) {
        String attValue = substr.substring(equalsIndex + 1);
        result.put(substr.substring(0, equalsIndex), attValue);
      }
      index = text.indexOf(",");
    }
    return result;
  }

  /**
   * Reads the attributes of a tag written as <name a="x" b="y"/>: the text after the first space
   * up to the last />, split on spaces except inside quotes, with the quotes removed and the keys
   * upper-cased. For <row BGCOLOR="#FFFFFF" TEXT="new item"/>, TEXT maps to new item. Text with no
   * space or no /> gives an empty map.
   */
  static Hashtable parseTagAttributes(String text) {
    Hashtable result = new Hashtable();
    int index;
    String substr;
    index = text.indexOf(" ");
    int slashIndex = text.lastIndexOf("/>");
    if (index < 0 || slashIndex < 0) return result;
    text = text.substring(index + 1, slashIndex).trim();
    text += " ";
    index = text.indexOf(" ");
    while (index > 0) {
      int open = text.indexOf("\"");
      int close = text.indexOf("\"", open + 1);
      if (open > -1 && open < index && close > -1 && close > index) index = close + 1;
      substr = text.substring(0, index);
      text = text.substring(index + 1);
      text = text.trim();
      text += " ";
      int equalsIndex = substr.indexOf("=");
      if (equalsIndex != -1) {
        String attValue = substr.substring(equalsIndex + 1);
        int len = attValue.length();
        if (len > 0 && attValue.charAt(0) == '\"')
            attValue = attValue.substring(1, len - 1);
        result.put(substr.substring(0, equalsIndex).toUpperCase(), attValue);
      }
      index = text.indexOf(" ");
    }
    return result;
  }

  /**
   * A combo choice stores the chosen value, reports change event 1 and then commits at once.
   */
  public void itemStateChanged(ItemEvent e) {
    if (e.getItemSelectable() == this.comboEditor &&
        e.getStateChange() == ItemEvent.SELECTED) {
      if (!this.offscreenMode) this.comboEditor.select( (String) e.getItem());
      this.editingCell.fillComboValue(this.comboEditor.getSelectedIndex());
      callEditHandler(1, this.editingCell.row.name, this.editingCell.columnIndex);
      commitEdit();
    }
  }

  /**
   * Starts at -1 and counts rows that fully fit below the header and above the horizontal bar, so
   * the result is one less than the rows shown: a 200-pixel area with 20-pixel rows gives 9. No
   * rows gives 0; a panel too short for one row gives -1.
   */
  int getVisibleRowCount() {
    if (this.rows.size() == 0) return 0;
    int result = -1;
    int y = getSize().height - getHeaderHeight();
    if (this.horizontalScrollbar.isVisible()) {
      y -= this.scrollbarSize;
    }
    for (int i = this.firstRow; i < this.rows.size(); i++) {
      TreeRow row = (TreeRow) this.rows.elementAt(i);
      y -= row.height;
      if (y < 0) break;
      result++;
    }
    return result;
  }

  /**
   * Changes the given point in place into coordinates inside the cell under it and returns it. If
   * x is on no column, only y is converted. Column start 180 with scrollX -50 and x 200 gives 70.
   */
  Point toCellPoint(Point p) {
    int width = 0;
    for (int i = 0; i < this.visibleColumns.length; i++) {
      int j = this.visibleColumns[i];
      int dx = i < this.frozenColumns ? 0 : this.scrollX;
      if (p.x > width + dx && p.x < width + this.columnWidths[j] + dx) {
        p.x -= width + dx;
        break;
      }
      width += this.columnWidths[j];
    }
    p.y -= getHeaderHeight();
    int height = 0;
    int visibleHeight = getSize().height - getHeaderHeight();
    for (int i = this.firstRow; i < this.rows.size() && height < visibleHeight;
                             i++) {
      TreeRow row = (TreeRow) this.rows.elementAt(i);
      if (p.y >= height && p.y <= height + row.height) {
        p.y -= height;
        return p;
      }
      height += row.height;
    }
    return p;
  }

  /**
   * Returns the cell rectangle in panel pixels, or null for a row that is neither a data row nor
   * the active input row. scrollX is added once, at the first non-frozen position. A row above
   * firstRow gets the top of the data area as its y.
   */
  Rectangle getCellBounds(JCell jcell) {
    int x = 0;
    int y = getHeaderHeight();
    int width = columnWidths[jcell.columnIndex];
    int height = jcell.row.height;
    int rowY = indexOfRow(jcell.row.name);
    boolean onInputRow = (this.inputRowActive && this.inputRow == jcell.row);
    if (rowY == -1 && !onInputRow) return null;
    for (int i = this.firstRow; i < rowY; i++) {
      TreeRow row = (TreeRow) this.rows.elementAt(i);
      y += row.height;
    }
    if (onInputRow) y = (this.showHeader ? this.header.height : 0);
    for (int i = 0; i < this.visibleColumns.length; i++) {
      if (i == this.frozenColumns) x += this.scrollX;
      int j = this.visibleColumns[i];
      if (j == jcell.columnIndex) break;
      x += columnWidths[j];
    }
    return new Rectangle(x, y, width, height);
  }

  void copyRowValues(String from, String to) {
    TreeRow sourceRow = findRow(from);
    TreeRow targetRow = findRow(to);
    if (sourceRow == null || targetRow == null) return;
    targetRow.setValuesSafe(sourceRow.getValues());
    repaintRow(targetRow);
  }

  void setHeaderValue(int columnIndex, String value) {
    if (this.header != null && columnIndex < this.header.cells.size()) {
      EvalCell cell = (EvalCell) this.header.cells.elementAt(columnIndex);
      cell.setValue(value);
    }
  }

  String getHeaderValue(int columnIndex) {
    if (this.header != null && columnIndex < this.header.cells.size()) {
      EvalCell cell = (EvalCell) this.header.cells.elementAt(columnIndex);
      return cell.getValue();
    }
    return null;
  }

  /**
   * A layoutHelper replaces the plain header height whatever showHeader says. The input row adds
   * its height plus the focus border: 20 + 20 + 4 gives 44.
   */
  int getHeaderHeight() {
    int result = 0;
    if (this.showHeader) result += this.header != null && this.header.height != 0 ?
          this.header.height : JCell.DEFHEIGHT;
    if (layoutHelper != null) result = layoutHelper.getHeaderHeight();
    if (this.inputRowActive) result += (this.inputRow != null ?
                                        this.inputRow.height : JCell.DEFHEIGHT) +
          this.focusBorderHeight;
    return result;
  }

  Image loadImage(String url) {
    return this.applet.loadImage(url);
  }

  /**
   * Caches by source string. A load that returns null is not cached, so it is tried again on the
   * next request.
   */
  Image getCachedImage(String src) {
    if (src == null) return null;
    Image img = (Image) this.imageCache.get(src);
    if (img == null) {
      img = loadImage(src);
      if (img != null) this.imageCache.put(src, img);
    }
    return img;
  }

  /**
   * Saved so mouseMoved can restore this cursor after the resize or link cursors.
   */
  void setCursorType(int type) {
    this.cursorType = type;
    setCursor(Cursor.getPredefinedCursor(type));
  }

  /**
   * Turning painting back on drops both images and repaints, so changes made while it was off are
   * shown.
   */
  void setPaintEnabled(boolean flag) {
    this.paintEnabled = flag;
    if (flag) clearImages();
  }

  void notifyRowSelect(String rowId, boolean selected) {
    evalScript(this.onRowSelect,
               "\"" + escapeScriptText(rowId) + "\"," + selected);
  }

  /**
   * Event codes used in this class: 0 start edit, 1 value changed, 2 commit, 10 change check, 21
   * Enter. All arguments are passed as strings.
   */
  Object callEditHandler(int eventType, String rowId, int columnIndex) {
    return this.callScript(this.onEditCell,
                           new Object[] {String.valueOf(eventType), rowId,
                           String.valueOf(columnIndex)});
  }

  void notifyDoubleClick(String rowId, int columnIndex) {
    evalScript(this.onDoubleClick,
               "\"" + escapeScriptText(rowId) + "\"," + columnIndex);
  }

  /**
   * action is inserted unquoted, so it must already be a script literal, as with the input row's
   * quoted name.
   */
  void notifyClick(String action, int columnIndex) {
    evalScript(this.onClick, action + "," + columnIndex);
  }

  void notifyMenuClick(String item, String rowId, int columnIndex) {
    this.callScript(this.onMenuClick,
                    new Object[] {item, rowId, String.valueOf(columnIndex)});
  }

  Object notifyPopup(String rowId, int columnIndex, Point pos) {
    return this.callScript(this.onMenuInit,
                           new Object[] {rowId, String.valueOf(columnIndex),
                           pos});
  }

  Object notifyKey(KeyEvent e) {
    return this.callScript(this.onKeyPressed, new Object[] {e});
  }

  void notifySelectionChanged() {
    this.callScript(this.onSelectionChanged, new Object[] {joinSelectedIds(this.separator)});
  }

  void followLink(String url) {
    openLink(url);
  }

  /**
   * Sums the widths of the display positions from the first non-frozen one up to the column's
   * position, limited to max minus the visible amount. With one frozen column, a column at
   * position 3 and widths 100 and 80 at positions 1 and 2, the offset is 180.
   */
  void scrollToColumn(int index) {
    if (index < 0 || index >= this.columnWidths.length ||
        !this.horizontalScrollbar.isVisible()) return;
    int x = 0;
    for (int i = this.frozenColumns; i < this.columnOrder[index]; i++) {
      int j = this.visibleColumns[i];
      x += this.columnWidths[j];
    }
    int max = this.horizontalScrollbar.getMaximum();
    int size = this.horizontalScrollbar.getVisibleAmount();
    if (x > max - size) {
      x = max - size;
    }
    adjustmentValueChanged(new AdjustmentEvent(this.horizontalScrollbar,
        1,
        AdjustmentEvent.UNIT_INCREMENT, x));
  }

  /**
   * Grows every per-column array by one, giving the new column width 50 and its own index in both
   * order maps. Options are parsed once its settings slot exists. The header, the input row and
   * every data row each get a cell before scrolling and images are reset.
   */
  void addColumn(String header, String options) {
    this.columnCount++;
    int[] p = new int[this.columnCount];
    System.arraycopy(this.columnWidths, 0, p, 0, this.columnCount - 1);
    this.columnWidths = p;
    this.columnWidths[this.columnCount - 1] = 50;
    int[] o = new int[this.columnCount];
    System.arraycopy(this.columnOrder, 0, o, 0, this.columnCount - 1);
    this.columnOrder = o;
    this.columnOrder[this.columnCount - 1] = this.columnCount - 1;
    int[] v = new int[this.columnCount];
    System.arraycopy(this.visibleColumns, 0, v, 0, this.columnCount - 1);
    this.visibleColumns = v;
    this.visibleColumns[this.columnCount - 1] = this.columnCount - 1;
    TableSettings[] settings = new TableSettings[this.columnCount];
    System.arraycopy(this.columns, 0, settings, 0, this.columnCount - 1);
    this.columns = settings;
    this.columns[this.columnCount - 1] = new TableSettings();
    parseColumnOptions(options, this.columnCount - 1);
    if (this.header != null) {
      JCell cell = this.header.addCell();
      cell.setValue(header == null ? "" : header);
    }
    if (this.inputRow != null) this.inputRow.addCell();
    Vector rows = getRows();
    int size = rows.size();
    for (int i = 0; i < size; i++) {
      TreeRow row = (TreeRow) rows.elementAt(i);
      row.addNewCell().setValue("");
    }
    onColumnsChanged();
    resetScroll();
    clearImages();
  }

  Vector getRows() {
    return this.rows;
  }

  /**
   * Called after a column is added or removed; it does nothing here, so a subclass can override it
   * to react.
   */
  void onColumnsChanged() {}

  /**
   * The last remaining column cannot be removed. Both order maps go back to identity, so any
   * reordering is lost. Sort keys above the removed column shift down, so stack [1, 4] with column
   * 2 removed becomes [1, 3].
   */
  void removeColumn(int columnIndex) {
    if (columnIndex < 0 || columnIndex >= this.columnCount ||
        this.columnCount == 1) return;
    this.columnCount--;
    int[] widths = new int[this.columnCount];
    if (columnIndex > 0) System.arraycopy(this.columnWidths, 0, widths, 0,
            columnIndex);
    System.arraycopy(this.columnWidths, columnIndex + 1, widths, columnIndex,
                     this.columnCount - columnIndex);
    this.columnWidths = widths;
    this.columnOrder = new int[this.columnCount];
    for (int i = 0; i < this.columnOrder.length; i++) {
      this.columnOrder[i] = i;
    }
    this.visibleColumns = new int[this.columnCount];
    for (int i = 0; i < this.visibleColumns.length; i++) {
      this.visibleColumns[i] = i;
    }
    TableSettings[] settings = new TableSettings[this.columnCount];
    if (columnIndex > 0) System.arraycopy(this.columns, 0, settings, 0, columnIndex);
    System.arraycopy(this.columns, columnIndex + 1, settings, columnIndex,
                     this.columnCount - columnIndex);
    this.columns = settings;
    if (this.sortedHeader != null &&
        this.sortedHeader.columnIndex == columnIndex) {
      this.sortedHeader = null;
    }
    for (int i = this.sortStack.size() - 1; i >= 0; i--) {
      int index = ( (Integer) this.sortStack.elementAt(i)).intValue();
      if (index == columnIndex) this.sortStack.removeElementAt(i);
      else if (index > columnIndex) this.sortStack.setElementAt(new Integer(index - 1), i);
    }
    if (this.header != null) {
      this.header.removeCell(columnIndex);
    }
    if (this.inputRow != null) {
      this.inputRow.removeCell(columnIndex);
    }
    if (this.pressedHeader != null &&
        this.pressedHeader.columnIndex == columnIndex) {
      this.pressedHeader = null;
    }
    Vector rows = getRows();
    int size = rows.size();
    for (int i = 0; i < size; i++) {
      TreeRow row = (TreeRow) rows.elementAt(i);
      row.removeCell(columnIndex);
    }
    onColumnsChanged();
    resetScroll();
    clearImages();
  }

  /**
   * StringTokenizer drops empty tokens, so a$$b gives [a, b]. Each part is trimmed, and null input
   * returns null.
   */
  static String[] splitString(String text) {
    if (text == null) return null;
    Vector parts = new Vector();
    StringTokenizer st = new StringTokenizer(text, delimiter);
    while (st.hasMoreTokens()) {
      parts.addElement(st.nextToken());
    }
    String[] result = new String[parts.size()];
    for (int i = 0; i < parts.size(); i++) {
      result[i] = ( (String) parts.elementAt(i)).trim();
    }
    return result;
  }
}
