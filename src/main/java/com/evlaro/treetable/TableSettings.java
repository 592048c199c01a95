/*
 * Holds per-column settings with defaults: edit type 1, list index -1, sortable, inverted
 * background, neither numeric nor date sorting, and no input format or locale.
 */
package com.evlaro.treetable;

import java.util.Locale;

class TableSettings {
  public static final int ALIGN_LEFT=0;
  public static final int ALIGN_CENTER=1;
  public static final int ALIGN_RIGHT=2;

  int editType=1;
  int listIndex = -1;
  boolean sortable=true;
  boolean bgInvert=true;
  boolean numericSort=false;
  boolean dateSort=false;
  String inputFormat;
  Locale locale;
  
  public TableSettings(){

  }

}
