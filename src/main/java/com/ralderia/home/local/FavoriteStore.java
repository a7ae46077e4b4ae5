package com.ralderia.home.local;

import com.ralderia.app.AppContext;

import java.util.ArrayList;
import java.util.List;

/** The user's favourite files, kept in the settings. getFavorites hands out the live list. */
public class FavoriteStore {
    private static final String GROUP = "favorite";
    private static final String KEY = "paths";
    private List<String> favorites;

    public synchronized List<String> getFavorites() {
        if (favorites == null) {
            favorites = new ArrayList<>();
            String saved = AppContext.getInstance().getPreferences().getString(GROUP, KEY, "");
            for (String path : saved.split("\n")) {
                if (path.length() > 0) {
                    favorites.add(path);
                }
            }
        }
        return favorites;
    }

    public synchronized boolean isFavorite(String path) {
        return getFavorites().contains(path);
    }

    public synchronized void addFavorite(String path) {
        if (!isFavorite(path)) {
            getFavorites().add(path);
            save();
        }
    }

    /** False when the path was not a favourite. */
    public synchronized boolean removeFavorite(String path) {
        if (!getFavorites().remove(path)) {
            return false;
        }
        save();
        return true;
    }

    private void save() {
        AppContext.getInstance().getPreferences().putString(GROUP, KEY, String.join("\n", favorites));
    }
}
