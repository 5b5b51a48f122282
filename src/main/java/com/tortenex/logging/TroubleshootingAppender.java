package com.tortenex.logging;

import java.time.Period;
import java.util.zip.ZipOutputStream;

/**
 * Interface that can be used to hook up contributing components
 * to the server support package.
 */
public interface TroubleshootingAppender {

    /**
     * Append stuff to a zip stream.
     * @param zipOutputStreams The zip stream to append files to.
     * @param retrieveAll Amount of information to retrieve.
     * @param relativeTimeSpanToCollect If specified only collect logs belonging to this time span.
     * @param info Components may use this instance to keep track of how much work they have done.
     *             Make sure to call <code>info.completeTask()</code> at least once and <code>info.completeNode</code>
     *             once for all the servers / nodes processed.
     * @param args Additional arguments.
     */
    void append(ZipOutputStream zipOutputStreams, boolean retrieveAll, Period relativeTimeSpanToCollect, TroubleshootingBundleInfo info, Object... args);
}
