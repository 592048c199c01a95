/*
 * Builds a grid control from applet parameters and exposes public methods for page scripts, most
 * of which forward to the TreeTablePanel held in grid. init reads parameters in a fixed order: the
 * delimiter, then restore or XML shortcuts, then headers, createGrid, styles, superheaders, column
 * options, lists and finally the ITEMn rows. start runs init whenever grid is null, and stop
 * evaluates the onStop script and then either parks the grid in the static savedGrids table under
 * the SAVEONRELOAD key or drops it. Most public methods dereference grid directly, so they need
 * init to have run and stop not to have cleared it. The applet also hosts at most one child
 * applet, acting as its AppletStub.
 */
package com.evlaro.treetable;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.Field;
import java.util.Hashtable;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
* This class is a java applet which creates a grid control.
**/
public class JGridApplet extends Applet implements AppletStub
{
    /**
     * Keeps target at the size of the component it listens to; addResizeListener registers it on
     * the applet's parent with the applet itself as target.
     */
    static class ResizeListener extends ComponentAdapter
    {
        private JGridApplet owner;
        Component target;
        /**
         * Re-entry guard: if setSize on target raises another resize event while one is being
         * handled, the nested call returns at once.
         */
        boolean resizing;
        public void componentResized(ComponentEvent e)
        {
            if (resizing)
                return;
            resizing = true;
            Dimension sz = e.getComponent().getSize();

            // Copies the listened component's full size, so the target fills it exactly.
            target.setSize(sz);
            resizing = false;
        }

        ResizeListener (JGridApplet owner)
        {
            this.owner = owner;
			resizing = false;
        }
    }

    /**
     * Null until the first addResizeListener call; its non-null value is what stops a second
     * registration.
     */
    ResizeListener resizeListener;

    // one listener for the applet's life, however often start() runs init() again
    void addResizeListener ()
    {
        if (resizeListener != null)
            return;
        // getParent must already be non-null here, since the listener is attached to the parent
        // container.
        ResizeListener l = resizeListener = new ResizeListener (this);

        l.target = this;
        getParent ().addComponentListener (l);
    }

  /**
   * Set by createGrid or by the restore path in init; stop sets it back to null, which is what
   * makes the next start call init again.
   */
  TreeTablePanel grid;

  /**
   * Static, so one table is shared by every JGridApplet loaded by the same class loader; stop puts
   * a grid in under its SAVEONRELOAD value and init takes it out again, removing the entry so each
   * parked grid is restored once.
   */
  static Hashtable savedGrids = new Hashtable(); /*
   * a kludge that keeps grid objects
   * across applet stop/start.
   */

  String saveKey;


