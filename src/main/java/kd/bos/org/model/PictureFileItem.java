/*
 * A picture to store in the file service, its content read from a URL.
 */
package kd.bos.org.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kd.bos.fileservice.FileItem;

public class PictureFileItem extends FileItem {
    private final String url;

    public PictureFileItem(String fileName, String filePath, String url) {
        super(fileName, filePath, null);
        this.url = url;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new URL(url).openStream();
    }
}
