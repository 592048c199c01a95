package com.evlaro.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Representation of table cell
 */

public class JCell {
public static final int ALIGN_CENTER = 0;
public static final int ALIGN_LEFT = 1;
public static final int ALIGN_RIGHT = 2;
public static final int ALIGN_TOP = 3;
public static final int ALIGN_BOTTOM = 4;

public static final int MINWIDTH = 10;
public static int DEFWIDTH = 80;
public static int DEFHEIGHT = 20;
public static final String LF = "~";
protected FontMetrics fontMetrics ;
static int checkboxSize = 11;

protected int margin = 3; 
protected int checkState;
protected int checkboxState = -1;
protected int span = 1;
protected int columnIndex;
protected TreeRow row;
private CellText cellText;
int checkboxX;
protected int horAlign = ALIGN_CENTER;
protected int verAlign = ALIGN_TOP;
protected  Font font;
protected Color bgColor;
protected Color textColor;
protected Color borderColor;
                                            // value of this cell
String value;
String originalValue;
String editValue;
String originalEditValue;
/**
 * Link
 */
String link;

String bgImage;
Image image;                                    
public boolean selected = false;
public boolean editable = true;
public boolean isNumeric = false;
public boolean is_edit = false;
public boolean comboFilled = false;
public boolean strikeThrough = false;
public boolean underline = false;
public boolean borderRight = true;

private int editType = -1;
/**
 * Index in <code>listLabels</code> and/or <code>listValues</code> where 
 * settings are stored
 */
private int comboIndex = -1;


/**
* Creates a cell with an empty value in the given row.
*/
JCell ( TreeRow row ) {
	this(row,"");
}

JCell ( TreeRow row, String value ) {
	this.row = row;
	this.value = value;
	// The cell's column index is the count of cells already in the row when it is created.
	this.columnIndex = this.row != null  && this.row.cells != null ? 
	   this.row.cells.size() : -1;
	this.font = row.table.colors.font;
	this.textColor = row.table.colors.textColor;
	this.bgColor = row.table.colors.bgColor;
	this.borderColor = row.table.colors.borderColor;
}

/**
 * Tests whether this JCell's edit type is set to text edit explicitly or implicitly
 * through its column.
 */
boolean isTextEdit() {
    // editType -1 defers to the column's editType: 1 means text and 2 means combo.
    if (editType == 1 || (editType == -1 && 
            this.row.table.columns[this.columnIndex].editType == 1)) {
        return true;
    } else {
        return false;
    }

}

/**
 * Tests whether this JCell's edit type is set to combo edit explicitly or implicitly
 * through its column.
 */
boolean isComboEdit() {
    if (editType == 2 || (editType == -1 && 
            this.row.table.columns[this.columnIndex].editType == 2)) {
        return true;
    } else {
        return false;
    }
}

int getComboIndex() {
    if (comboIndex > -1) 
        return comboIndex;
    return row.table.columns[this.columnIndex].listIndex;
    
}

/**
 * Set the edit type of this JCell: 1 for a one-line text editor,
 * 2 for a combo box editor.
 * <p>
 * 
 * For creating a combo box, the list of items needs to be set up with 
 * <code>setCombo( String items, String values)</code>
* @param editType 
*/
public void setEditType(int editType) {
    this.editType = editType;
    // A combo entry is allocated only once per cell. Text edit leaves comboIndex at -1, so the
    // column's listIndex is used.
    if (editType == 2 && comboIndex == -1) {
        comboIndex = row.table.addList();
    }
}

/**
 * Set the value of this JCell to the combo item specified by <code>index</code>.
 * @param index index of the item in the combo settings of this JCell.
 */
void fillComboValue(int index) {
    // listLabels holds displayed items and listValues the stored values. editValue ends as the
    // stored value when one exists, otherwise the display item. Indexes beyond an array are
    // ignored.
    if (isComboEdit()) {
        int listIndex =  this.getComboIndex();
        String[] values = null;
        if (listIndex > -1) {
            if (row.table.listLabels != null) {
                values = (String[]) row.table.listLabels.elementAt(listIndex);
                if (values != null && index < values.length)
                    value = editValue = values[index];  
            }
            if (row.table.listValues != null) {
                values = (String[]) row.table.listValues.elementAt(listIndex);
                if (values != null && index < values.length)
                    editValue = values[index];  
            }
        }
    }
}

/**
 * Refills the shared comboEditor and selects the first item equal to value. If value is not among
 * the items, it is appended and selected so the editor always shows the current value.
 */
void fillComboItems() {
    if (isComboEdit()) {
        row.table.comboEditor.removeAll();
        boolean notfound = true;
        int index =  this.getComboIndex();
        if (index > -1 && row.table.listLabels != null) {
            String[] values = (String[]) row.table.listLabels.elementAt(index);
            for (int i = 0; i < values.length; i++) {
                row.table.comboEditor.add(values[i]);
                if (notfound &&  value.equals(values[i])) {
                    notfound = false;
                    row.table.comboEditor.select(row.table.comboEditor.getItemCount()-1);
                }
            }
        }
        if (notfound ) { 
            row.table.comboEditor.add(value);
            row.table.comboEditor.select(row.table.comboEditor.getItemCount()-1);
        }
    }
}

/**
 * Set data values for a combo box.
 * <code>items</code> holds the list of displayed items and <code>values</code>
 * the list of corresponding values.
 * @param items String containing combo items
 * @param values String containing combo values
 */
public void setCombo(String items, String values ) {
    int index =  getComboIndex();
    row.table.setListLabels(TreeTablePanel.splitString(items), index);
    row.table.setListValues(TreeTablePanel.splitString(values), index);

	// When filling fails, comboFilled stays false and showEditor tries again.
	try{
	     fillComboItems();  
	     comboFilled = true;   
	}catch( java.lang.Exception e){
		return;
	}

}

/**
 * Show an editor control (combo box or text entry control) of this JCell over its
  default editor according to the cell type.
 */
void showEditor(Rectangle r )  {
	if (isTextEdit()) {
		// Outside offscreen mode the header height that drawText added is taken off again for
		// every row except the input row.
		if (!row.table.offscreenMode && this.row != row.table.inputRow )
	    	r.y -= row.table.getHeaderHeight();

    	row.table.editor.setText(this.value);	
    	row.table.editor.setBounds(r );
    	row.table.editor.setFont(font);
    	row.table.editor.setVisible(true);
		row.table.editor.requestFocus();
		row.table.editor.selectAll();
	} else if (isComboEdit()) {
		if (!row.table.offscreenMode && this.row != row.table.inputRow )
	    	r.y -= row.table.getHeaderHeight();
		if (!comboFilled)
			fillComboItems();
    	// The combo box is placed one pixel higher than the cell rectangle.
    	row.table.comboEditor.setBounds(r.x, r.y - 1, r.width, r.height);
    	row.table.comboEditor.setVisible(true);
		row.table.comboEditor.requestFocus();
	}
}


/**
 * Reads the image location after the first '=' of an "<img" value. Quoted: `<img src="a.gif">` has
 * '=' at 8 and the last '"' at 15, giving "a.gif". Unquoted: the last character (the '>') is
 * dropped. Returns true once an '=' is found and the image could be had.
 */
boolean loadImage() {
    if (image != null)
        return true;
    if (value != null && value.startsWith("<img")) {
        try {
            int ix = value.indexOf("=");
            if (ix > 0) {
                int ox = 1, ex = value.length() - ox;
                if (value.charAt(ix + 1) == '"'
                        || value.charAt(ix + 1) == '\'') {
                    ox = 2;
                    ex = value.lastIndexOf(value.charAt(ix + 1));
                }
                try {
                    image = row.table.getCachedImage(value.substring(ix + ox,
                            ex));
                } catch (Exception e) {
                }
                return image != null;
            }
        } catch (Exception e) {
        }
    }
    return false;
}

void drawCellImage( Graphics g) {
    Rectangle b = g.getClipBounds();
    int iw = image.getWidth(row.table);
    int ih = image.getHeight(row.table);
    // A size of -1 means the image size is not known yet; the image is then drawn at the clip's
    // top-left. Otherwise it is centered: clip width 80 and image 16 gives x = 32.
    int x = iw == -1 ? 0 : (b.width - iw) / 2;
    int y = ih == -1 ? 0 : (b.height - ih) / 2;
    g.drawImage(image, b.x + x, b.y + y, row.table);
}

/**
 * checkboxState caches the parse: -1 not yet parsed, 0 not a checkbox, 1 checkbox. Example: in
 * `<checkbox state="1"/>` the '=' is at 15 and the last '"' at 18, so the state is "1". Without
 * quotes exactly one digit is read. An unparsable state keeps the previous checkState but still
 * marks the cell as a checkbox.
 */
boolean parseCheckbox() {
    if (checkboxState == 0)
        return false;
    else if (checkboxState == 1)
        return true;
    if (value != null && value.startsWith("<checkbox")) {
        try {
            int ix = value.indexOf("=");
            if (ix > 0) {
                int ox = 1, ex = ix + 2;
                if (value.charAt(ix + 1) == '"'
                        || value.charAt(ix + 1) == '\'') {
                    ox = 2;
                    ex = value.lastIndexOf(value.charAt(ix + 1));
                }
                try {
                    checkState = Integer.parseInt(value.substring(ix + ox, ex));
                } catch (Exception e) {
                }
                checkboxState = 1;
                return true;
            }
        } catch (Exception e) {
        }
    }
    checkboxState = 0;
    return false;
}

/**
 * Draw this JCell using the input graphics context.
 */
void draw( Graphics g , Component c)  {
	Rectangle r = g.getClipBounds() ;
	if (r == null)
		return;
		
	int width = r.width;
	int height = r.height;
	
	
	paintBackground(g, width, height);	
	// Image and text are skipped for clips of 2 px or less, but the border is still painted.
	if (width > 2 && height > 2 ) {
	    if (loadImage()) {
	        drawCellImage(g);
	    } else
		    this.drawText( g,  width,  height );
	}
	paintBorder(g, width, height);
	

}


/**
 * Draw the text of this JCell, or show its editor when the cell is being edited.
 */
void drawText( Graphics g, int width, int height )  {

	Rectangle r = g.getClipBounds(); 
	
	if (is_edit && isEditable()){
			if (row.table.justify)
	                row.setRowHeight(row.height);
		int topY = row.table.getHeaderHeight(); 
		// The active input row is not below the header, so no header offset is added.
		if (row.table.inputRowActive && 
				row.table.inputRow.name.equals(row.name))
			topY = 0;
		showEditor( new Rectangle( r.x + 1 + row.table.getScrollX(), 
			r.y + 1 + topY , r.width-2, r.height - 2)) ; 
			    
	}else{
		// An empty value returns before CellText is rebuilt. The previous cellText, and so its
		// width for getPreferredWidth, stays.
		if (this.value == null || this.value.equals(""))
			return;
	
		// Row height is reset to 20 before CellText is built, so wrapLines can raise it again
		// during this paint.
		if (row.table.justify)
			row.setRowHeight(20);
			
		cellText = new CellText(value, g, new Rectangle(r.x, r.y, width, height),this);
		cellText.paint();
	}
}


/**
 * Return the text color to be applied to the input graphics context.
 */
Color getSelectedTextColor() {
	
	if (selected) {
		// A selected cell's text color is the XOR of the selection color and the text color.
		// Example: 0xFF000080 ^ 0xFF000000 = 0x80. The equal alpha bytes cancel, so the hex string
		// is just "80" and decodes to an opaque 0x000080.
		return Color.decode("#" + Integer.toHexString(row.table.colors.selectedTextColor.getRGB() ^ 
			textColor.getRGB()));
	}
	return textColor;

}


/**
 * Return the background color to be applied to the input graphics context.
 */
Color getBackgroundColor() {	
		
	Color bgc = row.table.zebra ? (row.table.indexOfRow(row.name) % 2 == 0 ? 
		row.table.colors.evenRowColor : row.table.colors.oddRowColor) : bgColor;
		 
	// Striping and selection colors apply only in bgInvert columns, and only when the table has
	// bgInvert set or the cell still has the table's default background. A cell with its own color
	// keeps it.
	if ( row.table.columns[ columnIndex ].bgInvert && (this.row.table.bgInvert || 
		this.bgColor.equals(this.row.table.colors.bgColor))) {
		
		if (selected) {
			return Color.decode( "#" + Integer.toHexString( row.table.colors.selectedBgColor.getRGB() ^ 
			bgc.getRGB() ) );
		
		}

		return bgc;
	}
	
	return bgColor;

}



void paintBackground( Graphics g , int width, int height)  {	

	Rectangle r = g.getClipBounds();	
	// An unselected cell is filled white and then with its color inset by one pixel. That leaves a
	// white top and left edge, or with borderRight off a white right column.
	if (selected || (this.row.table.thinBorder)) {
		g.setColor(getBackgroundColor());	
		g.fillRect(r.x,r.y,width,height);
	} else {
	    g.setColor( Color.white);
	    g.fillRect(r.x,r.y,width,height);
	    g.setColor( getBackgroundColor());
		if (borderRight)
			g.fillRect(r.x+1,r.y+1,width-1, height-1);
		else
			g.fillRect(r.x,r.y,width-1, height);
	}
	if (this.bgImage != null)
	    g.drawImage(row.table.getCachedImage(bgImage), r.x,r.y, row.table);

}

void paintBorder( Graphics g , int width, int height)  {
    Rectangle r = g.getClipBounds();
	if (row.table.showLines) {
	    g.setColor( borderColor);
	    
		g.drawLine( r.x , r.y + height - 1,r.x + width - 1, 
			r.y + height - 1);
		if (borderRight)
			g.drawLine( r.x + width - 1, r.y , r.x + width - 1, 
				r.y + height - 1);			
	}
}


/**
 * A lone "*" leaves the value unchanged. A leading "**" loses one star, so "**5" is stored as
 * "*5".
 */
void setValueFiltered(String value) {
	if (value != null) {
		if (value.equals("*"))
			return;
        if (value.length() > 1 && value.charAt(0) == '*' && 
                value.charAt(1) == '*')
            value = value.substring(1);
	}
	setValueSafe(value);
}

/**
 * Set this JCell's value to the inputted String parameter.
 * @param value String
 */
public void setValueSafe(String value) {

    // For combo cells the incoming value is looked up in listValues, and the display text at the
    // same index in listLabels becomes value. The raw value stays in editValue. Example: values
    // {"1","2"} and items {"One","Two"}: "2" gives value "Two" and editValue "2". If there is no
    // match, value is kept as given.
    if ((this.columnIndex < this.row.table.columns.length) && isComboEdit() ) {
        this.editValue = value;
        int index = this.getComboIndex();
        String[] values = null;
        if (index > -1) {
            int valueIndex = -1;
            if (row.table.listValues != null) {
                values = (String[]) row.table.listValues.elementAt(index);
                if (values != null) {
                    valueIndex = -1;
                    for (int i = 0; i < values.length; i++) {
                        if (value == values[i] || (value != null && value.equals(values[i]))) {
                            valueIndex = i;
                            break;
                        }
                    }
                }
            }
            if (valueIndex != -1 && row.table.listLabels != null) {
                values = (String[]) row.table.listLabels.elementAt(index);
                if (values != null && valueIndex < values.length)
                    value = values[valueIndex];

            }

        }

    }

    this.value = value;
    // The cache is reset first so the new value is parsed again.
    checkboxState = -1;
    parseCheckbox();
    if (this.value != null && this.value.startsWith("<img")) {
        image = null;
        loadImage();
    }
}

public void setValue(String value) {
	setValueSafe( value); 
	cellChanged();
}

public String getValue() {
	// Combo cells report the stored value rather than the displayed item.
	if (isComboEdit()) {
		if (editValue != null)
			return editValue;
		return value;
	} else {
		return value;
	}
}
	
/**
 * Set the link of this cell. A single minus sign disables the link.<br> 
 * @param link java.lang.String
 */
public void setLink(String link) {
	// "-" clears the link.
	if (link != null && link.equals("-"))
		link = null;
	this.link = link;	
}	


/**
 * Return this cell object's link value.
 */
public String getLink() {
	return this.link;
}

/**
 * Set the font of this JCell to bold. The font property is used when presenting the cell. 
 * <P>
 * 		cell.setTextBold() ;
 * @see JCell#setTextItalic
 * @see JCell#setTextNormal
 * @see JCell#setTextPlain
  */
public void setTextBold() {
	// The whole style is replaced, so bold clears italic and the reverse. No change notification
	// is sent.
	font = new Font(font.getName(), Font.BOLD, font.getSize());
}
	
/**
 * Return true if the font of this JCell is bold, otherwise false.
  */
public boolean isTextBold() {
	return font.isBold();
}
	
/**
 * Set the font of this JCell to italic. The font property is used when presenting the cell. 
 * <P>
 * 		cell.setTextItalic() ;
 * @see JCell#setTextBold
 * @see JCell#setTextNormal
 * @see JCell#setTextPlain
  */
public void setTextItalic() {
	font = new Font(font.getName(), Font.ITALIC, font.getSize());
}
	
/**
 * Return true if the font of this JCell is italic, otherwise false.
  */
public boolean isTextItalic() {
	return font.isItalic();
}

/**
 * Set the font of this JCell to be plain. The font property is used when presenting
 * the cell. 
 * <P>
 * 		cell.setTextNormal() ;
 * @see JCell#setTextBold
 * @see JCell#setTextItalic
 * @see JCell#setTextPlain
  */
public void setTextNormal() {
	font = new Font(font.getName(), Font.PLAIN, font.getSize());
}

/**
 * Set the font of this JCell to be plain. The font property is used when presenting
 * the cell. 
 * <P>
 * 		cell.setTextPlain() ;
 * @see JCell#setTextBold
 * @see JCell#setTextItalic
 * @see JCell#setTextNormal
  */
public void setTextPlain() {
	setTextNormal();
}

/**
 * Return true if the font of this JCell is plain, otherwise false.
  */
public boolean isTextPlain() {
	return font.isPlain();
}

/**
 * Set the font of this JCell from <code>fontSpec</code> as accepted by
 * <code>Font.decode</code>, e.g. "&lt;fontname>-&lt;style>-&lt;size>".
  * <P>
  * 		cell.setFont("Arial-bold-14");<br>
  * Results in an Arial font that is bold and 14 points in size 
  */
public void setFont(String fontSpec) {
    font = Font.decode(fontSpec);
    cellChanged();
}

/**
 * Bold italic Arial 12 gives "Arial-bolditalic-12" and plain Arial 12 gives "Arial-12".
 */
static String fontToString(Font font ) {
	return font.getName() + 
		(font.isPlain() ? "" : "-"+ (font.isBold() ? "bold" : "") 
		+ (font.isItalic() ? "italic" : "")) + "-" + font.getSize();
}

/**
 * Return this cell object's font as a <code>fontSpec</code>, in the form: [fontname]-[style]-[size].
 * The style part is omitted for a plain font; bold and italic can be combined.
  */ 
public String getFont() {
	return fontToString(font);
}

/**
 * Set the background color of this JCell. <code>color</code> is decoded with
 * <code>Color.decode</code>, e.g. "#RRGGBB".
  */ 
public void setBgColor(String color) {
	bgColor = Color.decode(color);
	cellChanged();
}

public void setBgImage(String imageLocation) {
    if (this.bgImage == null && (imageLocation == null || imageLocation.trim().length() == 0))
        return;
    bgImage = imageLocation;
    cellChanged();
}

static String colorToString(Color color) {
	// Drops the two alpha digits: opaque 0xFF3366CC gives "#3366cc".
	return "#" + Integer.toHexString(color.getRGB()).substring(2);
}

/**
 * Return this JCell object's background color as a string of the form "#rrggbb".
  */		
public String getBgColor() {
	return colorToString(bgColor);
}

/**
 * Set the text color of this JCell. <code>color</code> is decoded with
 * <code>Color.decode</code>, e.g. "#RRGGBB".
  */ 
public void setTextColor(String color) {
	textColor = Color.decode(color);
	cellChanged();
}

/**
 * Return this JCell's text color as a string of the form "#rrggbb".
 */
public String getTextColor() {
	return colorToString(textColor);
}

public void setSelect( boolean select) {
	selected = select;
}

/**
 * Return the location, width, and height of this JCell.
 */
public Rectangle getBounds() {
	return (row.table.getCellBounds(this));
}

/**
 * Return the preferred width of this JCell.
  */
public int getPreferredWidth() {
    // 4 px padding, plus 15 px for a checkbox, plus the measured text width. Before the first
    // paint the width is estimated at 10 px per character, so "abc" gives 34.
    if (image != null) {
        return image.getWidth(row.table);
    }
	String l = value;
	int w = 4;
	if ( parseCheckbox() ) {
		l = l.substring(l.indexOf(">")+1 );
		w += checkboxSize + 4; 
	}
	return w + ( cellText != null ? cellText.width : l.length() * 10);
}

/**
 * Set horizontal justification of this JCell. <code>horAlignStr</code> is one of: "r" or "R" for right
 * justification; "l" or "L" for left justification; "c" or "C" for center justification. 
 * <P>
 		cell.setHorAlign("C");
 * makes the JCell horizontally centered. 
 * @see JCell#getHorAlign
 * @see JCell#setVerAlign
 * @see JCell#getVerAlign
  */ 
public void setHorAlign(String horAlignStr) {
	if ( horAlignStr == null || horAlignStr.length() == 0) 
		return;

	// Only the first letter counts, in either case. An unknown letter changes nothing and sends no
	// notification.
	int ch = horAlignStr.toLowerCase().charAt(0);

	if (ch == 'r')
		this.horAlign = ALIGN_RIGHT;
	else if (ch == 'l')
		this.horAlign = ALIGN_LEFT;
	else if (ch == 'c')
		this.horAlign = ALIGN_CENTER;
	else return;
	cellChanged();
}

/**
 * Return the horizontal justification of this JCell. One of: "r", "l", or "c".
 * @see JCell#setHorAlign
 * @see JCell#setVerAlign
 * @see JCell#getVerAlign
  */
public String getHorAlign() {
	if ( horAlign == ALIGN_RIGHT) 
		return "r";
	else if ( horAlign == ALIGN_LEFT)
		return "l";
	else if ( horAlign == ALIGN_CENTER) 
		return "c";
	return "";
}

/**
 * Set vertical justification of this JCell. <code>verAlignStr</code> is one of: "t" or "T" for top
 * justification; "b" or "B" for bottom justification; "c" or "C" for center justification.
 * <P>
 		cell.setVerAlign("T");
 * makes the JCell top-justified vertically.
 * @see JCell#getVerAlign
 * @see JCell#setHorAlign
 * @see JCell#getHorAlign
  */ 
public void setVerAlign(String verAlignStr) {
	if ( verAlignStr == null || verAlignStr.length() == 0) 
		return;

	int ch = verAlignStr.toLowerCase().charAt(0);

	if (ch == 't')
		this.verAlign = ALIGN_TOP;
	else if (ch == 'b')
		this.verAlign = ALIGN_BOTTOM;
	else if (ch == 'c')
		this.verAlign = ALIGN_CENTER;
	else return;
	cellChanged();
}

/**
 * Return the vertical justification of this JCell as one of "t", "b", and "c".
 * @see JCell#setVerAlign
 * @see JCell#getHorAlign
 * @see JCell#setHorAlign
  */ 
public String getVerAlign() {
	if ( verAlign == ALIGN_TOP) 
		return "t";
	else if ( verAlign == ALIGN_BOTTOM)
		return "b";
	else if ( verAlign == ALIGN_CENTER) 
		return "c";
	return "";
}

/**
 * Return the numeric flag of this JCell.
  */
public boolean isNumeric() {
	return this.isNumeric;
}


/**
 * Tests if a specified point is inside the clickable boundary of this <code>JCell</code>;
 * a plain cell has none, so this always returns false.
* @param x int x coordinate
 * @param y int y coordinate
 */
public boolean isOpenPoint(int x, int y) {
    return false;
}

boolean isCheckboxHit( Point p ) {
    if (!parseCheckbox())
        return false;
    // Only the x range is checked, with strict bounds. A hit toggles the state as a side effect.
    if (p.x > checkboxX && p.x < checkboxX + checkboxSize) {
        toggleCheckbox();
        return true;
    }
    return false;
}

/**
 * Notify the row that this cell has changed.
 */
public void cellChanged() {
	if (row != null)
		row.notifyUpdate();
}

public boolean isEditable() {
    // A column whose editType is 0 makes all its cells read-only.
    if (editable && row.table.columns[columnIndex].editType != 0)
        return true;
    else
        return false;
}

boolean isInlineEditable() {
    if (isEditable() && !isCheckbox()) 
        return row.table.canChangeCell(this);
    else
        return false;
}

public void setEdit( boolean edit) {
	is_edit = edit;
	// Snapshots value so wasChanged can compare against it after editing.
	originalValue = value;
	originalEditValue = editValue;
	cellChanged();
}

public boolean wasChanged() {
	if (this.value == null) {
		if (originalValue == null)
			return false;
		return true;
	} else if (originalValue != null && originalValue.equals(value))
		return false;
	return true;
}

void refreshCheckboxText() {
    // Rewrites the tag and keeps the text after the first '>'. `<checkbox state="0"/>Done` becomes
    // `<checkbox state="1"/>Done`.
    if (checkboxState == 1)
        value = "<checkbox state=\"" + this.checkState + "\"/>" 
            + value.substring(value.indexOf(">") + 1); 

}

void toggleCheckbox() {
    // 1 - state swaps 0 and 1.
    checkState = 1 - checkState;
    refreshCheckboxText();
}

void setCheckState(int state) {
    if (state == 0 || state == 1) {
        checkState = state;
        refreshCheckboxText();
        cellChanged();
    } else if (state == -1) {
        checkState = state;
        cellChanged();
    }
        
}
int getCheckState() {
    return checkState;
}

public void setChecked(boolean isCheck) {
    setCheckState(isCheck ? 1 : 0);
}
public void setChecked(int checkState) {
    setCheckState(checkState);
}

public boolean isChecked() {
    // Any state other than 0, including -1, counts as checked.
    if (getCheckState() == 0)
        return false;
    else
        return true;
}
public boolean isCheckbox() {
    return parseCheckbox();
}

public void setEditable(boolean editable) {
    this.editable = editable;
}

public void setStrikeThrough(boolean value) {
    strikeThrough = value;
    cellChanged();
}
public boolean isStrikeThrough() {
    return strikeThrough;
}

public void setUnderline(boolean underline) {
    this.underline = underline;
    cellChanged();
}
public boolean isUnderline() {
    return underline;
}

public void removeDecorations() {
    strikeThrough = false;
    underline = false;
    setTextNormal();
    cellChanged();
}

class CellText {

