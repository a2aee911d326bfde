// Stand-in for the JSR-135 (Mobile Media API) RecordControl interface, which no registry serves:
// only the members Main calls.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord() throws MediaException;

    void commit() throws IOException;

    void reset() throws IOException;
}
