// Stand-in for the brigadier API: a message text (of an error or a suggestion).
package com.mojang.brigadier;

@FunctionalInterface
public interface Message {
    String getString();
}