	String text;
	int width;
	int height;
	private Graphics graphics;
	Vector runs = new Vector();

	Vector lines;
	
	private Rectangle bounds;
	private JCell owner;

	CellText(String text, Graphics graphics, Rectangle b, JCell owner) {
		this.text = (text != null ? text : "");
		this.graphics = graphics;
		bounds = b;
		this.owner = owner;
		if (owner.parseCheckbox()) {
		    int ix = this.text.indexOf(">");
		    if (ix > -1) 
		        this.text = (ix + 1 >= this.text.length()) ? "" : 
		            this.text.substring(ix + 1);		    
		}
		parseMarkup();
		// Wrapping also happens when the raw text contains the "~" marker.
		if (owner.row.table.justify || text.indexOf(JCell.LF) > -1)
			wrapLines();
	}

	void parseMarkup() {

		String utext = text.toUpperCase();

		int iLen = utext.length();
		int iOffset = 0;
		int iPos = utext.indexOf("<", iOffset);
		int iCount = 0;

		// Markup is parsed only when the table's enableHtml flag is set. Otherwise the whole text
		// becomes one run and its tags are drawn as written; entities are still decoded.
		if (!owner.row.table.enableHtml)	
			iPos = -1;

		boolean bold = false;
		boolean italic = false;
		boolean underline = false;
		boolean strikeThrough = false;
		String fontName = null;
		String fontSize = null;
		String color = null;

		String sub;

		if (iPos == -1) {
			runs.addElement(new TextRun(text, bold, italic, fontName, fontSize, 
			    color, underline, strikeThrough));// handle null 
		}
		else if (iPos > iOffset) {
			sub = text.substring(iOffset, iPos);

			if (sub.trim().length() > 0)
				runs.addElement(new TextRun(sub, bold, italic, fontName, fontSize, 
				color, underline, strikeThrough));
		}

		while (iPos > -1) {

			int iEndTag = utext.indexOf(">", iPos);
			// A '<' with no '>' after it starts plain text that runs to the end.
			if (iEndTag == -1) {
				runs.addElement(new TextRun(text.substring(iPos), bold, italic, fontName, fontSize,
				    color, underline, strikeThrough));
				break;
			}
			int iEndFunc =  utext.indexOf(" ", iPos);

			if (iEndFunc == -1)
				iEndFunc = iEndTag;

			boolean bOpen = true;
			int iSlash = utext.indexOf("/", iPos);

			// For a closing tag, iPos moves to the slash so the name is read after it.
			if (iSlash == iPos + 1) {
				bOpen = false;
				iPos = iSlash;
			} 


			String func = null;
			boolean linebreak = false;

			// The tag name ends at whichever comes first, '>' or a space.
			if (iEndTag < iEndFunc)
				func =  utext.substring(iPos + 1, iEndTag);
			else
				func = utext.substring(iPos + 1, iEndFunc);

			if ("B".equals(func)) 
				bold = bOpen;

			if ("I".equals(func)) 
				italic = bOpen;

			if ("U".equals(func)) 
				underline = bOpen;

			if ("BR".equals(func)) 
				linebreak = true;

			if ("FONT".equals(func)) {
			    if (bOpen) {
				    // Attributes are cut from the original-case text, so values such as FACE keep
				    // their case.
				    String args = text.substring(iEndFunc + 1, iEndTag);
				    Hashtable hash = parseAttributes(args);

				    Object newf = hash.get("FACE");
				    if (newf != null)
    					fontName = (String)newf;

				    newf = hash.get("SIZE");
					if (newf != null)
					    fontSize = (String)newf;

				    newf = hash.get("COLOR");
					if (newf != null)
					    color = (String)newf;
	            } else {
	                color = null;
	                fontSize = null;
	                fontName = null;
	            }
			}

			iOffset = iEndTag;
			iPos = utext.indexOf("<", iOffset);

			if (iPos == -1)
				iPos = iLen;

			// The run text runs from just after '>' to the next '<' or the end. Whitespace-only
			// text becomes a single space so spacing between tags is kept.
			String t = text.substring(iOffset + 1, iPos);

			if (t.trim().length() == 0) 
				t = " ";

			// A run after a <BR> tag has lineBreak set. wrapLines starts a new line for any run
			// with that flag set, so text after a <BR> tag begins on its own line.
			runs.addElement(new TextRun(t, bold, italic, fontName, fontSize, color, 
				underline, linebreak));

			iPos = utext.indexOf("<", iOffset);
		} 

		graphics.setFont(owner.font);
		FontMetrics fm = graphics.getFontMetrics();
		// Height without descent is used as the baseline offset from the top.
		height = fm.getHeight() - fm.getDescent();
		width = fm.stringWidth(text);
		iCount = runs.size();

		if (iCount > 0) {   
			width = 0;

			for (int j = 0; j < iCount; j++) {
				TextRun r = (TextRun)runs.elementAt(j);
				width += fm.stringWidth(r.text);
			}
		}
	}