  // this method gets parameters and other settings.
  // then creates display with gathered parameters
  public void init()  // This routine is called just once at applet startup. Use stop/start to return to tab page.
  {
      // Runs before anything else in init, so the applet follows its parent's size on the restore
      // and XML paths too.
      addResizeListener();
      super.init();
      setLayout(new BorderLayout());
      String s = null;
      s = getParameter("DELIM");
      // The delimiter is a static field, so the value stays set for every TreeTablePanel
      // afterwards, including after a stop/start cycle.
      if (s != null)
          TreeTablePanel.delimiter = s;

      // KLUDGE
      // if there's a SAVEONRELOAD parameter,
      // try to get the table model from the static area.
      saveKey = getParameter("SAVEONRELOAD");
      // Restore path: the parked grid is reattached with all its rows and settings, so none of the
      // parameters below are read again.
      if (saveKey != null && savedGrids.get(saveKey)!= null)
      {
          grid = (TreeTablePanel)savedGrids.get(saveKey);
          savedGrids.remove(saveKey);
          grid.applet = this;
          grid.javascriptWindow = null; // we have a new one of these.
          // The images and cached drawing state belong to the previous applet instance and are
          // discarded before the grid is shown again.
          grid.cachedImage = grid.backBuffer = grid.rowsImage = null;
          grid.clearImages ();
          add("Center", grid);
          grid.setVisible (true);
          grid.setEnabled (true);
          grid.requestFocus ();
          grid.validate ();
          setVisible (true);
          setEnabled (true);
          validate ();
          return;
      }
      // loading from XML ?
      s = getParameter ("XMLdoc");
      // With XMLdoc set, every other parameter below is skipped, and the grid is created with no
      // header array.
      if (s != null)
      {
          // the grid exists before the load, so start() does not init() a second time
          createGrid(null);
          add("Center", grid);
          initXML(s);
          return;
      }

      String[] hdr = null;
      int cols = 0;

      s = getParameter("COLUMN_COUNT");  // number of columns
      if (s != null)
      {
          try
          {
              // A non-numeric or non-positive COLUMN_COUNT leaves hdr null; the exception is
              // swallowed and HEADER alone decides the columns.
              cols = Integer.parseInt(s);
              if (cols > 0)
              {
                  hdr = new String[cols];
                  for (int i=0; i<hdr.length; i++) hdr[i] = "";
              }
          }
          catch(Exception e) {}
      }

      s = getParameter ("ROW_HEIGHT"); // minimum height of rows
      if (s != null)
      {
          try
          {
              int n = Integer.parseInt(s);
              // DEFHEIGHT is static, so this minimum row height applies to every JCell from now
              // on.
              if (n > 0)
                  JCell.DEFHEIGHT = n;
          }
          catch(Exception e) {}
      }

      String hdrString = getParameter("HEADER"); // header cells contents
      String[] headers = TreeTablePanel.splitString (hdrString);
      // Merge example: COLUMN_COUNT 3 and a HEADER that splits into A and B give hdr {A, B, ""};
      // extra header values beyond COLUMN_COUNT are dropped.
      if (headers != null && headers.length != 0)
      {
          if (hdr != null) // merging header values
          {
              for (int i=0; i<hdr.length; i++)
                  if (i< headers.length) hdr[i] = headers[i];
          }
          else
              hdr = headers;
      }
          
      // Every style option below writes into grid, so the grid must exist first.
      createGrid(hdr);

      // overall style options
     
      String paramValue = getParameter ("SEL_BGCOLOR");
      if (paramValue != null)
        grid.colors.selectedBgColor = Color.decode(paramValue);
        
      paramValue = getParameter ("SEL_TEXTCOLOR");
      if (paramValue != null)
        grid.colors.selectedTextColor = Color.decode(paramValue);

      paramValue = getParameter("BGCOLOR");
      if (paramValue != null) // table background color
          grid.colors.background = Color.decode(paramValue);
       
      paramValue = getParameter ("HEADERBGCOLOR"); // header background color
      // One colour is given to the empty header cell and to each header cell that exists at this
      // point.
      if (paramValue != null) {
          grid.colors.headerColor = Color.decode(paramValue);
          grid.emptyHeaderCell.bgColor = grid.colors.headerColor;
          for (int i = 0; i < grid.header.cells.size(); i++)
              grid.header.getCell(i).bgColor = grid.colors.headerColor;
      }
       
      // Runs after HEADERBGCOLOR, so per-cell colours from this list are applied on top of the
      // single header colour.
      s = getParameter("HEADER_BGCOLOR");
      if (s != null)
           grid.header.setBgColors(TreeTablePanel.splitString(s));

      s = getParameter ("TEXTCOLOR");
      if (s != null)
          grid.colors.textColor = Color.decode(s);
       
      s = getParameter ("BORDERCOLOR");
      if (s != null)
          grid.colors.borderColor = Color.decode(s);
       
      paramValue = getParameter ("FONT");
      if (paramValue != null)
        grid.colors.font = Font.decode (paramValue);

      paramValue = getParameter ("ZEBRA");
      if (paramValue != null)
      {
           // zebra stays on even if the colours fail to parse. The value is read by position:
           // "#FFFFFF,#EEEEEE" gives even rows chars 0-6, skips char 7 and gives odd rows
           // everything from char 8.
           grid.zebra = true;
           try
           {
               grid.colors.evenRowColor = Color.decode (paramValue.substring (0, 7));
               grid.colors.oddRowColor = Color.decode (paramValue.substring (8));
           }
           catch (Exception e)
           {
               e.printStackTrace();
           }
      }

      paramValue = getParameter ("BG_INVERT");
      if ("0".equals (paramValue))
           grid.bgInvert = false;
       
      paramValue = getParameter("offscreenBuffer");
      if ("1".equals (paramValue))
           grid.offscreenMode = true;
       
      paramValue = getParameter("ENTERASTAB");
      if ("0".equals (paramValue))
           grid.enterNavigates = false;
       
      paramValue = getParameter("THINBORDER");
      // thinBorder is set whenever the parameter is anything but "0", including when it is absent.
      if (! "0".equals (paramValue))
           grid.thinBorder = true;

      // super header rows
      for (int i = 0;;i++)
      {
           // Reads SUPERHEADER0, SUPERHEADER1 and so on, stopping at the first missing index; each
           // row's colspans and extra options use the same index.
           s = getParameter ("SUPERHEADER" + i);
           if (s == null)
               break;
           TreeRow r = grid.createHeader (TreeTablePanel.splitString(s),
                                      TreeTablePanel.splitString(getParameter ("SUPERHEADER_COLSPAN" + i)));
           // additional header options
           String v = getParameter ("SUPERHEADER_HEIGHT" + i);
           // A non-numeric height is not caught here and propagates out of init.
           if (v != null)
               r.height = Integer.parseInt (v);

           v = getParameter ("SUPERHEADER_HORALIGNS" + i);
           if (v != null)
               r.setHorAligns (TreeTablePanel.splitString(v));

           v = getParameter ("SUPERHEADER_FONT" + i);
           if (v != null)
               r.setFonts(TreeTablePanel.splitString(v));

           v = getParameter ("SUPERHEADER_TEXTCOLOR" + i);
           if (v != null)
               r.setTextColors (TreeTablePanel.splitString(v));

           v = getParameter ("SUPERHEADER_BGCOLOR" + i);
           if (v != null)
               r.setBgColors (TreeTablePanel.splitString(v));
      }
       
      grid.justify = getParameter("JUSTIFY") != null; // KLUDGE
      grid.headerFlat = getParameter("HEADER_FLAT") != null; // KLUDGE
       
      // Inverted: the header space is filled unless HIDEHEADERSPACE is present.
      grid.fillHeaderSpace = getParameter("HIDEHEADERSPACE") == null; // KLUDGE

      if (getParameter("MULTISELECT") != null)
          grid.multiSelect = true;

      String hFont = getParameter ("HEADER_FONT");
      if (hFont != null)
      {
          String[] ds = TreeTablePanel.splitString (hFont);
          if (ds != null)
              grid.header.setFonts(ds);
      }

      hFont = getParameter ("HEADER_TEXTCOLOR");
      if (hFont != null)
      {
          String[] ds = TreeTablePanel.splitString (hFont);
          if (ds != null)
              grid.header.setTextColors (ds);
      }

      s = getParameter ("LINK_FUNC");
      grid.linkFunc = s;
      s = getParameter ("LINK_FRAME");
      grid.linkTarget = s;

      s = getParameter ("NOROWSELECT");
      if (s != null)
          grid.selectOnClick = false;

      if (getParameter("HIDE_ON_LOAD") != null)
          grid.setPaintEnabled(false); // the table is not painted

      if (getParameter("NOHEADER") != null) // hide header
      {
          grid.headerLines = 0;
          grid.showHeader = false;
      }

      if (getParameter ("DRAW_GRID") != null) // draw grid
          grid.showLines = true;

      if ((s=getParameter ("INPUT_ROW")) != null)
          grid.setInputStyle (s);

      // Called even when all three parameters are absent, so the grid always receives a popup menu
      // setting.
      grid.setPopupMenu (getParameter ("MENU_ACTION"), getParameter ("MENU_INIT"),
                         TreeTablePanel.splitString (getParameter ("MENU_ITEMS")));

      // Null arguments select the default icon files inside loadCheckboxIcons and loadSortIcons.
      loadCheckboxIcons (getParameter ("ICONCHK0"), getParameter ("ICONCHK1"));
      loadSortIcons (getParameter ("SORT_UP"), getParameter ("SORT_DOWN"));

      // set init widths
      String[] ws = TreeTablePanel.splitString (getParameter ("INITWIDTHS"));
      // Percent widths are parsed first and pixel widths after, so with both given the pixel list
      // is applied last.
      if (ws != null) // percent widths
            grid.parsePercentWidths (ws);

      ws = TreeTablePanel.splitString (getParameter ("INITWIDTHS_PIX"));
      if (ws != null) // pixel widths
            grid.parseWidths (ws);
       
      grid.onClick = getParameter("ONCLICK");
      // EVAL is only consulted when ONCLICK is absent.
      if (grid.onClick == null)
          grid.onClick = getParameter ("EVAL");
      grid.onDoubleClick = getParameter("ONDOUBLECLICK");
      grid.onKeyPressed = getParameter("ONKEYPRESSED");
      grid.onStart = getParameter("ONSTART");
      grid.onStop = getParameter("ONSTOP");
      grid.onEditCell = getParameter("ONEDITCELL");
      grid.onRowSelect = getParameter("ONROWSELECT");
      grid.onSelectionChanged = getParameter("ONSELECTIONCHANGE");
      grid.onSort = getParameter("ONSORT");
      grid.onReady = getParameter("ONREADY");
      grid.onDrag = getParameter("ONDRAG");
      grid.onXmlLoaded = getParameter("ONXMLLOADED");

      if (getParameter ("NOSORT") != null)
          grid.sortOnClick = false;
       
      if (getParameter ("EDITABLE") != null)
          grid.editable = true;
       
		if (getParameter("COLUMN_DRAGGABLE") != null)
           grid.columnDraggable = true;
           
      s = getParameter("ENABLEHTML");
      if (s != null && s.equals("0"))
          grid.enableHtml = false;
       
      if (getParameter("NOCROSSES") != null)
          grid.showBorders = false;

      // parse various column options
      for (int i=0; i<grid.getColumnCount (); i++)
      {
          // parseColumnOptions is called for each column index, with null when COLUMNn is absent.
          s = getParameter ("COLUMN" + String.valueOf(i));
          grid.parseColumnOptions (s, i);
      }

      // copy combo lists (if exist)
      for (int i=0;;i++)
      {
          // LIST indexes must be contiguous: with LIST0, LIST1 and LIST3 set, LIST3 is never read.
          // The LISTVALUES loop below stops the same way.
          s = getParameter ("LIST" + String.valueOf(i));
          if (s == null)
              break;
          grid.setListLabels (TreeTablePanel.splitString (s), i);
      }

      // per-column parameter values
      for (int i=0;;i++)
      {
          s = getParameter ("LISTVALUES" + String.valueOf(i));
          if (s == null)
              break;
          grid.setListValues (TreeTablePanel.splitString (s), i);
      }

      ws = TreeTablePanel.splitString (getParameter ("HOR_ALIGNS"));
      if (ws != null)
          grid.setColumnAligns (ws);

      ws = TreeTablePanel.splitString (getParameter ("HEADER_ALIGNS"));
      if (ws != null)
          grid.setHeaderAligns (ws);

      // Rows are added only after header, column and list setup is complete.
      loadItems();
       
      // sortOnInsert is switched on after loadItems has added the parameter rows.
      s = getParameter("SORT_ON_INSERT");
      if (s != null && s.equals ("1"))
          grid.sortOnInsert = true;

      // The grid is added to the applet only at the end of parameter parsing.
      add("Center", grid);
  }

