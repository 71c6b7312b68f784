/*
 * Periodic Bukkit task: each run hands off to the shared QuantumManager's processDecoherence, so
 * how often decoherence is checked depends entirely on how the caller schedules this runnable.
 */
package io.eldevan.mineCommunicationR.systems.stage4.quantum;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Task to periodically check for decoherence in quantum entanglements
 */
public class DecoherenceTask extends BukkitRunnable {

    private final MineCommunicationR plugin;
    private final QuantumManager quantumManager;

    public DecoherenceTask(MineCommunicationR plugin, QuantumManager quantumManager) {
        this.plugin = plugin;
        this.quantumManager = quantumManager;
    }

    @Override
    public void run() {
        // Process decoherence
        quantumManager.processDecoherence();
    }
}
