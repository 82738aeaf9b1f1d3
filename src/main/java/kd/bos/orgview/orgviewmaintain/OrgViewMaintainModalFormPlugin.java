/*
 * Narrows the inherited maintenance plugin to fixed ids: the tree-type filter and schema id both
 * use 15, and the left tree's schema id is 1.
 */
package kd.bos.orgview.orgviewmaintain;

import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;

public class OrgViewMaintainModalFormPlugin extends OrgViewMainTainFormPlugin {

  @Override
  public QFilter getTreeTypeFilter() {
    return new QFilter("id", "=", 15L);
  }

  @Override
  public String getSchemaId(TreeView schemaTree) {
    // The passed tree is ignored, so the result is always "15".
    return Long.toString(15L);
  }

  @Override
  protected String getLeftTreeViewSchemaId() {
    return Long.toString(1);
  }

}