  /**
   * Replaces any previous grid reference; a null hdr is passed straight to the TreeTablePanel
   * constructor.
   */
  void createGrid(String[] hdr) {
    this.grid = new TreeTablePanel(this, hdr);
  }

  /**
   * Builds one TreeRow for each ITEMn parameter, from ITEM0 up to the first missing index, reading
   * that row's per-item parameters with the same index.
   */
  void loadItems ()
  {
      String itemString, actionString;
      String value;
      int i;

      String s = "";

      // first, let's get AVAILABLE rows in numerical order:
      for (i = 0; ; i++) {
          itemString = "ITEM" + String.valueOf(i);
          s = getParameter(itemString);
          if (s == null)
              break;

          actionString = "ACTION" + String.valueOf(i);

          String selStr = "SELECT" + String.valueOf(i);
          boolean selected = getParameter(selStr) != null;

          TreeRow rw = null;

          // An empty ITEMn value is replaced by its index, so ITEM3="" gives a row named "3".
          if (s.equals(""))
              s = String.valueOf(i); // KLUDGE

          // The ACTIONn value may be null when that parameter is absent.
          rw = new TreeRow(s, grid, getParameter (actionString));

          // set per-item properties
          value = getParameter ("HEIGHT" + String.valueOf(i));
          if (value != null)
              rw.height = Integer.parseInt (value);

          value = getParameter ("TEXT" + String.valueOf(i));
          if (value != null) {
              String[] vals = TreeTablePanel.splitString (value);
              if (vals != null)
                  rw.setValues (vals);
          }

          value = getParameter ("LINK" + String.valueOf(i));
          if (value != null) {
              String[] vals = TreeTablePanel.splitString (value);
              if (vals != null)
                    rw.setLinks (vals);
          }

          value = getParameter ("BGCOLOR" + String.valueOf(i));
          if (value != null) {
              String[] vals = TreeTablePanel.splitString (value);
              if (vals != null)
                  rw.setBgColors (vals);
          }

          value = getParameter ("BGIMAGE" + String.valueOf(i));
          if (value != null) {
              String[] vals = TreeTablePanel.splitString (value);
              if (vals != null)
                  rw.setBgImages (vals);
          }

          value = getParameter ("TEXTCOLOR" + String.valueOf(i));
          if (value != null) {
              String[] vals = TreeTablePanel.splitString (value);
              if (vals != null)
                  rw.setTextColors (vals);
          }

          if (getParameter ("BOLD"+ i) != null)
              rw.boldAll ();

          value = getParameter ("FONT" + String.valueOf(i));
          if (value != null) {
              String[] fns = TreeTablePanel.splitString (value);
              if (fns != null)
                  rw.setFonts(fns);
          }

          value = getParameter ("UNDERLINE" + String.valueOf(i));
          if (value != null) {
              String[] vals = TreeTablePanel.splitString (value);
              if (vals != null)
                  rw.setUnderlines (vals);
          }

          value = getParameter ("STRIKETHROUGH" + String.valueOf(i));
          if (value != null) {
               String[] vals = TreeTablePanel.splitString (value);
               if (vals != null)
                    rw.setStrikeThroughs (vals);
          }

          // USERDATAn is kept as a raw string, while USERDATAXn is parsed into name/value pairs by
          // parseUserData.
          rw.userData = getParameter ("USERDATA" + String.valueOf(i));
          rw.userDataX = parseUserData (getParameter ("USERDATAX" + String.valueOf(i)));

          // The row is added before SELECTn is applied, so setRowSelected works on a row already
          // in the grid.
          grid.addRow(rw);

          if (selected)
              grid.setRowSelected (rw, true);
      }
  }

