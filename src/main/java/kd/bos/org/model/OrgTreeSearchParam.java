/*
 * A search in the lazily loaded org tree of a list: a text (number or name) or an org id, the
 * list's view, the filters the found orgs must pass, and whether the found node is clicked.
 */
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class OrgTreeSearchParam {
    private final String searchText;
    private final ListView view;
    private final String orgViewNumber;
    private boolean searchById;
    private boolean clickNode;
    private final List<QFilter> orgFilterList = new ArrayList<>();

    public OrgTreeSearchParam(String searchText, ListView view, String orgViewNumber) {
        this.searchText = searchText;
        this.view = view;
        this.orgViewNumber = orgViewNumber;
    }

    public String getSearchText() {
        return searchText;
    }

    public ListView getView() {
        return view;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public boolean isSearchById() {
        return searchById;
    }

    public void setSearchById(boolean searchById) {
        this.searchById = searchById;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }

    public List<QFilter> getOrgFilterList() {
        return orgFilterList;
    }
}
