/*
 * Closes a document in the native core as a scheduled, non-interruptible task. It saves first when
 * the document is modified and skipSave is false, then runs a DocInfoTask inline to capture final
 * metadata, and then closes the file. After that it closes every document and file listed in
 * LinkedDocumentRegistry. A failed save sets Result_SaveError but does not stop the close, and
 * isFinished then reports false.
 */
package com.ralderia.doc.task;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.link.model.LinkedDocument;
import com.ralderia.link.model.LinkedFile;

import java.util.ArrayList;

class CloseDocumentTask extends DocTask {
        String fileId;
        String filePath;
        boolean skipSave;
        AppParams params;
        DM_Document.DocInfo documentInfo;
        ArrayList<LinkedDocument> linkedDocs;
        ArrayList<LinkedFile> linkedFiles;

        protected CloseDocumentTask(DocumentManager2 tm, CachedDocument doc, String path, boolean ss, AppParams params, TaskListener listener) {
            super(tm, doc, listener);
            this.fileId = doc.getFileId();
            this.filePath = path;
            this.skipSave = ss;
            this.params = params;
            // These hold references to the registry's lists, so entries added before execute runs
            // are closed as well.
            this.linkedDocs = LinkedDocumentRegistry.documents;
            this.linkedFiles = LinkedDocumentRegistry.files;
        }

        @Override
        public String toString() {
            return "DV_CloseDocumentTask";
        }

        @Override
        protected boolean isFinished() {
            // An error code set by a failed save makes the task report unfinished, even though
            // execute sets state to Task_Finished.
            if (getErrorCode() != Result_NoError) {
                return false;
            }
            return super.isFinished();
        }

        @Override
        protected boolean isInterruptible() {
            return false;
        }

        @Override
        protected void prepare() {
        }

        @Override
        protected void execute() {
            // State -1 is what openDocument sets after a failed open, so such a document is never
            // closed through this task.
            if (document.getState() == -1) {
                resultCode = Result_TaskNotReady;
                return;
            }

            if (state != Task_Ready) {
                resultCode = Result_TaskNotReady;
                return;
            }

            state = Task_Running;
            if (document.isModified() && !skipSave) {
                int ec = core.saveDocument(fileId, filePath, document.isSaveIncrement(), true);
                if (ec != 0) {
                    resultCode = Result_SaveError;
                }
            }

            // The info task is executed directly on this thread rather than queued, so
            // documentInfo is filled before closeDocument releases the file.
            DocInfoTask dit = new DocInfoTask(owner, document, null);
            dit.execute();
            documentInfo = dit.documentInfo;

            core.closeDocument(fileId, params);
            state = Task_Finished;

            closeLinkedDocuments();
        }

        void closeLinkedDocuments() {
            // Linked files are closed only when the linked-document list is non-null; a null
            // argument replaces params for these closes.
            if (linkedDocs != null) {
                for (int i = 0; i < linkedDocs.size(); ++i) {
                    LinkedDocument cl = linkedDocs.get(i);
                    core.closeDocument(cl.fileId, null);
                }

                if (linkedFiles != null) {
                    for (int i = 0; i < linkedFiles.size(); ++i) {
                        LinkedFile lf = linkedFiles.get(i);
                        core.closeDocument(lf.fileId, null);
                    }
                }
            }
        }
    }
