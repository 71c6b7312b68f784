/*
 * Static helpers that turn distance, environment and modulation into an attenuation value, where 0
 * means intact and 1 means fully lost, and then degrade message text to match. Callers compute
 * attenuation with a distance method, may scale it with applyEnvironmentFactor, and pass it to
 * applyDistortion. That method flattens the Component to plain text and replaces characters with a
 * block symbol shown in gray. The original styling is lost whenever attenuation is above zero.
 */
package io.eldevan.mineCommunicationR.core.communication;

import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class MessageDistortionService {

    private static final char DISTORTION_CHAR = '■';

    public enum DistortionType {
        RANDOM_CHAR_REPLACEMENT,
        PROBABILITY_BASED
    }

    /**
     * Linear attenuation capped at 1.0: distance 200 with factor 0.004 gives 0.8, and distance 300
     * gives 1.0. Negative inputs are not clamped up to zero.
     */
    public static double calculateDistanceBasedAttenuation(double distance, double attenuationFactor) {
        return Math.min(1.0, distance * attenuationFactor);
    }

    public static double calculateDistanceBasedAttenuation(
        double distance,
        double postOfficeDistanceFactor,
        double offlineQueueDistanceFactor,
        boolean isFromOfflineQueue) {

        double baseAttenuation = distance * postOfficeDistanceFactor;

        // Offline-queued messages add a second distance term: with distance 100 and factors 0.003
        // and 0.002 the result is 0.3 + 0.2 = 0.5 instead of 0.3.
        if (isFromOfflineQueue) {
            double offlineAttenuation = distance * offlineQueueDistanceFactor;
            return Math.min(1.0, baseAttenuation + offlineAttenuation);
        }

        return Math.min(1.0, baseAttenuation);
    }

    /**
     * Multiplies and then caps at 1.0, so a factor above 1 worsens the signal and a factor below 1
     * improves it.
     */
    public static double applyEnvironmentFactor(double baseAttenuation, double environmentFactor) {
        return Math.min(1.0, baseAttenuation * environmentFactor);
    }

    /**
     * Works on retention, not attenuation: modulationLossReduction removes that fraction of the
     * loss. Retention 0.6 with reduction 0.5 gives loss 0.4, reduced to 0.2, and returns 0.8.
     */
    public static double applyModulation(double signalRetention, double modulationLossReduction) {
        double signalLoss = 1.0 - signalRetention;
        double reducedLoss = signalLoss * (1.0 - modulationLossReduction);
        return 1.0 - reducedLoss;
    }

    public static Component applyDistortion(Component content, double attenuation, DistortionType type) {
        if (attenuation <= 0.0) {
            return content;
        }

        // At full attenuation only the length survives, and every character becomes the distortion
        // character.
        if (attenuation >= 1.0) {
            String plainText = PlainTextComponentSerializer.plainText().serialize(content);
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < plainText.length(); i++) {
                result.append(DISTORTION_CHAR);
            }
            return Component.text(result.toString()).color(NamedTextColor.GRAY);
        }

        String plainText = PlainTextComponentSerializer.plainText().serialize(content);

        switch (type) {
            case RANDOM_CHAR_REPLACEMENT:
                return applyRandomCharReplacement(plainText, attenuation);
            case PROBABILITY_BASED:
                return applyProbabilityBased(plainText, attenuation);
            default:
                return applyRandomCharReplacement(plainText, attenuation);
        }
    }

    private static Component applyRandomCharReplacement(String plainText, double attenuation) {
        char[] chars = plainText.toCharArray();
        // Draws charsToCorrupt random indices with replacement, so a position can be hit more than
        // once and fewer characters may change. For example, 10 characters at 0.35 give 3 draws.
        int charsToCorrupt = (int) (chars.length * attenuation);

        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < charsToCorrupt && i < chars.length; i++) {
            int index = random.nextInt(chars.length);
            chars[index] = DISTORTION_CHAR;
        }

        String corruptedText = new String(chars);
        return Component.text(corruptedText).color(NamedTextColor.GRAY);
    }

    private static Component applyProbabilityBased(String plainText, double attenuation) {
        // Each character survives on its own with probability 1 minus attenuation, so the number
        // replaced changes from call to call around length times attenuation.
        double retentionRate = 1.0 - attenuation;

        ThreadLocalRandom random = ThreadLocalRandom.current();
        StringBuilder result = new StringBuilder();

        for (char c : plainText.toCharArray()) {
            if (random.nextDouble() < retentionRate) {
                result.append(c);
            } else {
                result.append(DISTORTION_CHAR);
            }
        }

        return Component.text(result.toString()).color(NamedTextColor.GRAY);
    }

    public static char getDistortionChar() {
        return DISTORTION_CHAR;
    }
}
