// Stand-in for the host's net.minecraft.network.chat.contents.TranslatableContents: a translation key with its arguments.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import java.util.Arrays;
import java.util.stream.Collectors;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    /** No translations here: the key, then the arguments in brackets, e.g. "commands.x.y[arg1, arg2]". */
    @Override
    public String text() {
        if (args.length == 0) {
            return key;
        }
        return key + Arrays.stream(args)
                .map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg))
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
