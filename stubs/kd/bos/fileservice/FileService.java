/* Stand-in for the host platform: the file service; a URL here is a local path. */
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileService {
    public InputStream getInputStream(String url) throws IOException {
        return new FileInputStream(url);
    }
}
