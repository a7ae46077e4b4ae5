package com.ralderia.security.rms;

import com.ralderia.app.common.AsyncCallback;
import com.ralderia.doc.JniHandler;

/**
 * The security handler of documents protected with Microsoft RMS (filter "MicrosoftRms"). The RMS
 * SDK is not in this build, so nothing makes one; the e-mail review only asks whether the
 * document's security handler is one, to encrypt its copy again before sending it.
 */
public abstract class RmsSecurityHandler implements JniHandler {
    /** Encrypts a file with the document's RMS protection. */
    public interface RmsManager {
        void encryptFile(String source, String target, AsyncCallback callback);
    }

    public abstract RmsManager getRmsManager();
}
