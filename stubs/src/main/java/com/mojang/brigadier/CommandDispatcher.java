// Stand-in for the host's com.mojang.brigadier.CommandDispatcher: the command tree, its parser, runner and completion.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command the line ends at, or throws the error that stopped the parse. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (parse.getContext().getNodes().isEmpty() ? BuiltInExceptions.UNKNOWN_COMMAND
                    : BuiltInExceptions.UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(reader);
        }
        // Only this one context's command runs. Brigadier also follows redirect child contexts,
        // applies their modifiers and forks, and reports to a result consumer.
        return command.run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContext<>(source, command));
    }

    /**
     * Tries each usable child that fits the reader and keeps the best branch: one that reads the
     * whole line without error, else the one that read furthest.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            CommandContext<S> branch = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, branch);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw BuiltInExceptions.EXPECTED_ARGUMENT_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            branch.setCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                // A redirect carries on in the same context here. Brigadier starts a child context
                // at the target and stops trying the other siblings.
                result = parseNodes(child.getRedirect() == null ? child : child.getRedirect(), reader, branch);
            } else {
                result = new ParseResults<>(branch, reader, Map.of());
            }
            if (best == null || better(result, best)) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        // Brigadier ranks a read-through line first and then one without errors, and keeps the
        // first of equals. This stub needs both for a complete branch and breaks ties by how far
        // the reader got.
        boolean aComplete = !a.getReader().canRead() && a.getExceptions().isEmpty();
        boolean bComplete = !b.getReader().canRead() && b.getExceptions().isEmpty();
        if (aComplete != bComplete) {
            return aComplete;
        }
        return a.getReader().getCursor() > b.getReader().getCursor();
    }

    /**
     * Suggestions for the end of the parsed line: the children of the last node the line has
     * moved past, offered for the word being typed.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContext<S> context = parse.getContext();
        String input = parse.getReader().getString();
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        CommandNode<S> parent = root;
        int start = 0;
        if (!nodes.isEmpty()) {
            ParsedCommandNode<S> last = nodes.getLast();
            if (last.getRange().getEnd() < input.length()) {
                parent = target(last.getNode());
                start = last.getRange().getEnd() + 1;
            } else {
                parent = nodes.size() > 1 ? target(nodes.get(nodes.size() - 2).getNode()) : root;
                start = last.getRange().getStart();
            }
        }
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                // Each child's suggestions are joined on this thread; brigadier gathers the
                // futures and completes when all do.
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // A child that cannot suggest here offers nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(input, all));
    }

    private static <S> CommandNode<S> target(CommandNode<S> node) {
        return node.getRedirect() == null ? node : node.getRedirect();
    }
}
