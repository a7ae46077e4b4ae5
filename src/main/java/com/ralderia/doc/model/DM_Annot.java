package com.ralderia.doc.model;

import com.ralderia.doc.AnnotHandler;

/**
 * An annotation of a loaded page. The engine creates it with the page and its type and fills the
 * fields while loading the page (DM_Page.ndkAddAnnot); the page then attaches the handler for its
 * type (DM_Page.onLoaded, addedAnnot).
 */
public class DM_Annot implements AnnotData, Cloneable {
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
    protected int mColor;
    protected int mOpacity = 255;
    protected float mLineWidth;
    protected String mSubject;
    protected String mBorderStyle;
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

    /** The colour as the engine keeps it: 0x00BBGGRR (PdfUtil.swapRedBlue turns it into an Android colour). */
    @Override
    public int getColor() {
        return mColor;
    }

    /** 0 (transparent) to 255 (opaque). */
    @Override
    public int getOpacity() {
        return mOpacity;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public String getBorderStyle() {
        return mBorderStyle;
    }

    /** The index of the page the annotation is on, -1 when it is on none. */
    @Override
    public int getPageIndex() {
        return mPage != null ? mPage.getPageIndex() : -1;
    }

    public void setBBox(DM_RectF rect) {
        mRect = rect != null ? new DM_RectF(rect.left, rect.top, rect.right, rect.bottom) : null;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setOpacity(int opacity) {
        mOpacity = opacity;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setNM(String nm) {
        mNM = nm;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setContents(String contents) {
        mContents = contents;
    }

    public void setModifiedDate(String date) {
        mModifiedDate = date;
    }

    public void setCreationDate(String date) {
        mCreationDate = date;
    }

    public void setIntent(String intent) {
        mIntent = intent;
    }

    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }

    public void setReplyType(String replyType) {
        mReplyType = replyType;
    }

    public void setBorderStyle(String borderStyle) {
        mBorderStyle = borderStyle;
    }

    /** Takes every property the data has, but the page it is on. */
    public void setProperties(AnnotData data) {
        mType = data.getType();
        mNM = data.getNM();
        mAuthor = data.getAuthor();
        mFlags = data.getFlags();
        setBBox(data.getBBox());
        mContents = data.getContents();
        mModifiedDate = data.getModifiedDate();
        mCreationDate = data.getCreationDate();
        mReplyTo = data.getReplyTo();
        mReplyType = data.getReplyType();
        mIntent = data.getIntent();
        mCuserId = data.getCuserId();
        mColor = data.getColor();
        mOpacity = data.getOpacity();
        mLineWidth = data.getLineWidth();
        mSubject = data.getSubject();
        mBorderStyle = data.getBorderStyle();
    }

    /** A copy on the same page with the same handler; the box is copied too. */
    @Override
    public DM_Annot clone() {
        try {
            DM_Annot copy = (DM_Annot) super.clone();
            copy.setBBox(mRect);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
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