	Hashtable parseAttributes(String args) {
	    // The attribute string is wrapped as " args/>" so the tag parser sees a complete tag body.
	    return TreeTablePanel.parseTagAttributes(new StringBuffer(" ").append(args).append("/>").toString());
	}

	void paint() {


		int strPosx = bounds.x;
		int strPosy = bounds.y;		
		int tw = width;	
		int  th = height;
		
		int checkboxWidth = 0;
		
		if (owner.parseCheckbox()) 
		    checkboxWidth = JCell.checkboxSize + (width < 5 ? -width : 2);

		switch (owner.horAlign) {
			case JCell.ALIGN_CENTER: 
				strPosx += (bounds.width - tw - checkboxWidth) / 2;
				break;

			case JCell.ALIGN_LEFT:
				strPosx += owner.margin;
				break;

			case JCell.ALIGN_RIGHT:
				strPosx += bounds.width - tw - checkboxWidth - owner.margin ;
				break;
		}

		switch (owner.verAlign) {
			case JCell.ALIGN_CENTER: 
				// Centered baseline: cell height 20 and text height 12 give 20+12 over 2, plus 1,
				// which is 17.
				strPosy += (bounds.height + th) / 2 + 1;
				break;

			case JCell.ALIGN_TOP:
				strPosy += owner.margin + th ;
				break;

			case JCell.ALIGN_BOTTOM:
				strPosy += bounds.height;
				break;
		}

		int count = runs.size();

		if (count > 0) {		

			Color textColor = owner.getSelectedTextColor();

			if (lines != null) {
				// The block of lines is placed once by the vertical alignment, then each line
				// steps one line height (margin and text height, as wrapLines counts it) down.
				if (owner.verAlign == JCell.ALIGN_CENTER)
					strPosy -= (lines.size() - 1) * (owner.margin + th) / 2;
				else if (owner.verAlign == JCell.ALIGN_BOTTOM)
					strPosy -= (lines.size() - 1) * (owner.margin + th);
				for (int l = 0; l < lines.size(); l++) {
					TextLine tl = (TextLine)lines.elementAt(l);
					tw = tl.width;
					th = height;
					strPosx = bounds.x;
					switch (owner.horAlign) {
						case JCell.ALIGN_CENTER: 
							strPosx += (bounds.width - tw - checkboxWidth) / 2;
							break;
			
						case JCell.ALIGN_LEFT:
							strPosx += owner.margin;
							break;
			
						case JCell.ALIGN_RIGHT:
							strPosx += bounds.width - tw - checkboxWidth - owner.margin;
							break;
					}
					if (owner.parseCheckbox()) {
						if (l == 0)
							drawCheckbox(strPosx);
						strPosx += checkboxSize + 2;
					}
	    			for (int i = 0; i < tl.runs.size(); i++) {
						TextRun tr = (TextRun)tl.runs.elementAt(i);
						Font f = runFont(tr);
						graphics.setFont(f);
						FontMetrics fm = graphics.getFontMetrics();
	    				Color c = textColor;
	    				if (tr.color != null) {
	        				try { c = Color.decode(tr.color); } catch (Exception ce) {}
	    				}
	    				graphics.setColor(c);
	    				int dx = fm.stringWidth(tr.text);
	    				graphics.drawString(tr.text, strPosx, strPosy);
	    				drawLines(tr, strPosx, strPosy, dx);
	    				strPosx += dx;
	    			}
	    			strPosy += owner.margin + th;
	    		}
			} else {
				if (owner.parseCheckbox()) {
				    drawCheckbox(strPosx);
				    strPosx += checkboxSize + 2;
				}
				for (int i = 0; i < count; i++) {
					TextRun r = (TextRun)runs.elementAt(i);
					Font f = runFont(r);
					graphics.setFont(f);
					FontMetrics fm = graphics.getFontMetrics();
					Color c = textColor;
					if (r.color != null) {
					    try { c = Color.decode(r.color); } catch (Exception ce) {}
					}
					graphics.setColor(c);
					int dx = fm.stringWidth(r.text);
				
					graphics.drawString(r.text, strPosx, strPosy);
					drawLines(r, strPosx, strPosy, dx);
					strPosx += dx;
				}
			}
		} else {

			graphics.setColor(owner.getSelectedTextColor());
			graphics.setFont(owner.font);
			graphics.drawString(text, strPosx, strPosy);

		}

		// The graphics color is left at the cell's text color after painting.
		graphics.setColor(owner.getSelectedTextColor());

	}

