// Stand-in for the host's com.mojang.brigadier.exceptions.CommandExceptionType: the kind of a command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
