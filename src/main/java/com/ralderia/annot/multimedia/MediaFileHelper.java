/*
 * Decides how a media file should be opened from the lowercase extension after the last dot in its
 * path. Extensions the in-app player supports are opened in PlayActivity through an explicit
 * intent, and all other files go to MimeUtil.openFile. isAudioFile counts a file as audio only if
 * its extension is both playable and on the audio list. A path with no dot opens nothing and is
 * never audio.
 */
package com.ralderia.annot.multimedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

import com.ralderia.app.AppContext;
import com.ralderia.app.util.CommonUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.MimeUtil;

public class MediaFileHelper {

    public void openMediaFile(Activity activity, String path) {
        // lastIndexOf returns -1 when the path has no '.', so for "notes" the whole method does
        // nothing.
        int pos = path.lastIndexOf('.');
        if (pos >= 0) {
            // Lowercasing with Locale.US turns "Song.MP3" into "mp3" on every device, whatever the
            // device language.
            String ext = path.substring(pos + 1).toLowerCase(Locale.US);
            if (isPlayableExtension(ext)) {
                LogUtil.log("fx_video", "调用了语音了");
                Intent intent = new Intent();
                // The intent's target class is resolved against the main frame's attached
                // activity, but it is launched from the caller's activity, and the player reads
                // the file path from the "Path" extra.
                intent.setClass(AppContext.getInstance().getReader().getMainFrame().getAttachedActivity(), PlayActivity.class);
                intent.putExtra("Path", path);
                activity.startActivity(intent);
            } else {
                MimeUtil.openFile(activity, path);
            }
        }
    }

    public boolean isAudioFile(String path) {
        boolean ret = false;
        int pos = path.lastIndexOf('.');
        if (pos >= 0) {
            String ext = path.substring(pos + 1).toLowerCase(Locale.US);
            // Both tests must pass, so "aac" on an API level below HONEYCOMB_MR1 fails the
            // playable test and returns false even though it is on the audio list.
            if (isPlayableExtension(ext)) {
                if (isAudioExtension(ext)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    // 判断是否是语音文件
    private boolean isAudioExtension(String ext) {
        if (CommonUtil.isEmpty(ext)) return false;

        boolean ret = false;

        // The compare is exact and case-sensitive, so callers must pass an extension that is
        // already lowercase.
        if (ext.equals("m4a") || ext.equals("mp3") || ext.equals("mid") || ext.equals("aac") || ext.equals("flac")) {
            ret = true;
        }

        return ret;
    }

    // 判断视频文件是否能被playactivity播放
    private boolean isPlayableExtension(String ext) {
        if (CommonUtil.isEmpty(ext)) return false;

        boolean ret = false;
        // This group is accepted on every API level and includes still images as well as audio and
        // video.
        if ("3gp".equals(ext) || "mp4".equals(ext) || "m4a".equals(ext) || "mp3".equals(ext) || "mid".equals(ext)
                || "xmf".equals(ext) || "mxmf".equals(ext) || "rtttl".equals(ext) || "rtx".equals(ext) || "ota".equals(ext) || "imy".equals(ext) || "ogg".equals(ext) || "wav".equals(ext)
                || "jpg".equals(ext) || "gif".equals(ext) || "png".equals(ext) || "bmp".equals(ext)) {
            ret = true;
        } else if ("aac".equals(ext) || "flac".equals(ext)) {
            // These extensions are accepted only from the given API level up; below it ret stays
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                ret = true;
            }
        } else if ("ts".equals(ext)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ret = true;
            }
        } else if ("mkv".equals(ext) || "webp".equals(ext)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ret = true;
            }
        }
        return ret;
    }
}
