/*
 * Turns text lines into calls on a target object: the constructor collects its public @Command
 * methods by name, and run splits each line and hands it to execute. Execute fills the parameters
 * through @Argument and convert, invokes the method and prints the result. A failure prints one
 * message, and the next line is read.
 */
package org.galvirio.ccs.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;

/**
 * Runs the @Command methods of a command class, one line each: the command's name, then its
 * arguments in order. Results and errors are printed one line each.
 */
public class CommandShell {

    private final Object target;
    /**
     * Sorted by name, so help lists the commands alphabetically; of two methods with the same
     * command name, only one is kept.
     */
    private final Map<String, Method> commands = new TreeMap<>();

    public CommandShell(Object target) {
        this.target = target;
        for (Method method : target.getClass().getMethods()) {
            Command command = method.getAnnotation(Command.class);
            if (command != null) {
                commands.put(command.name(), method);
            }
        }
    }

    /**
     * Takes the command class's name and reads its commands from standard input until it ends.
     */
    public static void main(String[] args) throws IOException {
        Object target = null;
        try {
            target = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // An InvocationTargetException means the no-argument constructor itself threw, so its
            // cause carries the useful message.
            System.err.println((e instanceof InvocationTargetException ? e.getCause() : e).getMessage());
            System.exit(1);
        }
        new CommandShell(target).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            // Trimming first makes a blank line split into one empty word, which is skipped.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                execute(words);
            } catch (InvocationTargetException e) {
                System.out.println(e.getCause().getMessage());
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private void execute(String[] words) throws Exception {
        if (words[0].equals("help")) {
            help();
            return;
        }
        Method method = commands.get(words[0]);
        if (method == null) {
            throw new IllegalArgumentException("Unknown command " + words[0]);
        }
        Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Argument argument = parameters[i].getAnnotation(Argument.class);
            // Parameters take words by position after the name, extra words are ignored, and a
            // missing word falls back to defaultValue. For example, setDirection 1 has no third
            // word and an empty default, so it fails with Missing argument direction. Every
            // parameter must carry @Argument.
            String word = i + 1 < words.length ? words[i + 1] : argument.defaultValue();
            if (word.isEmpty()) {
                throw new IllegalArgumentException("Missing argument " + argument.name());
            }
            values[i] = convert(word, parameters[i].getType());
        }
        Object result = method.invoke(target, values);
        // A List prints one element per line, and an empty one prints nothing. A void method
        // prints nothing, and any other result prints through println, including null.
        if (result instanceof List) {
            ((List<?>) result).forEach(System.out::println);
        } else if (method.getReturnType() != void.class) {
            System.out.println(result);
        }
    }

    /**
     * Enum parameters take the constant's exact name, such as OUT; every other parameter is parsed
     * as an int, so a word like x fails with a NumberFormatException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String word, Class<?> type) {
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, word);
        }
        return Integer.parseInt(word);
    }

    private void help() {
        for (Map.Entry<String, Method> entry : commands.entrySet()) {
            StringBuilder line = new StringBuilder(entry.getKey());
            for (Parameter parameter : entry.getValue().getParameters()) {
                line.append(' ').append(parameter.getAnnotation(Argument.class).name());
            }
            System.out.println(line + " - " + entry.getValue().getAnnotation(Command.class).description());
        }
    }
}
