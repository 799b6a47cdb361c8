package com.instabug.library.internal.storage;

import com.instabug.library.encryption.EncryptionManager;
import com.instabug.library.internal.storage.cache.AttachmentsDbHelper;
import com.instabug.library.model.Attachment;
import com.instabug.library.util.InstabugSDKLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Decrypts attachment files before they are uploaded and encrypts them again when an upload
 * fails, keeping the attachments table in step.
 */
public class AttachmentsUtility {

    /**
     * @return true if the attachment's file is now plain: it was not encrypted, it is missing, or
     * it was decrypted; false if decryption failed
     */
    public static boolean decryptAttachmentAndUpdateDb(Attachment attachment) {
        // An attachment that is not encrypted, or has no path, needs nothing.
        if (!attachment.isEncrypted() || attachment.getLocalPath() == null) {
            return true;
        }
        File file = new File(attachment.getLocalPath());
        // A missing file counts as plain, so the caller goes ahead.
        if (!file.exists()) {
            return true;
        }
        try {
            // Null means a wrong key or damaged data. The file is left untouched.
            byte[] plain = EncryptionManager.decrypt(Files.readAllBytes(file.toPath()));
            if (plain == null) {
                return false;
            }
            // The file is overwritten in place. The flag and row change only after this write
            // succeeds.
            Files.write(file.toPath(), plain);
        } catch (IOException e) {
            InstabugSDKLogger.e("AttachmentsUtility", "Couldn't decrypt " + attachment, e);
            return false;
        }
        // The flag is set only after the write, so a failed write leaves the flag still matching
        // the encrypted file.
        attachment.setEncrypted(false);
        AttachmentsDbHelper.updateEncryption(attachment);
        return true;
    }

    /** Encrypts each plain attachment file that exists. */
    public static void encryptAttachmentsAndUpdateDb(List<Attachment> attachments) {
        if (attachments == null) {
            return;
        }
        for (Attachment attachment : attachments) {
            // Skips files already encrypted and attachments with no path.
            if (attachment.isEncrypted() || attachment.getLocalPath() == null) {
                continue;
            }
            File file = new File(attachment.getLocalPath());
            if (!file.exists()) {
                continue;
            }
            try {
                byte[] encrypted = EncryptionManager.encrypt(Files.readAllBytes(file.toPath()));
                if (encrypted == null) {
                    // If encryption fails, the file stays plain and its flag stays false.
                    continue;
                }
                Files.write(file.toPath(), encrypted);
            } catch (IOException e) {
                InstabugSDKLogger.e("AttachmentsUtility", "Couldn't encrypt " + attachment, e);
                continue;
            }
            attachment.setEncrypted(true);
            AttachmentsDbHelper.updateEncryption(attachment);
        }
    }

    private AttachmentsUtility() {
    }
}
