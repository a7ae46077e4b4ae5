package com.ralderia.doc.model;

import com.ralderia.app.common.AppParams;

import java.util.ArrayList;

/**
 * Base of the annotation handlers' undo items. The user ids are those of the connected-review
 * user who made the change (mCUserId) and of the state the undo restores (mOldCUserId).
 * The item holds the annotation's values after the change (the current ones, which it also gives
 * as AnnotData) and, for a change of an existing annotation, those before it (the old ones); the
 * events of the change carry it to the engine, which answers in mDatas.
 */
public abstract class DM_UndoItem implements IDM_UndoItem, AnnotData {
    public String mCUserId;
    public String mOldCUserId;

    /** The annotation type, which is also the name of its handler (the event target). */
    public String mType;
    public String mNM;
    public int mPageIndex;
    public DM_RectF mBBox;
    public int mColor;
    public int mOpacity = 255;
    public float mLineWidth;
    public int mFlags;
    public String mAuthor;
    public String mContents;
    public String mSubject;
    public String mIntent;
    public String mCreationDate;
    public String mModifiedDate;
    public String mReplyTo;
    public String mReplyType;
    public String mBorderStyle;

    public DM_RectF mOldBBox;
    public int mOldColor;
    public int mOldOpacity = 255;
    public float mOldLineWidth;
    public String mOldContents;
    public String mOldModifiedDate;
    public String mOldBorderStyle;

    public AppParams mDatas = new AppParams();

    /** Takes the values the annotation has after the change. */
    public void setCurrentValue(AnnotData data) {
        mType = data.getType();
        mNM = data.getNM();
        mBBox = copy(data.getBBox());
        mColor = data.getColor();
        mOpacity = data.getOpacity();
        mLineWidth = data.getLineWidth();
        mFlags = data.getFlags();
        mAuthor = data.getAuthor();
        mContents = data.getContents();
        mSubject = data.getSubject();
        mIntent = data.getIntent();
        mCreationDate = data.getCreationDate();
        mModifiedDate = data.getModifiedDate();
        mReplyTo = data.getReplyTo();
        mReplyType = data.getReplyType();
        mBorderStyle = data.getBorderStyle();
        mCUserId = data.getCuserId();
        if (data.getPageIndex() >= 0) {
            mPageIndex = data.getPageIndex();
        }
    }

    /** Takes the values the annotation had before the change. */
    public void setOldValue(AnnotData data) {
        if (mType == null) {
            mType = data.getType();
        }
        if (mNM == null) {
            mNM = data.getNM();
        }
        mOldBBox = copy(data.getBBox());
        mOldColor = data.getColor();
        mOldOpacity = data.getOpacity();
        mOldLineWidth = data.getLineWidth();
        mOldContents = data.getContents();
        mOldModifiedDate = data.getModifiedDate();
        mOldBorderStyle = data.getBorderStyle();
        mOldCUserId = data.getCuserId();
    }

    private static DM_RectF copy(DM_RectF r) {
        return r != null ? new DM_RectF(r.left, r.top, r.right, r.bottom) : null;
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
        return mBBox;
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
        return mCUserId;
    }

    @Override
    public int getColor() {
        return mColor;
    }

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

    @Override
    public int getPageIndex() {
        return mPageIndex;
    }

    @Override
    public ArrayList<Float> getDashes() {
        return null;
    }
}
