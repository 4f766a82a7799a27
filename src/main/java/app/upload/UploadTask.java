/*
 * Holds one upload request's fields; these handlers read only source and name.
 */
package app.upload;

import org.melberia.android.common.RemoteImage;

public class UploadTask {
    public RemoteImage source;

    public String description;
    public String tag;
    public String name;
    public String uploadId;
}