  public String getAppletInfo() {
    return TreeTablePanel.getVersion();
  }

  public void start() {  // this routine may occur several times
      // grid is null on first start and after every stop, so init runs again then; with
      // SAVEONRELOAD it picks up the parked grid.
      if (grid == null)
        init();
            
      // select the initial row and show it
      String s = getParameter ("SELECTITEM");
      if (s != null)
      {
          // scrollReset is cleared before SELECTITEM is selected and scrolled into view.
          grid.scrollReset = false;
          setSelectedRow (s, false, true);
      }

      // onStart is evaluated after any initial selection has been applied.
      if (grid != null)
          grid.evalScript (grid.onStart, "");
  }

  // User has gone away from this page!
  public void stop() {
      // onStop is evaluated while the grid still has its applet link.
      if (grid != null)
          grid.evalScript (grid.onStop, "");

      // SAVEONRELOAD path: the grid is detached from this applet and its script window before it
      // is parked, then removed from the container so a later init can add it again.
      if (saveKey != null)
      {
          grid.applet = null;
          grid.javascriptWindow = null;
          savedGrids.put(saveKey, grid);
          removeAll (); // kill old peers
          this.grid = null; // loose old object
          return;
      }
      // Without a save key the grid is simply discarded; the next start builds a new one from
      // parameters.
      removeAll ();
      this.grid = null;
  }

