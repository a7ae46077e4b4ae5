/*
 * Node of a sorted tree for a panel, holding display text, date strings and check, select and
 * expand flags. A node built from only a type is a root at depth -1. Other nodes are at depth 0
 * without a parent, or one deeper than their parent. addChild keeps each child list free of equal
 * nodes and re-sorts it, so list order follows compareWith: type, then depth, then dates parsed
 * with CommonUtil's date-time format. Parent links are set separately through setParent, and
 * equality looks only at root status, type and key.
 */
package com.ralderia.read.panel.annot;

import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PanelTreeNode implements Comparable {
    private final int type;
    private final boolean isRoot;
    private final String key;
    private final String title;
    /**
     * date starts as "" while the other date fields start null; their getters map null to ""
     * anyway.
     */
    private String date = "";

    private String time;
    private String startDate;
    private String endDate;

    protected String label = "";
    private boolean expanded;
    private boolean editable;
    private String name;
    private String note;
    private String hint;
    private CharSequence description;
    int position;
    private String author;
    private boolean enabled;
    /**
     * Starting true, this makes shouldShow return true at any depth.
     */
    private boolean forceShow = true;

    private boolean checked;
    private boolean selected;

    private PanelTreeNode parent;
    private List<PanelTreeNode> children;
    
    public PanelTreeNode(int type){
    	this.type = type;
    	this.key = null;
    	this.title = null;
    	this.isRoot = true;
    }

    public PanelTreeNode(int type, String key, String title) {
        this.type = type;
        this.key = key;
        this.title = title;
        this.isRoot = false;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public int getType() {
        return type;
    }

    public String getKey() {
        return key == null ? "" : key;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getAuthor() {
        return author == null ? "" : author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHint() {
        return hint == null ? "" : hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public CharSequence getDescription() {
        return description == null ? "" : description;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date == null ? "" : date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time == null ? "" : time;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartDate() {
        return startDate == null ? "" : startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEndDate() {
        return endDate == null ? "" : endDate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    public void setParent(PanelTreeNode node) {
        this.parent = node;
    }

    public PanelTreeNode getParent() {
        return parent;
    }

    public boolean shouldShow() {
        // Once forceShow is false, only a node that has a parent and sits at depth 1 is hidden,
        // for example a child of a parentless node.
        return forceShow || parent == null || getDepth() != 1;
    }

    public boolean isTopLevel() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children == null || children.size() == 0;
    }

    /**
     * Duplicates are found with equals, so a child with the same type and key is ignored even if
     * its title differs. The child's parent is not set here, and the sort reads each child's depth
     * from its current parent.
     */
    public void addChild(PanelTreeNode child) {
        if (children == null) {
            children = new ArrayList<PanelTreeNode>();
        }
        if (!children.contains(child)) {
            children.add(child);
            Collections.sort(children);
        }
    }

    public void clearChildren() {
        if (children != null) {
            children.clear();
        }
    }

    public void removeChild(PanelTreeNode child) {
        if (children != null) {
            children.remove(child);
        }
    }

    public List<PanelTreeNode> getChildren() {
        return children;
    }

    public int getDepth() {
        // A child of a root gets -1 + 1 = 0, the same depth as a parentless node. Each further
        // level adds one, and the depth is recomputed by walking up on every call.
        return isRoot ? -1 : parent == null ? 0 : parent.getDepth() + 1;
    }

    public void setChecked(boolean checked) {
        // A root's checked flag therefore stays at its default false.
        if(isRoot){
        	return;
        }
    	this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof PanelTreeNode)) {
            return false;
        }

        PanelTreeNode that = (PanelTreeNode) o;
        if(this.isRoot != that.isRoot){
        	return false;
        }
        
        if(this.type != that.type){
        	return false;
        }
        
        // getKey maps null to "", so a null key equals an empty one.
        if(!this.getKey().equals(that.getKey())){
        	return false;
        }

        return true;
    }

    @Override
    public int compareTo(Object another) {
        PanelTreeNode item = (PanelTreeNode) another;
        return compareWith(item);
    }
    
    // Orders by type, then depth, then by date (titled nodes by their own date, others by end or start date)
    public int compareWith(final PanelTreeNode item) {
        // A null argument compares as equal.
        if(item == null){
            return 0;
        } else if(getType() != item.getType()){
            // For example, type 2 against type 5 yields -3, so lower types sort first.
            return getType() - item.getType();
        } else if(getDepth() != item.getDepth()){
            return getDepth() - item.getDepth();
        } else {
            try
            {
                // getTitle never returns null, so this only tests for a non-empty title.
                if ((getTitle() != null && !"".equals(getTitle())))
                {
                    // A titled node with no date sorts after one that has a date. When both dates
                    // are empty, control falls through to the end and start date comparison below.
                    if ("".equals(getDate()) && !"".equals(item.getDate()))
                    {
                        return 1;
                    }
                    else if (!"".equals(getDate()) && "".equals(item.getDate()))
                    {
                        return -1;
                    }
                    else if (!"".equals(getDate()) && !"".equals(item.getDate()))
                    {
                        Date d1 = CommonUtil.getDateTimeFormat().parse(getDate());
                        Date d2 = CommonUtil.getDateTimeFormat().parse(item.getDate());
                        
                        return d1.compareTo(d2);
                    }
                }
                
                String date1 = getEndDate();
                // An empty end date falls back to the start date, so a node with only a start date
                // is ordered by that start.
                date1 = (date1 == null || "".equals(date1)) ? getStartDate() : date1;
                String date2 = item.getEndDate();
                date2 = (date2 == null || "".equals(date2)) ? item.getStartDate() : date2;
                
                return CommonUtil.getDateTimeFormat().parse(date1).compareTo(CommonUtil.getDateTimeFormat().parse(date2));
            }
            catch (Exception e)
            {
                // Any parse failure, such as a node whose end and start dates are both empty, is
                // logged and the pair compares as equal.
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
            }
            return 0;
        }
    }

    public boolean isTitled() {
        // Every ancestor must also have a non-empty title. A root's title is null, so no node
        // under a root counts as titled.
        return !this.getTitle().equals("") && (parent == null || parent.isTitled());
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEditable(boolean signatureEditable) {
        this.editable = signatureEditable;
    }

    public String getNote() {
        return note == null ? "" : note;
    }

    public void setNote(String note) {
        // A null note is stored as "", in the same way as setLabel.
        this.note = note == null ? "" : note;
    }

}