	void drawCheckbox(int x) {
	    Image im = (owner.checkState == 0) ? owner.row.table.colors.uncheckedImage : 
	        owner.row.table.colors.checkedImage;
	    graphics.drawImage(im, x, bounds.y + bounds.height/2 -
	            checkboxSize / 2, owner.row.table);
	    // Stored relative to the cell's left edge for isCheckboxHit.
	    owner.checkboxX = x - bounds.x;
	}

	void drawLines(TextRun r, int x, int y, int dx) {
		// A link or cell-level underline underlines every run.
		if ( r.underline || owner.link != null || owner.underline)
			graphics.drawLine( x, y + 1, x + dx, y + 1);

		if ( owner.strikeThrough) {
		    y = y - height / 2 + 1;
			graphics.drawLine( x, y, x + dx, y);
		}
	}

	Font runFont(TextRun r) {

	    Font defFont = this.owner.font;
        // The run style only adds to the cell font. A bold or italic cell font cannot be made
        // plain by markup.
        int style = defFont.isBold() ? Font.BOLD : 0;

        String fontName = defFont.getName();
        if (r.fontName != null)
            fontName = r.fontName;

        style |= (r.bold ? Font.BOLD : 0);
        style |= (defFont.isItalic() ? Font.ITALIC : 0);
        style |= (r.italic ? Font.ITALIC: 0);
		int size = defFont.getSize();
		
		if (r.fontSize != null) {
			try {
    			int requestedSize = Integer.parseInt(r.fontSize);
    			// A SIZE attribute of n adds 2*(n-1) points to the cell font size. Base 12 gives
    			// 12 with SIZE 1 and 16 with SIZE 3. A non-numeric size is ignored.
    			size += 2 * (requestedSize - 1);
			} catch (Exception ne) {}
		}
	    return new Font(fontName, style , size);
	    
	}
	
 
	void wrapLines() {

		lines = new Vector();
		// Available width is the cell width minus both margins; 80 gives 74.
		int cx = bounds.width - 2 * owner.margin;
		int len = runs.size();
		int wid = 0;
		TextLine curLine = new TextLine();
		lines.addElement(curLine);

		TextRun r;	

		for (int i = 0; i < len; i++) {
			r = (TextRun)runs.elementAt(i);

			int fw ;

			while (true) {
				Font f = runFont(r);
				FontMetrics fm = graphics.getFontMetrics(f);

				fw = fm.stringWidth(r.text);

				if (r.lineBreak) {
					wid = 0;
					curLine = new TextLine();
					lines.addElement(curLine);
				}

				// The run is split when it overflows the remaining width or contains the "~"
				// line-break marker.
				if (wid + fw > cx || r.text.indexOf(JCell.LF) > -1) {
					// An overflowing whitespace-only run is dropped, not carried to the next line.
					if (r.text.trim().length() == 0) 
						break;

			
					String[] split = splitLine( r.text, fm, cx - wid);

                // Line break inside the run. It could be embedded "~" or run width
                // > table width.				    
					if (split[2] != null) {
						TextRun r0 = r.copy();
						TextRun r1 = r.copy();
						r0.text = split[0];
						r1.text = split[1];
						// the rest already starts on its new line
						r1.lineBreak = false;
						curLine.addRun(r0, fm.stringWidth(r0.text));
						wid = 0;
						curLine = new TextLine();
						lines.addElement(curLine);
						r = r1;
					} else if (wid != 0) {
						wid = 0;
						curLine = new TextLine();
						lines.addElement(curLine);
					} else {
						// The run cannot be split and the line is empty, so it is placed anyway
						// and overflows. A following line is opened only if more runs remain.
						curLine.addRun(r,fw);
						if (i < len - 1){
							wid = 0;
							curLine = new TextLine();
							lines.addElement(curLine);
						}
						break;
					}
				} else {
					curLine.addRun(r,fw);
					wid += fw;
					break;
				}
			}
			// Row height is recomputed after every run. Example: margin 3, text height 12, two
			// lines gives (3+12)*2 + 6 = 36.
			int iHeight = (owner.margin + height) * lines.size() + JCell.this.margin * 2;
			owner.row.setRowHeight(iHeight);
		}
		return;
	}

