/*
 * Fetches a document's metadata from the native core and fills a DM_Document.DocInfo. The core
 * returns a list of strings: title, author, creation date, modification date and page count. The
 * two dates are reformatted through PdfUtil. On a core error every field is blanked and the state
 * becomes Task_Error.
 */
package com.ralderia.doc.task;

import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.DM_Document;

import java.util.ArrayList;

class DocInfoTask extends DocTask {
        protected String fileId;
        protected DM_Document.DocInfo documentInfo;
        
        protected DocInfoTask(DocumentManager2 tm, CachedDocument doc, TaskListener listener) {
            super(tm, doc, listener);
            this.fileId = doc.getFileId();
        }

        @Override
        public String toString() {
            return "DV_DocInfoTask";
        }

        @Override
        protected void execute() {
            // Runs only once from Task_Ready, so executing it a second time leaves documentInfo
            // unchanged.
            if (state != Task_Ready) {
                return;
            }
            state = Task_Running;

            // An existing DocInfo object is reused and overwritten, not replaced.
            if (documentInfo == null) {
                documentInfo = new DM_Document.DocInfo();
            }

            ArrayList<String> values = new ArrayList<String>();
            resultCode = core.getDocumentInfo(fileId, values);
            if (getErrorCode() == Result_NoError) {
                documentInfo.title = values.get(0);
                documentInfo.author = values.get(1);
                documentInfo.creationDate = normalizeText(values.get(2));
                documentInfo.modDate = normalizeText(values.get(3));
                // The fifth value must parse as an integer, or NumberFormatException escapes
                // execute.
                documentInfo.pageCount = Integer.parseInt(values.get(4));
                state = Task_Finished;
            } else {
                documentInfo.title = new String();
                documentInfo.author = new String();
                documentInfo.creationDate = new String();
                documentInfo.modDate = new String();
                documentInfo.pageCount = 0;
                state = Task_Error;
            }
        }

        private String normalizeText(String s) {
            return PdfUtil.formatPdfDate(s);
        }

    }
