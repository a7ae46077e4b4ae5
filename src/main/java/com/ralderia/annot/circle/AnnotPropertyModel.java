package com.ralderia.annot.circle;

import com.ralderia.doc.model.AbstractAnnotHandler;
import com.ralderia.doc.model.AnnotData;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.read.ReaderManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.propertybar.listener.PropertyChangeListener;

/**
 * The handler of circle (type id 112) or square (113) annotations: selects, moves, restyles
 * (colour, opacity, line width) and removes them. Style changes of the selected one go to the
 * module's listener.
 */
public class AnnotPropertyModel extends AbstractAnnotHandler {
    private final int typeId;

    public AnnotPropertyModel(ReaderManager reader, PropertyChangeListener listener, int typeId) {
        super(typeId == 112 ? "Circle" : "Square");
        this.typeId = typeId;
        styleListener = adapt(listener);
    }

    /** The property bar's changes, by value type, to a listener of the shape modules. */
    static PropertyBar.PropertyChangeListener adapt(final PropertyChangeListener listener) {
        return new PropertyBar.PropertyChangeListener() {
            @Override
            public void onValueChanged(long property, int value) {
                listener.onIntValueChanged(property, value);
            }

            @Override
            public void onValueChanged(long property, float value) {
                listener.onFloatValueChanged(property, value);
            }

            @Override
            public void onValueChanged(long property, String value) {
                listener.onStringValueChanged(property, value);
            }
        };
    }

    /** A circle's or square's own object, with the data's dash pattern. */
    @Override
    protected DM_Annot createAnnot(DM_Page page, AnnotData data) {
        CIR_CIRAnnot shape = typeId == 112 ? new CIR_CIRAnnot(page, data.getType()) : new CIR_SQAnnot(page, data.getType());
        shape.setProperties(data);
        if (data.getDashes() != null) {
            shape.mDashes = new java.util.ArrayList<Float>(data.getDashes());
        }
        return shape;
    }

    @Override
    protected long getAnnotTypeId() {
        return typeId;
    }

    @Override
    protected long getStyleProperties() {
        return PropertyBar.PROPERTY_COLOR | PropertyBar.PROPERTY_OPACITY | PropertyBar.PROPERTY_LINEWIDTH;
    }

    /** An Android colour for the selected shape. */
    public void setColor(int color) {
        modifyCurrent(color, null, null);
    }

    /** An opacity in percent for the selected shape. */
    public void setOpacity(int opacity) {
        modifyCurrent(null, opacity, null);
    }

    public void setLineWidth(float width) {
        modifyCurrent(null, null, width);
    }

    public void destroy() {
        dismissAnnotMenu();
    }
}