	/**
	* Splits the input line in two parts
	* The length of the first part will be less or equal to cx,
	* except for the fact when the string cannot be wrapped.
	* The last component of the return array will be set to null
	* if the string cannot be wrapped.
	**/
	String[] splitLine(String source, FontMetrics fm, int cx) {

		String s = source;
		String left = "";
		int wid = 0;
		boolean bOk = true;
		
		// A "~" marker always splits at its first occurrence, and the marker itself is dropped.
		int iPos = source.indexOf(JCell.LF);
		if (iPos > -1) {
			return new String[] { source.substring(0, iPos), 
				source.substring(iPos + JCell.LF.length()), "1"};				
		} else {
			int iSpacePos = 0;
			while (true) {
				wid = fm.stringWidth(s);
				if (wid <= cx) {
					break;
				} else {
					// Words are moved from the end until the rest fits. "aa bb cc" may become "aa
					// bb" and " cc"; the moved part keeps its leading space. A space at index 0 is
					// not a break point, so such text counts as unsplittable and the third element
					// is null.
					iSpacePos = s.lastIndexOf(" ");

					if (iSpacePos > 0) {
						String r = s.substring(iSpacePos);
						left = r + left;
						s = s.substring( 0, iSpacePos);
					} else {
						bOk = false;
						break;
					}
				}
			}
		}
		return new String[] { s, left, ( bOk ? "1" : null ) };
	}
 
}



class TextRun {
	String text;
	String fontName;
	String fontSize;
	String color;
	boolean bold, italic, underline, lineBreak ;

