/*
 * Provides helper routines for the document viewer: reading and writing PDF date strings,
 * converting between rectangle types, packing opacity and color, point-to-line geometry, random
 * names, and share-review ownership checks for annotations. The methods keep no state of their own
 * except one static SimpleDateFormat that parsePdfDate reuses on every call. The ownership checks
 * choose one of three modes from the document type and the account token. The two assign methods
 * stamp the current account's user id onto annotations and undo items that lack one.
 */
package com.ralderia.app.util;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;

import com.ralderia.app.AppContext;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.module.connectpdf.account.AccountManager;
import com.ralderia.module.sharedreview.ShareReviewModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class PdfUtil {
    /**
     * The pattern is fourteen digits, a dot, three millisecond digits and an RFC 822 offset such
     * as +0800; parsePdfDate rewrites PDF dates into exactly this shape.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ");

    /**
     * Input shorter than 16 characters gives an empty string. Otherwise the first two characters
     * are skipped and characters 2 to 15 are laid out with separators, so "D:YYYYMMDDhhmmss..."
     * becomes "YYYY-MM-DD hh:mm:ss". Anything after index 15, such as the zone, is dropped.
     */
    public static String formatPdfDate(String dateStr) {
        String date = new String();
        if (dateStr.length() < 16) {
            return date;
        } else {
            date = date + dateStr.charAt(2);
            date = date + dateStr.charAt(3);
            date = date + dateStr.charAt(4);
            date = date + dateStr.charAt(5);
            date = date + '-';
            date = date + dateStr.charAt(6);
            date = date + dateStr.charAt(7);
            date = date + '-';
            date = date + dateStr.charAt(8);
            date = date + dateStr.charAt(9);
            date = date + ' ';
            date = date + dateStr.charAt(10);
            date = date + dateStr.charAt(11);
            date = date + ':';
            date = date + dateStr.charAt(12);
            date = date + dateStr.charAt(13);
            date = date + ':';
            date = date + dateStr.charAt(14);
            date = date + dateStr.charAt(15);
            return date;
        }
    }

    /**
     * Dropping the prefix, apostrophes and dots turns a "+08'00'" tail into "+0800". A trailing Z
     * becomes "+", and then each sign gets ".000" in front of it, giving "...hhmmss.000+0800".
     * Dots must be removed before ".000" is inserted, or the inserted dot would be lost. A bare
     * trailing Z ends as ".000+" with no digits, and any text the pattern rejects prints a stack
     * trace and returns null.
     */
    public static Date parsePdfDate(String pdfDate) {
        pdfDate = pdfDate.replace("D:", "");
        pdfDate = pdfDate.replace("'", "");
        pdfDate = pdfDate.replace(".", "");
        pdfDate = pdfDate.replace("Z", "+");
        pdfDate = pdfDate.replace("+", ".000+");
        pdfDate = pdfDate.replace("-", ".000-");
        Date date = null;
        try {
            date = dateFormat.parse(pdfDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Fills the template by index: year at 2–5, month 6–7, day 8–9, hour 10–11, minute 12–13,
     * second 14–15, zone sign at 16, zone hours 17–18 and zone minutes 20–21. A single-digit value
     * replaces only the second slot, so the template's 0 stays in front: month 3 replaces 7..8 and
     * gives "03", while month 11 replaces 6..8. The year must have four digits to fill 2–5
     * exactly.
     */
    public static String currentPdfDate() {
        Time currentTime = new Time();
        currentTime.setToNow();
        int year, month, day, hour, min, sec;
        year = currentTime.year;
        // Time.month is zero-based, so one is added.
        month = currentTime.month + 1;
        day = currentTime.monthDay;
        hour = currentTime.hour;
        min = currentTime.minute;
        sec = currentTime.second;

        StringBuffer sb = new StringBuffer("D:10000000000000Z00'00'");
        sb.replace(2, 6, "" + year);
        sb.replace(month <= 9 ? 7 : 6, 8, "" + month);
        sb.replace(day > 9 ? 8 : 9, 10, "" + day);
        sb.replace(hour > 9 ? 10 : 11, 12, "" + hour);
        sb.replace(min > 9 ? 12 : 13, 14, "" + min);
        sb.replace(sec > 9 ? 14 : 15, 16, "" + sec);

        String tzId = currentTime.timezone;
        TimeZone tz = TimeZone.getTimeZone(tzId);
        // The offset includes daylight saving time when it is in effect.
        int utcOffset = tz.getOffset(currentTime.toMillis(false)); //return the time offset from utc
        // A zero offset keeps the template's Z00'00' tail unchanged.
        if (utcOffset == 0) {
            return sb.toString();
        } else if (utcOffset > 0) {
            sb.replace(16, 17, "+");
        } else if (utcOffset < 0) {
            sb.replace(16, 17, "-");
        }

        // For example, an offset of +19800000 ms gives 19800000/3600000 = 5 hours, written as
        // "05", and the remainder of 1800000 ms gives 30 minutes, so the tail is +05'30'. For
        // negative offsets both the quotient and the remainder come out negative, hence Math.abs;
        // -12600000 ms ends as -03'30'.
        int tzHour = Math.abs(utcOffset / (1000 * 60 * 60));
        sb.replace(tzHour > 9 ? 17 : 18, 19, "" + tzHour);

        int tzMin = Math.abs((utcOffset % (1000 * 60 * 60)) / (60 * 1000));
        sb.replace(tzMin > 9 ? 20 : 21, 22, "" + tzMin);

        return sb.toString();
    }

    public static RectF toRectF(DM_RectF drf) {
        return drf.toRectF();
    }

    public static DM_RectF toDmRectF(RectF rf) {
        return new DM_RectF(rf.left, rf.top, rf.right, rf.bottom);
    }

    public static RectF rectToRectF(Rect r) {
        return new RectF(r);
    }

    public static Rect rectFToRect(RectF rf) {
        // Casting truncates toward zero, so 1.9 becomes 1 and -1.9 becomes -1.
        return new Rect((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom);
    }

    /**
     * Builds the smallest rect holding both points in any drag direction, then grows it on every
     * side by the width scaled by the page view. Points (10,10) and (20,5) with a scaled width of
     * 2 give left 8, top 3, right 22 and bottom 12.
     */
    public static RectF pointsToRect(PageView pageView, PointF pStart, PointF pEnd, float rectWidth) {
        float scaledWidth = pageView.scaleWidth(rectWidth);
        RectF rect = new RectF();
        rect.set(pStart.x, pStart.y, pStart.x, pStart.y);
        rect.union(pEnd.x, pEnd.y);
        rect.inset(-scaledWidth, -scaledWidth);
        return rect;
    }

    /**
     * Maps 0–99 percent onto 0–255 by multiplying by 256/100, so 50 gives 128; 100 and any value
     * out of range give 255.
     */
    public static int percentToAlpha(int opacity) {
        int alpha = 255;
        if (opacity >= 0 && opacity < 100) {
            alpha = (int) (opacity / 100f * 256);
            if (alpha > 255)
                alpha = 255;
        }
        return alpha;
    }

    /**
     * Reverses percentToAlpha with the same 256 factor, so 128 gives 50 and the pair round-trips;
     * 255 and values out of range give 100.
     */
    public static int alphaToPercent(int alpha) {
        int opacity = 100;
        if (alpha >= 0 && alpha < 255) {
            opacity = (int) (alpha / 256f * 100);
        }
        return opacity;
    }

    /**
     * Swaps the byte at bits 16–23 with the byte at bits 0–7 and keeps green and alpha, so
     * 0xFF112233 becomes 0xFF332211. The high byte is masked off before the right shift, so no
     * sign bit spreads.
     */
    public static int swapRedBlue(int color) {
        int swapedColor = color & 0xff00;
        swapedColor |= ((color & 0x00ff0000) >> 16) | ((color & 0x000000ff) << 16);
        swapedColor |= (color & 0xff000000);
        return swapedColor;
    }

    /**
     * The input's alpha is forced to opaque before the swap, and opacity here is on the 0–255
     * scale, not percent. Each channel is blended toward white: with opacity 128, a channel of 0
     * becomes 255*(1-128/255) = 127. The result is opaque.
     */
    public static int colorWithAlpha(int color, int opacity) {
        int rgbColor = PdfUtil.swapRedBlue(color | 0xff000000);
        float alphaFactor = 1.0f * opacity / 255;
        int r = (int) (((rgbColor & 0x00ff0000) >> 16) * alphaFactor + 255 * (1 - alphaFactor));
        int g = (int) (((rgbColor & 0x0000ff00) >> 8) * alphaFactor + 255 * (1 - alphaFactor));
        int b = (int) (((rgbColor & 0x000000ff)) * alphaFactor + 255 * (1 - alphaFactor));

        return (rgbColor & 0xff000000) | r << 16 | g << 8 | b;
    }

    public static float pointDistance(PointF firstPoint, PointF secondPoint) {
        return (float) Math.sqrt((firstPoint.x - secondPoint.x) * (firstPoint.x - secondPoint.x)
                + (firstPoint.y - secondPoint.y) * (firstPoint.y - secondPoint.y));
    }

    /**
     * Measures the distance from (x0,y0) to the infinite line through the other two points, not to
     * the segment. Vertical and horizontal lines are handled first so the slope never divides by
     * zero, and two equal points fall into the vertical case. Otherwise the line is y = kx + c:
     * through (0,0) and (1,1), k = 1 and c = 0, so point (1,0) lies |1 - 0 + 0|/sqrt(2) ≈ 0.707
     * away.
     */
    public static float pointToLineDistance(float x0, float y0, float x1, float y1, float x2, float y2) {
        float distance;
        if (x1 == x2)
            distance = Math.abs(x0 - x1);
        else if (y1 == y2)
            distance = Math.abs(y0 - y1);
        else {
            float k = (y2 - y1) / (x2 - x1);
            float c = y2 - k * x2;
            distance = (float) (Math.abs(k * x0 - y0 + c) / Math.sqrt(k * k + 1));
        }
        return distance;
    }

    public static float pointToLineDistance(PointF point, PointF linePointStart, PointF linePointEnd) {
        float distance = pointToLineDistance(point.x, point.y, linePointStart.x, linePointStart.y,
                linePointEnd.x, linePointEnd.y);
        return distance;
    }

    /**
     * r is the projection parameter, the dot product over the squared length: 0 at the start point
     * and 1 at the end. For segment (0,0)-(10,0), point (5,3) gives r = 0.5 and true, while (10,3)
     * gives exactly 1 and false, since endpoints are excluded. A zero-length segment gives 0/0,
     * which is NaN, so both comparisons fail and the result is false.
     */
    public static boolean isProjectionOnSegment(float x0, float y0, float x1, float y1, float x2, float y2) {
        double r = (double) ((x2 - x1) * (x0 - x1) + (y2 - y1) * (y0 - y1))
                / ((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        if (r > 0 && r < 1)
            return true;
        else
            return false;
    }

    public static boolean isProjectionOnSegment(PointF point, PointF linePointStart, PointF linePointEnd) {
        boolean isOn = isProjectionOnSegment(point.x, point.y, linePointStart.x, linePointStart.y,
                linePointEnd.x, linePointEnd.y);
        return isOn;
    }

    /**
     * Returns a random UUID with its dashes replaced by the given separator; null keeps the
     * standard dashed form.
     */
    public static String generateUuid(String str) {
        String nm = UUID.randomUUID().toString();
        if (str != null)
            nm = nm.replace("-", str);
        return nm;
    }

    /**
     * Returns false unless the document is a share-review file that is neither an email-review nor
     * a cloud-reading file. Otherwise the mode is chosen in order: cpdf review compares the
     * annot's cuserid with the account user id; failing that, a non-empty account token compares
     * them ignoring case; failing that, the reviewer name in the last parentheses of the doc title
     * is compared with the one in the annot author.
     */
    public static boolean isAnnotFromOtherReviewer(DM_Document doc, DM_Annot annot) {
        if (doc == null
                || !doc.isShareReviewFile()
                || doc.isEmailReviewFile()
                || doc.isCloudReadingFile())
            return false;
        /**
         * in cpdf sharereview, check the cuserid of annot. With an account token set,
         * compare the cuserid of annot with the account; otherwise check author of
         * annot and title of doc
         */
        if (doc.isCpdfReviewType()) {
            String currentUserId = AccountManager.getInstance().getUserId();
            String cuserId = annot.getCuserId();
            // In this mode an annot without a cuserid counts as belonging to the current reviewer.
            if (!CommonUtil.isEmpty(cuserId) && !CommonUtil.isEqual(currentUserId, cuserId))
                return true;
        } else if (!CommonUtil.isEmpty(AppContext.getInstance().getConfig().getAccountToken())) {
            String cuserId = annot.getCuserId();

            // A missing cuserid is looked up by the annot's NM through the share-review module and
            // stored on the annot, so later calls skip the lookup.
            if (cuserId == null || CommonUtil.isEmpty(cuserId)) {
                cuserId  = ((ShareReviewModule) AppContext.getInstance().getModuleByName("ShareReviewModule")).findCuserId(annot.getNM());
                annot.setCuserId(cuserId);
            }

            if (!cuserId.equalsIgnoreCase(AccountManager.getInstance().getUserId()))
                return true;
        } else {
            String title = doc.getShareReviewTitle();
            String author = annot.getAuthor();
            if (title == null || author == null) {
                return false;
            }
            int titleStartIndex = title.lastIndexOf('(');
            int titleEndIndex = title.lastIndexOf(')');
            int authorStartIndex = author.lastIndexOf('(');
            int authorEndIndex = author.lastIndexOf(')');

            // Rejects a missing '(' and any pair where ')' is missing, comes first, or encloses
            // nothing, since end minus start must be at least 2. Title "Plan (A)" and author "X
            // (B)" pass this check and compare "A" with "B", giving true.
            if (titleStartIndex < 0
                    || authorStartIndex < 0
                    || ((titleEndIndex - titleStartIndex) <= 1)
                    || ((authorEndIndex - authorStartIndex) <= 1)) {
                return false;
            }

            String titleReviewer = title.substring(titleStartIndex + 1, titleEndIndex);
            String authorReviewer = author.substring(authorStartIndex + 1, authorEndIndex);
            if (!titleReviewer.equals(authorReviewer))
                return true;
        }
        return false;
    }

    // Same check for callers that only have the annot's author, cuserid and NM
    public static boolean isAnnotFromOtherReviewer(DM_Document doc, String author, String cUserId, String pageNm) {
        if (doc == null
                || !doc.isShareReviewFile()
                || doc.isEmailReviewFile()
                || doc.isCloudReadingFile())
            return false;
        /**
         * in cpdf sharereview, check the cuserid of annot. With an account token set,
         * compare the cuserid of annot with the account; otherwise check author of
         * annot and title of doc
         */
        if (doc.isCpdfReviewType()) {
            String currentUserId = AccountManager.getInstance().getUserId();
            String cuserId = cUserId;
            if (!CommonUtil.isEmpty(cuserId) && !CommonUtil.isEqual(currentUserId, cuserId))
                return true;
        } else if (!CommonUtil.isEmpty(AppContext.getInstance().getConfig().getAccountToken())) {
            String cuserId = cUserId;

            // The looked-up cuserid is not stored, since there is no annot to hold it, so each
            // call with an empty cuserid repeats the lookup.
            if (cuserId == null || CommonUtil.isEmpty(cuserId)) {
                cuserId  = ((ShareReviewModule) AppContext.getInstance().getModuleByName("ShareReviewModule")).findCuserId(pageNm);
            }

            if (!cuserId.equalsIgnoreCase(AccountManager.getInstance().getUserId()))
                return true;
        } else {
            String title = doc.getShareReviewTitle();
            if (title == null || author == null) {
                return false;
            }
            int titleStartIndex = title.lastIndexOf('(');
            int titleEndIndex = title.lastIndexOf(')');
            int authorStartIndex = author.lastIndexOf('(');
            int authorEndIndex = author.lastIndexOf(')');

            if (titleStartIndex < 0
                    || authorStartIndex < 0
                    || ((titleEndIndex - titleStartIndex) <= 1)
                    || ((authorEndIndex - authorStartIndex) <= 1)) {
                return false;
            }

            String titleReviewer = title.substring(titleStartIndex + 1, titleEndIndex);
            String authorReviewer = author.substring(authorStartIndex + 1, authorEndIndex);
            if (!titleReviewer.equals(authorReviewer))
                return true;
        }
        return false;
    }

    /**
     * Stamps the current account's user id on a cpdf review annot only when the annot has none and
     * the account id is non-empty; an existing cuserid is never overwritten.
     */
    public static void assignCpdfCuserId(DM_Document doc, DM_Annot annot) {
        if (doc == null || !doc.isCpdfReviewFile() || !CommonUtil.isEmpty(annot.getCuserId())) {
            return;
        }

        if (CommonUtil.isEmpty(AccountManager.getInstance().getUserId())) {
            return;
        }

        annot.setCuserId(AccountManager.getInstance().getUserId());
    }

    /**
     * Applies the same rule as assignCpdfCuserId to the old-state field when isOlditem is true and
     * to the new-state field otherwise; the other field is left untouched.
     */
    public static void assignUndoCuserId(DM_Document doc, DM_UndoItem mCurrentItem, boolean isOlditem) {
        if (isOlditem) {
            if (doc == null || !doc.isCpdfReviewFile() || !CommonUtil.isEmpty(mCurrentItem.mOldCUserId)) {
                return;
            }
            if (CommonUtil.isEmpty(AccountManager.getInstance().getUserId())) {
                return;
            }
            mCurrentItem.mOldCUserId = AccountManager.getInstance().getUserId();
        } else {
            if (doc == null || !doc.isCpdfReviewFile() || !CommonUtil.isEmpty(mCurrentItem.mCUserId)) {
                return;
            }
            if (CommonUtil.isEmpty(AccountManager.getInstance().getUserId())) {
                return;
            }
            mCurrentItem.mCUserId = AccountManager.getInstance().getUserId();
        }
    }
}
