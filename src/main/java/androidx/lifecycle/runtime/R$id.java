/*
 * Holds one mutable static int resource ID, view_tree_lifecycle_owner, for the id group.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
  public static int view_tree_lifecycle_owner = 2131230878;
}
