/*
 * Gathers an executable, arguments, environment, working folder and secrets through chained calls,
 * then runs the process with error output merged into standard output, masking every secret in
 * each output line and display string.
 */
package com.thoughtworks.go.util.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CI server's CommandLine: builds and runs an external process.
 */
public class CommandLine {
    private final List<String> command = new ArrayList<>();
    private final Map<String, String> env = new HashMap<>();
    private final List<PasswordArgument> secrets = new ArrayList<>();
    private String encoding = Charset.defaultCharset().name();
    private File workingDir;

    private CommandLine(String executable) {
        command.add(executable);
    }

    public static CommandLine createCommandLine(String executable) {
        return new CommandLine(executable);
    }

    public CommandLine withEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public CommandLine withArg(String argument) {
        command.add(argument);
        return this;
    }

    public CommandLine withArgs(String... arguments) {
        command.addAll(Arrays.asList(arguments));
        return this;
    }

    public CommandLine withEnv(Map<String, String> environmentVariables) {
        env.putAll(environmentVariables);
        return this;
    }

    public CommandLine withWorkingDir(File workingDir) {
        this.workingDir = workingDir;
        return this;
    }

    public CommandLine withNonArgSecret(PasswordArgument secret) {
        secrets.add(secret);
        return this;
    }

    public Map<String, String> getEnv() {
        return env;
    }

    public String toStringForDisplay() {
        return mask(String.join(" ", command));
    }

    private String mask(String text) {
        for (PasswordArgument secret : secrets) {
            text = secret.mask(text);
        }
        return text;
    }

    /**
     * Runs the process to its end and throws with its output when it exits with a non-zero code.
     */
    public void runOrBomb(boolean failOnNonZeroReturn, String processTag) {
        StringBuilder output = new StringBuilder();
        int exitCode = run(line -> output.append(line).append('\n'));
        if (failOnNonZeroReturn && exitCode != 0) {
            throw new RuntimeException(String.format("%s failed with exit code %s: %s\n%s", processTag, exitCode, toStringForDisplay(), mask(output.toString())));
        }
    }

    /**
     * This stub ignores the environment variable context and the process tag, unlike the CI
     * server, which applies the context's variables to the process it starts.
     */
    public void runScript(ExecScript execScript, StreamConsumer consumer, EnvironmentVariableContext environmentVariableContext, String processTag) {
        execScript.setExitCode(run(consumer));
    }

    private int run(StreamConsumer consumer) {
        try {
            ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true);
            builder.environment().putAll(env);
            Process process = builder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), encoding))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    consumer.consumeLine(mask(line));
                }
            }
            return process.waitFor();
        } catch (Exception e) {
            throw new RuntimeException(String.format("Could not run %s", toStringForDisplay()), e);
        }
    }
}
