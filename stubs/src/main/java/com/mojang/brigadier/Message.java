// Stand-in for the host's com.mojang.brigadier.Message: text of a command error or feedback.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
