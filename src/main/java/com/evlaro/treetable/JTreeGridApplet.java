/*
 * Turns JGridApplet's table into a tree. createGrid stores a TreeGrid as the inherited grid and
 * reads the page's handler names and its CHECKBOXES and SYNCCHILDREN flags. loadItems then builds
 * nodes from the numbered ITEM parameters. Every public method is a script entry point that
 * reaches the tree through tree() and hands its arguments to the TreeGrid method of the same name.
 * Those calls therefore depend on createGrid having run first.
 */
package com.evlaro.treetable;

/**
 * The applet a page names to get a tree: a TreeGrid built from the page's parameters, with the
 * tree calls that page scripts make.
 */
public class JTreeGridApplet extends JGridApplet
{
  /**
   * A cast of the inherited grid field, so it gives the TreeGrid only once createGrid has stored
   * one there.
   */
  TreeGrid tree() {
    return (TreeGrid) grid;
  }

  void createGrid(String[] hdr) {
    TreeGrid tree = new TreeGrid(this, hdr);
    this.grid = tree;
    // Each handler field holds a script name from the page, or null when the page gives none.
    tree.openHandler = getParameter("ONOPEN");
    tree.closeHandler = getParameter("ONCLOSE");
    tree.checkHandler = getParameter("ONCHECK");
    // Only the parameter's presence counts, so any value, "0" included, turns the check boxes on.
    if (getParameter("CHECKBOXES") != null)
        tree.checkable = true;
    // Same rule as CHECKBOXES: present with any value means on.
    if (getParameter("SYNCCHILDREN") != null)
        tree.syncChildren = true;
  }

  // ITEMn nodes go under PARENTn; without one, insertChildNode appends them to the top level
  void loadItems ()
  {
      String s;
      // Reading stops at the first missing ITEMn, so numbering must start at 0 and run without
      // gaps. Any ITEM after a gap is never read.
      for (int i = 0; (s = getParameter("ITEM" + i)) != null; i++)
          tree().insertChildNode(getParameter("PARENT" + i), s, getParameter("TEXT" + i),
                                 getParameter("ACTION" + i), getParameter("IMAGE" + i), getParameter("BOLD" + i));
      // Runs once, after every node from the page has been inserted.
      tree().reload();
  }

  /*** External API of the tree ***/

  public void addRootNode (String id, String text, String action, String image, String bold)
  {
      tree().addRootNode(id, text, action, image, bold);
  }

  public void insertChildNode (String parentId, String id, String text, String action, String image, String bold)
  {
      tree().insertChildNode(parentId, id, text, action, image, bold);
  }

  public void insertSiblingNode (String siblingId, String id, String text, String action, String image, String bold)
  {
      tree().insertSiblingNode(siblingId, id, text, action, image, bold);
  }

  public void updateNode (String id, String image, String bold)
  {
      tree().updateNode(id, image, bold);
  }

  public void markFolder (String id)
  {
      tree().markFolder(id);
  }

  public void moveNode (String id, String targetId, boolean after)
  {
      tree().moveNode(id, targetId, after);
  }

  public void expandKey (String id)
  {
      tree().expandKey(id);
  }

  public void collapseKey (String id)
  {
      tree().collapseKey(id);
  }

  public void expandKeys (String ids)
  {
      // The page passes one string. splitString breaks it into the id array that
      // TreeGrid.expandKeys takes.
      tree().expandKeys(TreeTablePanel.splitString(ids));
  }

  public String getExpandedKeys (String separator)
  {
      return tree().getExpandedKeys(separator);
  }

  public String getParentKey (String id)
  {
      return tree().getParentKey(id);
  }

  public String getFirstChildKey (String id)
  {
      return tree().getFirstChildKey(id);
  }

  public String getPreviousKey (String id)
  {
      return tree().getPreviousKey(id);
  }

  public String getNextKey (String id)
  {
      return tree().getNextKey(id);
  }

  public int rootCount ()
  {
      return tree().rootCount();
  }

  public int childCount (String id)
  {
      // The id is resolved to its row here, and TreeGrid's count takes that row cast to DataRow
      // rather than the id.
      return tree().childCount((DataRow) tree().findRow(id));
  }

  public String joinDescendants (String id, boolean recursive, String separator)
  {
      // Resolves the id to a DataRow as childCount does. recursive and separator go to the tree
      // unchanged.
      return tree().joinDescendants((DataRow) tree().findRow(id), recursive, separator);
  }

  public String getValues (String separator)
  {
      return tree().getValues(separator);
  }

  public String findKey (String value)
  {
      return tree().findKey(value);
  }

  public boolean isNodeVisible (String id)
  {
      return tree().isNodeVisible(id);
  }

  public boolean isChecked (String id)
  {
      return tree().isChecked(id);
  }

  public void setChecked (String id, boolean checked)
  {
      tree().setChecked(id, checked);
  }

  public void setCheckedRecursive (String id, boolean checked, int mode)
  {
      tree().setCheckedRecursive(id, checked, mode);
  }

  public String getCheckedPaths (String separator)
  {
      return tree().getCheckedPaths(separator);
  }

  public String getCheckedValues (String separator, String id, boolean children)
  {
      return tree().getCheckedValues(separator, id, children);
  }

  public void loadImage2 (String url)
  {
      tree().loadImage2(url);
  }

  public void cacheImage (String url, String key)
  {
      tree().cacheImage(url, key);
  }
}
