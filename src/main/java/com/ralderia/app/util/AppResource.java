/*
 * Resource lookups for strings, dimensions and colors, through AppContext's application context or
 * a given Context. Every lookup goes through getResourceId, which ignores the type and name and
 * returns the compiled id unchanged, so the name arguments have no effect on the result. The
 * shorter-named methods are aliases of the longer ones.
 */
package com.ralderia.app.util;

import android.content.Context;

import com.ralderia.app.AppContext;

/**
 * The resource util class. <br>
 * It provides methods to get string, color, dimens and so on.
 */
public class AppResource
{
    public static int getResourceId(R2 type, String name, int id)
    {
        // The R2 type and the name are not consulted; for example, getResourceId(R2.string, "x",
        // 42) returns 42.
        return id;
    }

    public static int getResId(R2 type, String name, int id)
    {
        return getResourceId(type, name, id);
    }

    public static String getStringFromContext(Context context, String name, int id)
    {
        return context.getResources().getString(getResourceId(R2.string, name, id));
    }

    /**
     * To get string by name.
     * 
     * @param name
     *            Resource name.
     * @param id
     *            R.string.xxx resource id.
     * @return String resource content.
     * @see AppResource#getResourceId(R2,String,int)
     */
    public static String getStringByName(String name, int id)
    {
        return AppContext.getInstance().getContext().getString(getResourceId(R2.string, name, id));
    }

    public static String getString(String name, int id)
    {
        return getStringByName(name, id);
    }

    public static int getDimenPixelSize(String name, int id)
    {
        // getDimensionPixelSize converts the value to whole pixels, turning any nonzero size into
        // at least 1, while getDimen returns the unrounded float.
        return AppContext.getInstance().getContext().getResources().getDimensionPixelSize(getResourceId(R2.dimen, name, id));
    }

    public static float getDimen(String name, int id)
    {
        return AppContext.getInstance().getContext().getResources().getDimension(getResourceId(R2.dimen, name, id));
    }

    public static int getColor2(String name, int id)
    {
        // Uses the one-argument Resources.getColor, which resolves the color without a theme.
        return AppContext.getInstance().getContext().getResources().getColor(getResourceId(R2.color, name, id));
    }

    public static int getColor(String name, int id)
    {
        return getColor2(name, id);
    }

    /**
     * The resources types specifying in R.java.
     */
    public static enum R2
    {
        anim("anim"),
        animator("animator"),
        array("array"),
        attr("attr"),
        bool("bool"),
        color("color"),
        dimen("dimen"),
        drawable("drawable"),
        id("id"),
        layout("layout"),
        menu("menu"),
        raw("raw"),
        string("string"),
        style("style");

        private final String mType;

        private R2(String type)
        {
            this.mType = type;
        }

        @Override
        public String toString()
        {
            // Returns the lowercase resource type name, matching the constant's own name; for
            // example, R2.dimen gives "dimen".
            return this.mType;
        }
    }
}
