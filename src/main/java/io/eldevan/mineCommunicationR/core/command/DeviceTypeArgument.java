/*
 * Parses the device-type argument for the give command as a single word, checks it with
 * DeviceTypeUtils, and returns the input unchanged as a String. Tab completion offers entries from
 * a fixed list whose names start with the typed text, ignoring case.
 */
package io.eldevan.mineCommunicationR.core.command;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.eldevan.mineCommunicationR.core.util.DeviceTypeUtils;
import io.papermc.paper.command.brigadier.MessageComponentSerializer;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

public class DeviceTypeArgument implements CustomArgumentType.Converted<String, String> {

    /**
     * Used only for suggestions; DeviceTypeUtils alone decides which input is accepted.
     */
    private static final List<String> DEVICE_TYPES = List.of(
            "messenger", "beacon", "telegraph", "telephone",
            "telephone_exchange",
            "radio",
            "broadcast",
            "fiber", "base_station",
            "satellite",
            "quantum", "mobile_phone",
            "power_thermal", "power_hydro", "power_geothermal", "power_solar"
    );

    /**
     * Makes a syntax error naming the rejected input, e.g. "Unknown device type: foo".
     */
    private static final DynamicCommandExceptionType ERROR_INVALID_TYPE = new DynamicCommandExceptionType(
            type -> MessageComponentSerializer.message().serialize(
                    Component.text("Unknown device type: " + type)
            )
    );

    @Override
    public String convert(String nativeType) throws CommandSyntaxException {
        if (!DeviceTypeUtils.isValidDeviceType(nativeType)) {
            throw ERROR_INVALID_TYPE.create(nativeType);
        }
        return nativeType;
    }

    @Override
    public ArgumentType<String> getNativeType() {
        // A word is an unquoted string ending at whitespace; underscores are allowed, so ids like
        // base_station fit.
        return StringArgumentType.word();
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Typed "POW" becomes "pow" and suggests the four power_ types; empty input suggests every
        // type in the list.
        String remaining = builder.getRemainingLowerCase();
        for (String type : DEVICE_TYPES) {
            if (type.toLowerCase().startsWith(remaining)) {
                builder.suggest(type);
            }
        }
        return builder.buildFuture();
    }
}
