package com.ralderia.home.items;

/** An entry of the account's applications grid: its info (name, id, subtitle, icons) and whether its divider shows. */
public class HomeItem {
    /** What the grid shows of the entry; the name "isgroup" marks a group header. */
    public static class Info {
        private final int id;
        private final String name;
        private String subtitle;
        private final boolean hot;
        private final String[] iconUrls;

        /** iconUrls: the icon's address for each of the six icon sizes (DisplayInfo.getIconType), smallest first. */
        public Info(int id, String name, String subtitle, boolean hot, String... iconUrls) {
            this.id = id;
            this.name = name;
            this.subtitle = subtitle;
            this.hot = hot;
            this.iconUrls = iconUrls;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public boolean isHot() {
            return hot;
        }

        private String iconUrl(int size) {
            return iconUrls != null && iconUrls.length >= size ? iconUrls[size - 1] : null;
        }

        public String getIconUrl1() {
            return iconUrl(1);
        }

        public String getIconUrl2() {
            return iconUrl(2);
        }

        public String getIconUrl3() {
            return iconUrl(3);
        }

        public String getIconUrl4() {
            return iconUrl(4);
        }

        public String getIconUrl5() {
            return iconUrl(5);
        }

        public String getIconUrl6() {
            return iconUrl(6);
        }
    }

    private final Info info;
    public boolean hideDivider;

    public HomeItem(Info info) {
        this.info = info;
    }

    public Info getInfo() {
        return info;
    }
}