  /**
   * Parses name='value' pairs separated by commas into a Hashtable; null input gives null. Trace
   * of "a='x', b='y'": the first '=' is at 1, so name "a" and value "x" (chars 3..3); the comma at
   * 5 moves pos to 6, the next '=' at 8 gives name " b" trimmed to "b", value "y"; no further
   * comma ends the loop.
   */
  static Hashtable parseUserData (String v)
  {
      if (v == null)
          return null;

      Hashtable h = new Hashtable();
      // split to id/value pairs
      // syntax: name = 'value' [, name = 'value'] ...

      try
      {
          for(int pos = 0;;)
          {
              // parse name 
              int eq = v.indexOf ("=", pos+1);

              // parse value
              int q0 = v.indexOf ("'", eq+1);
              int q1 = q0;

              // A quote preceded by a backslash does not close the value; the backslash is kept in
              // the stored value.
              do
                  q1 = v.indexOf ("'", q1+1);
              while (v.charAt (q1-1) == '\\'); // ignore quotes-in-quotes: \'

              // Names are trimmed but values are kept exactly as written between the quotes.
              h.put (v.substring (pos, eq).trim (), v.substring (q0+1, q1));

              // The comma is searched only after the closing quote, so commas inside a quoted
              // value do not split it.
              pos = v.indexOf (",", q1+1);
              if (pos == -1) // reached end
                  break;

              // Any exception, such as a missing closing quote, leaves the loop and returns the
              // pairs parsed so far.
              ++pos;
          }
      }
      catch (Exception e) { } // just return partial result

      return h;
  }


  /*** External API ***/


  /* row manipulation */

  public void addRow (String id, String text, String action)
  {
      // The text argument is split into cell values with TreeTablePanel.splitString before the row
      // is added.
      grid.addRowWithId (id, TreeTablePanel.splitString(text), action);
  }
  public void deleteRow (String id)
  {
      grid.removeRowById (id);
  }

  public JCell cells (String id, int index)
  {
      return grid.getCell (id, index);
  }

  public JCell cells2 (int row, int column)
  {
      return grid.getCellAt (row, column);
  }

