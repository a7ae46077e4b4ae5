package com.ralderia.doc.model;

import com.ralderia.doc.AnnotHandler;

/**
 * An annotation of a loaded page. The engine creates it with the page and its type and fills the
 * fields while loading the page (DM_Page.ndkAddAnnot); the page then attaches the handler for its
 * type (DM_Page.onLoaded, addedAnnot).
 */
public class DM_Annot implements AnnotData {
    protected DM_Page mPage;
    protected String mType;
    protected String mNM;
    protected String mAuthor;
    protected int mFlags;
    protected DM_RectF mRect;
    protected String mContents;
    protected String mModifiedDate;
    protected String mCreationDate;
    protected String mReplyTo;
    protected String mReplyType;
    protected String mIntent;
    protected String mCuserId;
    private AnnotHandler mAnnotHandler;

    public DM_Annot(DM_Page page, String type) {
        mPage = page;
        mType = type;
    }

    public DM_Page getPage() {
        return mPage;
    }

    public AnnotHandler getAnnotHandler() {
        return mAnnotHandler;
    }

    public void setAnnotHandler(AnnotHandler handler) {
        mAnnotHandler = handler;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getNM() {
        return mNM;
    }

    @Override
    public String getAuthor() {
        return mAuthor;
    }

    @Override
    public int getFlags() {
        return mFlags;
    }

    @Override
    public DM_RectF getBBox() {
        return mRect;
    }

    @Override
    public String getContents() {
        return mContents;
    }

    @Override
    public String getModifiedDate() {
        return mModifiedDate;
    }

    @Override
    public String getCreationDate() {
        return mCreationDate;
    }

    @Override
    public String getReplyTo() {
        return mReplyTo;
    }

    @Override
    public String getReplyType() {
        return mReplyType;
    }

    @Override
    public String getIntent() {
        return mIntent;
    }

    @Override
    public String getCuserId() {
        return mCuserId;
    }

    public void setCuserId(String cuserId) {
        mCuserId = cuserId;
    }

    /**
     * True when data describes this annotation as it is: same type, author, flags, box, contents,
     * intent and reply. The name and the dates are not compared; DM_Page.modifyAnnot matches by
     * name and checks the modified date itself.
     */
    public boolean haveSameProperties(AnnotData data) {
        return same(mType, data.getType())
                && same(mAuthor, data.getAuthor())
                && mFlags == data.getFlags()
                && sameRect(mRect, data.getBBox())
                && same(mContents, data.getContents())
                && same(mIntent, data.getIntent())
                && same(mReplyTo, data.getReplyTo())
                && same(mReplyType, data.getReplyType());
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean sameRect(DM_RectF a, DM_RectF b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.left == b.left && a.top == b.top && a.right == b.right && a.bottom == b.bottom;
    }
}
