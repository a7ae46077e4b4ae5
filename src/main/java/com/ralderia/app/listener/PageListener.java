package com.ralderia.app.listener;

import com.ralderia.doc.model.DM_Document;

public interface PageListener {
    void onPageNav(DM_Document doc, int pageIndex);

    void onPageNavEnd(DM_Document doc, int pageIndex);
}
