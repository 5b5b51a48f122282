package com.tortenex.logging;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.tortenex.server.util.Guid;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A secondary structure which is used to store process information
 * for a server troubleshooting bundle process.
 *
 */
public class TroubleshootingBundleInfo {

    /**
     * The process identifier.
     */
    private Guid processId;

    /**
     * This will be filled if the process is completed successfully
     */
    private Guid attachmentId;

    /**
     * Start time を保存する
     */
    private long timeStart;

    /**
     * End time を保存する
     */
    private long timeEnd;
    
    /**
     * フラグが失敗しています
     */
    private boolean failed;

    /**
     * アタッチメントの完了ステータスを保存し、id または false の存在を上書きするために使用します。
     */
    private boolean complete;

    /**
     * Status messages collected during the process.
     */
    private Collection<String> statusMessages;
    
    /**
     * The expected length of the process, at least 1.
     */
    private int expectedLength;

    /**
     * What each node accounts for of 1.0 completion.
     */
    private static final double s_nodeOffset = 0.8;
    /**
     * What each small task accounts for of 1.0 completion.
     */
    private static final double s_smallTaskOffset = 0.2;

    /**
     * Raw progress in units where expectedLength means done; getEstimatedProgress scales it to a
     * percentage.
     */
    private double estimatedProgress;

    /**
     * @param processId - 新しい TroubleshootingBundleInfo のプロセス ID
     */
    public TroubleshootingBundleInfo(Guid processId) {
        super();
        this.processId = processId;
        // Only this constructor records a start time; the no-arg one leaves timeStart at 0.
        this.timeStart = System.currentTimeMillis();
        this.statusMessages = new ArrayList<String>();
        this.estimatedProgress = 0;
        // Stored as 1, so the divisor in getEstimatedProgress is never zero.
        setExpectedLength(-1);//This is unknown until we learn it.
    }

    /**
     * 新しい TroubleshootingBundleInfo インスタンスを構築します。
     */
    public TroubleshootingBundleInfo() {
        super();
        this.statusMessages = new ArrayList<String>();
        this.estimatedProgress = 0;
        setExpectedLength(-1);//This is unknown until we learn it.
    }

    /**
     * <p>getProcessId.</p>
     *
     * @return a {@link com.tortenex.server.util.Guid} object.
     */
    public final Guid getProcessId() {
        return processId;
    }

    /**
     * <p>Setter for the field <code>processId</code>.</p>
     *
     * @param processId - Guid プロセス ID を設定します
     */
    public final void setProcessId(Guid processId) {
        this.processId = processId;
    }

    /**
     * <p>getAttachmentId.</p>
     *
     * @return a {@link com.tortenex.server.util.Guid} object.
     */
    public final Guid getAttachmentId() {
        return attachmentId;
    }

    /**
     * 添付ファイルIDを設定します。ID が null でない場合、complete フラグもtrueに設定します。
     *
     * @param attachmentId - Guid 添付ファイルID
     */
    public final void setAttachmentId(Guid attachmentId) {
        // Progress is set to 100% even for a null id. timeEnd and complete change only for a
        // non-null id.
        this.attachmentId = attachmentId;
        if (attachmentId != null) {
            this.timeEnd = System.currentTimeMillis();
            this.complete = true;
        }
        this.estimatedProgress = this.expectedLength;
    }

    /**
     * Tells whether the process is complete.
     *
     * @return a boolean.
     */
    public final boolean isComplete() {
        // Complete either through an attachment id or through the explicit flag, which may be set
        // without one.
        return attachmentId != null || complete;
    }

    /**
     * true に設定すると、添付ファイルIDが無視されます。
     *
     * @param complete - ブール値 完了ステータス
     */
    public final void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Gets the start time.
     *
     * @return a long.
     */
    public final long getTimeStart() {
        return timeStart;
    }

    /**
     * <p>Setter for the field <code>timeStart</code>.</p>
     *
     * @param timeStart - long
     */
    public final void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    /**
     * Gets the end time.
     *
     * @return a long.
     */
    public final long getTimeEnd() {
        return timeEnd;
    }

    /**
     * <p>Setter for the field <code>timeEnd</code>.</p>
     *
     * @param timeEnd - long
     */
    public final void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }
    

    /**
     * <p>Setter for the field <code>failed</code>.</p>
     *
     * @param hasFailed - boolean
     */
    public void setFailed(boolean hasFailed) {
    	failed = hasFailed;
    }

    /**
     * <p>Getter for the field <code>failed</code>.</p>
     *
     * @return a boolean.
     */
    public final boolean isFailed() {
    	return failed;
    }
    

    /**
     * ステータス メッセージを追加します
     *
     * @param message The status message to add.
     */
    @JsonIgnore
    public void add(String message) {
        this.statusMessages.add(message);
    }
    
    /**
     * Gets the status messages.
     *
     * @return the status messages.
     */
    public final Collection<String> getStatusMessages() {
        // Returns the live collection, not a copy; add() appends to the same instance.
        return statusMessages;
    }

    /**
     * <p>Setter for the field <code>statusMessages</code>.</p>
     *
     * @param statusMessages - コレクション
     */
    public final void setStatusMessages(Collection<String> statusMessages) {
        this.statusMessages = statusMessages;
    }

    /**
     * 想定される長さは、クライアントが進捗状況をどのように追跡できるかに影響します。
     * これは nodesToVisit*{@link #completeNode()} 
     * + {@link #completeTask()} サーバーが kick-off されていない場合は -1 に設定する必要があります。
     *
     * @param length - int
     */
    @JsonIgnore
    public void setExpectedLength(int length) {
        // Zero or negative means unknown and becomes 1, keeping the divisor at least 1.
        if (length <= 0) {
            this.expectedLength = 1;
        }
        else{
            this.expectedLength = length;
        }
    }

    /**
     * 推定進捗を取得します。
     *
     * @return a double
     */
    public final double getEstimatedProgress() {
        // E.g. estimatedProgress 1.6 with expectedLength 4 gives 40.0.
        return 100 * (estimatedProgress / expectedLength);
    }

    /**
     * Records the completion of a node.
     */
    @JsonIgnore
    public final void completeNode() {
        estimatedProgress += s_nodeOffset;
        // Node completions alone are capped at 80%: with expectedLength 3, progress stops at 2.4.
        estimatedProgress = Math.min(estimatedProgress, expectedLength * s_nodeOffset);
    }
    /**
     * Records the completion of a small task.
     */
    @JsonIgnore
    public final void completeTask() {
        estimatedProgress += s_smallTaskOffset;
        // With expectedLength 1, a single task brings progress to 0.2, shown as 20%.
        estimatedProgress = Math.min(estimatedProgress, (double) expectedLength);
    }
}