  public String getCellValue (String rowId, int columnIndex)
  {
      // Relies on grid.getCell returning a cell for this row id and column.
      return grid.getCell (rowId, columnIndex).getValue ();
  }

  public void setCellValue (String rowId, int columnIndex, String value)
  {
      grid.getCell (rowId, columnIndex).setValue (value);
  }

  public String getSelectedId ()
  {
      return grid.getCurrentRowId();
  }

  public String getSelectedItemIds (String separator)
  {
    return grid.joinSelectedIds (separator);
  }

  public void deleteSelectedItem ()
  {
      grid.removeCurrentRow ();
  }

  public String getAction (String rowId)
  {
      return grid.getAction (rowId);
  }

  public void setAction (String rowId, String action)
  {
      grid.setAction (rowId, action);
  }

  public void setRowTextBold (String rowId)
  {
      grid.setRowBold (rowId);
  }

  public void setRowTextNormal (String rowId)
  {
      grid.setRowNormal (rowId);
  }

  public boolean isItemExists(String id)
  {
      return grid.rowExists (id);
  }

  public String getAllItemIds (String separator)
  {
    return grid.joinRowIds (separator);
  }
  public int getRowsNum ()
  {
      return grid.getRowCount ();
  }
  public void moveRowUp (String rowId)
  {
      grid.moveRowUp (rowId);
  }

  public void moveRowDown (String rowId)
  {
      grid.moveRowDown (rowId);
  }


  /* various inserted applets control */

  public void appletResize (int width, int height)
  {
  }

  /**
   * At most one child applet exists at a time; showApplet replaces it and hideApplet clears it.
   */
  private Applet childApplet;

  /**
   * Loads an applet class by name, places it at the given bounds inside the grid and runs its init
   * and start.
   */
  public void showApplet (String className, int x, int y, int width, int height)
  throws ClassNotFoundException, IllegalAccessException,
         InstantiationException, NoSuchFieldException, JSException
  {
      if (childApplet != null)
        hideApplet();
      Class clazz = Class.forName (className);
      // Class.newInstance needs a public no-argument constructor.
      childApplet = (Applet)clazz.newInstance (); // instantiate

      // connect with javascript if possible
      childApplet.setStub (this);
      // This applet is the child's stub, so the child's getParameter and getCodeBase answer from
      // this applet's own stub, and its appletResize requests reach the empty method above.
      childApplet.setBounds (new Rectangle (x, y, width, height));

      // The child class must declare a public field named jsObject, or NoSuchFieldException is
      // thrown before the child is initialised.
      Field jsField = clazz.getField ("jsObject");
      jsField.set (childApplet, JSObject.getWindow (this));

      // The child is initialised and started before it is added to the grid.
      childApplet.init ();
      childApplet.start ();

      grid.add (childApplet);
  }

  public void hideApplet ()
  {
      // Does nothing when no child is shown; otherwise stops it, removes it from the grid and
      // repaints the area it covered.
      if (childApplet != null)
      {
          childApplet.stop ();
          grid.remove (childApplet);
          childApplet = null;
          repaint (); // erase display
      }
  }

  public java.applet.Applet getChildApplet ()
  {
      return childApplet;
  }

  /* popup menu manipulations */

  public PopupMenu menu ()
  {
      return grid.popupMenu;
  }

  public void menuAdd (String itemName)
  {
      if (grid.popupMenu != null)
          grid.popupMenu.add (itemName);
  }

  public void menuAddSeparator()
  {
      if (grid.popupMenu != null)
          grid.popupMenu.addSeparator();
  }

  public void menuRemoveAll ()
  {
      if (grid.popupMenu != null)
          grid.popupMenu.removeAll ();
  }

  public void menuSetEnabled (int item, int state)
  {
      if (grid.popupMenu != null)
          try
          {
              // Any nonzero state enables the item; an index out of range throws inside the try
              // and is only printed.
              grid.popupMenu.getItem (item).setEnabled (state != 0);
          }
          catch (Exception e)
          {
              e.printStackTrace ();
          }
  }

  /* extended attributes access */

  // per-row userData value
  public String getUserData (String id)
  {
     // Returns null for an unknown id as well as for a row with no userData.
     TreeRow r = grid.findRow (id);
     if (r == null)
         return null;
     return r.userData;
  }

  public void setUserData (String id, String data)
  {
     TreeRow r = grid.findRow (id);
     if (r != null)
         r.userData = data;
  }

