package com.evlaro.treetable;

import java.util.Locale;

class TableSettings {
  /**
   * Alignment codes, from 0 for left to 2 for right.
   */
  public static final int ALIGN_LEFT=0;
  public static final int ALIGN_CENTER=1;
  public static final int ALIGN_RIGHT=2;

  int indentLevel=1;
  int selectedColumn = -1;
  boolean visible=true;
  boolean resizable=true;
  boolean editable=false;
  boolean underlineLinks=false;
  String fontName;
  Locale locale;
  
  public TableSettings(){

  }

}
