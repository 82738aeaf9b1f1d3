/*
 * Stand-in for the host platform's file services: the attachment service stores in a local folder.
 */
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