  // per-row userData value
  // first parameter is id (must be specified)
  // second parameter is a property name
  public String getUserData (String id, String propertyName)
  {
     TreeRow r = grid.findRow (id);
     // Looks up one property in the map built by parseUserData or setUserDataX; null when the row,
     // the map or the key is missing.
     if (r != null && r.userDataX != null)
         return (String)r.userDataX.get (propertyName);
     return null;
  }

  public String getUserDataX (String id, String propertyName)
  {
      return getUserData (id, propertyName);
  }

  public void setUserData (String id, String propertyName, String value)
  {
     TreeRow r = grid.findRow (id);
     if (r != null)
         r.setUserDataX (propertyName, value);
  }

  public void setUserDataX (String id, String propertyName, String value)
  {
      setUserData (id, propertyName, value);
  }

  public Choice getCombo ()
  {
      return grid.comboEditor;
  }

  /* misc functions */

  // this method is not public!
  Image loadImage (String relativeUrl)
  {
      // The path is resolved against the code base, not the document base.
      return getImage (getCodeBase (), relativeUrl);
  }

  public boolean isEditable ()
  {
      return grid.editable;
  }
  public void setEditable (boolean isEditable)
  {
      // Acts only on a real change; switching editing off first commits any edit in progress.
      if (this.grid.editable != isEditable)
      {
          this.grid.editable = isEditable;
          if (! isEditable)
              this.grid.commitEdit ();
      }
  }

  public void setSelectedRow(String id, boolean exclusive)
  {
      grid.setRowSelected (grid.findRow (id), exclusive);
  }

  public void setSelectedRow(String id, boolean exclusive, boolean scrollVisible)
  {
    // An unknown id returns silently; the index found is used both to fetch the row and to scroll
    // to it.
    int index = grid.indexOfRow(id);
    if (index == -1)
      return;
    TreeRow r = (TreeRow)grid.rows.elementAt (index);
    grid.setRowSelected (r, exclusive);

    if (scrollVisible)
      grid.ensureVisible(index); // scroll so this row is visible.
  }

  public void deselect ()
  {
      grid.clearSelection();
  }

  public void showRow (String id)
  {
	    // Unknown ids (index -1) are ignored.
	    int index = grid.indexOfRow(id);
      if (index > -1)
          grid.ensureVisible(index);
  }

  public void copyRowContent (String srcId, String tgtId)
  {
      grid.copyRowValues (srcId, tgtId);
  }

  /**
   * After new widths are parsed the grid is laid out and its images are cleared; setInitWidths and
   * setHeader follow the same order.
   */
  public void setInitWidthsP (String percentWidthsString)
  {
      grid.parsePercentWidths (TreeTablePanel.splitString (percentWidthsString));
      grid.layoutComponents ();
      grid.clearImages ();
  }

  public void setInitWidths (String pixelWidthsString)
  {
      grid.parseWidths (TreeTablePanel.splitString (pixelWidthsString));
      grid.layoutComponents ();
      grid.clearImages ();
  }

  public void setHeader(String headerString)
  {
      grid.setHeaders (TreeTablePanel.splitString (headerString));
      grid.layoutComponents();
      grid.clearImages ();
  }

  public void setHeaderCol (int index, String colString)
  {
      grid.setHeaderValue (index, colString);
  }

  public String getHeaderCol (int index)
  {
      return grid.getHeaderValue (index);
  }

  public void showContent()
  {
    grid.setPaintEnabled(true);
  }

  public void setPaintEnabled(boolean v)
  {
    grid.setPaintEnabled(v);
  }

  /**
   * Zero or negative counts are ignored; otherwise the headers are replaced by that many empty
   * captions.
   */
  public void setColumnCount(int value)
  {
      if (value > 0)
      {
          String[] hdr = new String[value];
          for (int i=0; i<hdr.length; i++)
              hdr[i] = "";
          grid.setHeaders (hdr);
          grid.layoutComponents ();
          grid.clearImages ();
      }
  }

  public int getRowIndex(String id)
  {
      return grid.indexOfRow (id);
  }

  public void insertRowAt (int index, String id, String text, String action)
  {
      grid.insertRow (index, id, TreeTablePanel.splitString(text), action);
  }

  public boolean isMultiselect ()
  {
    return grid.multiSelect;
  }

  public void setMultiselect (boolean isMultiselect)
  {
    grid.multiSelect = isMultiselect;
  }

  /**
   * Null names fall back to default icon files, loaded relative to the code base through
   * loadImage.
   */
  public void loadCheckboxIcons (String icon0, String icon1)
  {
      if (icon0 == null)
          icon0 = "icons/item_chk0.gif";
      if (icon1 == null)
          icon1 = "icons/item_chk1.gif";

      grid.colors.uncheckedImage = loadImage (icon0);
      grid.colors.checkedImage = loadImage (icon1);
  }

