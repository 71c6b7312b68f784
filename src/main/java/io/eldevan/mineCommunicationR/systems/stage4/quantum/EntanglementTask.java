/*
 * Tracks one timed entanglement between two node IDs, started by a player. The start time is fixed
 * at construction, and progress, completion and remaining time are all worked out from the wall
 * clock against the duration. Status starts as PENDING and changes only through setStatus.
 */
package io.eldevan.mineCommunicationR.systems.stage4.quantum;

import java.util.UUID;

/**
 * Represents a task for entangling quantum nodes
 * The entanglement takes a certain amount of time to complete
 */
public class EntanglementTask {

    private final String nodeId1;
    private final String nodeId2;
    private final UUID initiator;
    private final long startTime;
    private final long duration; // in milliseconds
    private EntanglementStatus status;

    public enum EntanglementStatus {
        PENDING,
        IN_PROGRESS,
        COMPLETED,
        FAILED,
        CANCELLED
    }

    public EntanglementTask(String nodeId1, String nodeId2, UUID initiator, long duration) {
        this.nodeId1 = nodeId1;
        this.nodeId2 = nodeId2;
        this.initiator = initiator;
        this.startTime = System.currentTimeMillis();
        this.duration = duration;
        this.status = EntanglementStatus.PENDING;
    }

    public String getNodeId1() {
        return nodeId1;
    }

    public String getNodeId2() {
        return nodeId2;
    }

    public UUID getInitiator() {
        return initiator;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public EntanglementStatus getStatus() {
        return status;
    }

    public void setStatus(EntanglementStatus status) {
        this.status = status;
    }

    public int getProgress() {
        if (status == EntanglementStatus.IN_PROGRESS) {
            long elapsed = System.currentTimeMillis() - startTime;
            // Progress is the elapsed share of the duration, capped at 100; for example, 3000 ms
            // into a 10000 ms task gives 30. A duration of 0 throws ArithmeticException here.
            return (int) Math.min(100, (elapsed * 100) / duration);
        }
        // Outside IN_PROGRESS, only COMPLETED reports 100, while PENDING, FAILED and CANCELLED
        // report 0.
        return status == EntanglementStatus.COMPLETED ? 100 : 0;
    }

    /**
     * This is based on time alone and ignores status, so a FAILED or CANCELLED task still returns
     * true once its duration has passed.
     */
    public boolean isComplete() {
        return System.currentTimeMillis() - startTime >= duration;
    }

    public long getRemainingTime() {
        long elapsed = System.currentTimeMillis() - startTime;
        return Math.max(0, duration - elapsed);
    }

    public boolean involvesNode(String nodeId) {
        return nodeId1.equals(nodeId) || nodeId2.equals(nodeId);
    }

    /**
     * Orders the two IDs lexically, so ("b","a") and ("a","b") both give "a->b" and either
     * direction maps to one key.
     */
    public String getPairKey() {
        return nodeId1.compareTo(nodeId2) < 0 ?
                nodeId1 + "->" + nodeId2 :
                nodeId2 + "->" + nodeId1;
    }
}