	TextRun(String t, boolean b, boolean i, String ffont, String fsize,
		String col, boolean u, boolean s)  {
		text= decodeEntities(t);
		bold = b;
		italic = i;
		fontName = ffont;
		fontSize = fsize;
		color = col;
		underline = u;
		lineBreak = s;
	}
	TextRun copy( ) {
		return new TextRun(text, bold, italic, fontName, fontSize, color, underline,
			lineBreak);
	}
	String decodeEntities( String source) {
	    String olt = "&lt;", lt = "<";
	    int index = source.indexOf(olt);
	    while (index != -1) {
            source = source.substring(0, index) + lt + 
                source.substring(index + olt.length());
	        index = source.indexOf(olt, index + lt.length());
	    }
	    String ogt = "&gt;", gt = ">";
	    index = source.indexOf(ogt);
	    while (index != -1) {
            source = source.substring(0, index) + gt + 
                source.substring(index + ogt.length());
	        index = source.indexOf(ogt, index + gt.length());
	    }
	    String oamp = "&amp;", amp = "&";
	    // "&amp;" is decoded last so that "&amp;lt;" ends as the literal "&lt;" rather than "<".
	    // Each search resumes just past the inserted character.
	    index = source.indexOf(oamp);
	    while (index != -1) {
            source = source.substring(0, index) + amp + 
                source.substring(index + oamp.length());
	        index = source.indexOf(oamp, index + amp.length());
	    }
	    return source;
	}
}

class TextLine {
	Vector runs = new Vector();
	/**
	 * widths parallels runs, and width is their sum.
	 */
	Vector widths = new Vector();
	int width;
	TextLine() {
	}
	void addRun(TextRun r, int w) {
		runs.addElement(r);
		widths.addElement(new Integer(w));
		width += w;
	}
}
}