  public void loadSortIcons (String icon0, String icon1)
  {
      if (icon0 == null)
          icon0 = "icons/up.gif";
      if (icon1 == null)
          icon1 = "icons/down.gif";

      grid.colors.headerImage = loadImage (icon0);
      grid.colors.altHeaderImage = loadImage (icon1);
  }

  public int getColumnCount ()
  {
      return grid.getColumnCount ();
  }

  public void enablePopup(boolean enable)
  {
    grid.popupEnabled = enable;
  }

  public String getRowId (int index)
  {
        return grid.getRowId (index);
  }

  public void setCursor (int cursorType)
  {
    grid.setCursorType (cursorType);
  }

  // return array of width values
  public int [] getColWidths ()
  {
      return grid.getColumnWidths ();
  }

  public int getColWidth (int index)
  {
      int [] ws = grid.getColumnWidths ();
      // Out-of-range indexes return -1 instead of throwing.
      if (index < 0 || index >= ws.length)
          return -1;
      return ws[index];
  }

  public void setColWidth(int column, int width)
  {
      // A negative column or width is ignored without any change.
      if (column < 0 || width < 0)
        return;

      grid.setColumnWidth (column, width);
  }

  public void setColResizable(boolean enable)
  {
      grid.resizeColumns = enable;
  }

  public void setColumnProperties (String options, int column)
  {
      grid.parseColumnOptions (options, column);
  }

  // asynchronously load and parse specified XML doc
  public void initXML(String xmlUri)
  {
      // The load runs on a new thread, so this returns before the document has been read; the two
      // methods below pass a mode argument to the same loader.
      Thread thread = new Thread(new JGridXMLLoader (this, xmlUri));
      thread.start ();
  }

  /**
   * Asynchronously load rows from specified XML doc
   */
  public void initXMLRows(String xmlUri)
  {
      Thread thread = new Thread(new JGridXMLLoader (this, xmlUri, 1));
      thread.start ();
  }

  /**
   * Asynchronously append rows from XML doc
   */
  public void addXMLRows(String xmlUri)
  {
      Thread thread = new Thread(new JGridXMLLoader (this, xmlUri, 2));
      thread.start ();
  }

  public String getXML()
  {
      return JGridXMLLoader.toXml (grid);
  }
    
  public void clear ()
  {
      // The only public method here that checks grid for null, so it is harmless after stop.
      if (grid != null)
          grid.resetAll ();
  }

  public void stretchColumnWidths()
  {
      grid.autoSizeColumns ();
  }

  public void setHorAligns (String s)
  {
      String[] ws = TreeTablePanel.splitString (s);
      if (ws != null)
          grid.setColumnAligns (ws);
}

  public void setComboList (String s, int i)
  {
      grid.setListLabels (TreeTablePanel.splitString (s), i);
  }

    // sort by given column
  public void sort (int column, boolean ascending)
  {
    // Both sort calls clear the grid's images after sorting; sortEx passes true for any nonzero
    // direction and false for zero.
    grid.setSortColumn (column, ascending);
    grid.clearImages ();
  }

  public void sortEx (int column, int direction)
  {
    grid.sortColumn (column, direction != 0);
    grid.clearImages ();
  }

  public int getColumnAt (int x) // x-coordinate in client area
  {
    return grid.columnAtX (x);
  }

  public String getRowAt (int y)
  {
      TreeRow r = grid.rowAtY (y);
      // Returns the row's name, or null when no row lies at y.
      if (r == null)
          return null;

      return r.name;
  }

  public void scrollToColumn(int index)
  {
      grid.scrollToColumn (index);
  }

  public void addSuperheader (String captions, String colspans)
  {
      grid.createHeader (TreeTablePanel.splitString (captions), TreeTablePanel.splitString (colspans));
      grid.clearImages ();
  }

  public void addColumn (String caption, String valuesString)
  {
      grid.addColumn (caption, valuesString);
  }

  public void deleteColumn (int index)
  {
      grid.removeColumn (index);
  }

  public void turnEditOff()
  {
      grid.commitEdit();
  }

  public void showInputRow (boolean enable)
  {
      if (enable)
      {
              // Enabling only sets the empty input style when the input row is not already active;
              // disabling cancels it. Either way the grid is laid out again.
              if (! grid.inputRowActive)
                      grid.setInputStyle ("");
      }
      else
              grid.cancelInputRow ();
      grid.layoutComponents();
      grid.clearImages ();
  }
}
