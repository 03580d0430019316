// Stand-in for the host's com.mojang.brigadier.context.CommandContext: the source, the parsed arguments and the command to run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final List<ParsedCommandNode<S>> nodes;
    private Command<S> command;

    public CommandContext(S source, String input) {
        this(source, input, new LinkedHashMap<>(), new ArrayList<>(), null);
    }

    private CommandContext(S source, String input, Map<String, Object> arguments, List<ParsedCommandNode<S>> nodes,
                           Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.nodes = nodes;
        this.command = command;
    }

    /** A copy to parse one branch into, so that a failed branch leaves this context as it was. */
    public CommandContext<S> copy() {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), new ArrayList<>(nodes), command);
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public void addNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedCommandNode<>(node, range));
    }

    public void addArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A primitive class such as double.class never matches isInstance, so this stub throws for
        // it, whereas Brigadier maps primitive classes to their wrapper types and returns the
        // value.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return clazz.cast(value);
    }
}
